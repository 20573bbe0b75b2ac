package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.data.parser.config.MarkdownParserConfig;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;

import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.util.TextCollectingVisitor;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Markdown document parser using <a href="https://github.com/vsch/flexmark-java">Flexmark</a>
 * CommonMark library, returning a CFDocument.
 * <p>
 * Walks the parsed Flexmark AST recursively and extracts headings, table of contents,
 * links, image alt text, and code block metadata, giving RAG pipelines rich structured metadata.
 * Also strips YAML front matter and cleans residual inline formatting from the extracted text.
 * <p>
 * <b>Format support:</b>
 * <ul>
 *   <li>CommonMark via Flexmark AST parsing</li>
 *   <li>YAML front matter extraction</li>
 *   <li>Inline formatting cleanup: strikethrough, blockquotes, list markers</li>
 *   <li>AST metadata: headings, TOC, links, images, code blocks</li>
 * </ul>
 * <p>
 * Returns {@link CFDocument} with enriched metadata.
 */
public class MarkdownDocumentParser implements DocumentParser {

    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(".md", ".markdown", ".mdown", ".mkd");

    /**
     * Regex for YAML front matter delimiters at the start of a document.
     * Matches --- optionally with trailing whitespace, then content, then ---
     */
    private static final Pattern FRONT_MATTER_PATTERN = Pattern.compile(
        "\\A---\\s*\\n(.*?)\\n---\\s*\\n", Pattern.DOTALL
    );

    /**
     * Regex for simple YAML key-value pairs in front matter (key: value).
     */
    private static final Pattern FRONT_MATTER_KV = Pattern.compile(
        "^([\\w.-]+):\\s*(.+)$", Pattern.MULTILINE
    );

    private final MarkdownParserConfig config;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Constructor with charset.
     *
     * @param charset Character encoding
     */
    public MarkdownDocumentParser(String charset) {
        this(MarkdownParserConfig.builder()
            .charset(charset)
            .build());
    }

    /**
     * Default constructor - uses default configuration.
     */
    public MarkdownDocumentParser() {
        this(MarkdownParserConfig.defaultConfig());
    }

    /**
     * Constructor with configuration.
     *
     * @param config Parser configuration from unified builder
     */
    public MarkdownDocumentParser(MarkdownParserConfig config) {
        this.config = config != null ? config : MarkdownParserConfig.defaultConfig();
    }

    /**
     * Constructor with Struct configuration (backward compatibility).
     * Uses MarkdownParserConfig.fromStruct() to parse configuration.
     */
    public MarkdownDocumentParser(Struct config) {
        this(MarkdownParserConfig.fromStruct(config).build());
    }

    @Override
    public CFDocument parse(InputStream inputStream, Map<String, Object> metadata) {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("PARSER_CLOSED"));
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, java.nio.charset.Charset.forName(config.getCharset())))) {

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            String rawContent = sb.toString();

            // Step 1: Extract YAML front matter before Markdown parsing
            Map<String, Object> frontMatter = parseFrontMatter(rawContent);
            String markdownBody = stripFrontMatter(rawContent);

            // Step 2: Parse Markdown to AST and extract structured metadata by walking the tree
            Parser mdParser = Parser.builder().build();
            Node document = mdParser.parse(markdownBody);

            MarkdownMetadata md = new MarkdownMetadata();
            walkAst(document, md);

            // Step 3: Extract plain text via Flexmark's TextCollectingVisitor, then clean residuals
            TextCollectingVisitor textCollector = new TextCollectingVisitor();
            String text = textCollector.collectAndGetText(document);
            text = cleanFormattingResiduals(text);

            if (text == null) {
                text = "";
            }

            // Step 4: Build metadata
            Map<String, Object> docMeta = new HashMap<>();
            if (metadata != null) {
                docMeta.putAll(metadata);
            }
            docMeta.put("charset", config.getCharset());

            // AST-derived structured metadata
            docMeta.put("headings", md.headings);
            docMeta.put("headingLevels", md.headingLevels);
            docMeta.put("tableOfContents", md.toc);
            docMeta.put("links", md.links);
            docMeta.put("linkTexts", md.linkTexts);
            docMeta.put("images", md.images);
            docMeta.put("imageAlts", md.imageAlts);
            docMeta.put("codeLanguages", md.codeLanguages);

            // Front matter fields (flattened for easy access)
            if (!frontMatter.isEmpty()) {
                docMeta.put("frontMatter", frontMatter);
                // Also add top-level keys for convenience (e.g., docMeta.title instead of docMeta.frontMatter.title)
                docMeta.putAll(frontMatter);
            }

            return CFDocument.from(text, docMeta);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Accumulator for markdown metadata extracted during AST walking.
     */
    private static final class MarkdownMetadata {
        final List<String> headings = new ArrayList<>();
        final Map<String, Integer> headingLevels = new LinkedHashMap<>();
        final List<Map<String, Object>> toc = new ArrayList<>();
        final List<String> links = new ArrayList<>();
        final Map<String, String> linkTexts = new LinkedHashMap<>();
        final List<String> images = new ArrayList<>();
        final Map<String, String> imageAlts = new LinkedHashMap<>();
        final Set<String> codeLanguages = new HashSet<>();
        int codeBlockCount;
    }

    /**
     * Recursively walk the Flexmark AST and extract structured metadata.
     */
    private void walkAst(Node node, MarkdownMetadata md) {
        if (node instanceof Heading heading) {
            String headingText = collectChildText(heading).trim();
            int level = heading.getLevel();

            md.headings.add(headingText);
            md.headingLevels.put(headingText, level);

            Map<String, Object> tocEntry = new LinkedHashMap<>();
            tocEntry.put("text", headingText);
            tocEntry.put("level", level);
            tocEntry.put("anchor", generateAnchor(headingText));
            md.toc.add(tocEntry);

        } else if (node instanceof Link link) {
            String url = link.getUrl().toString();
            String text = collectChildText(link).trim();
            md.links.add(url);
            md.linkTexts.put(url, text);

        } else if (node instanceof Image image) {
            String url = image.getUrl().toString();
            String altText = image.getText().toString().trim();
            md.images.add(url);
            md.imageAlts.put(url, altText);

        } else if (node instanceof FencedCodeBlock codeBlock) {
            md.codeBlockCount++;
            String info = codeBlock.getInfo().toString().trim();
            if (!info.isEmpty()) {
                md.codeLanguages.add(info);
            }
        }

        // Recurse into children
        for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
            walkAst(child, md);
        }
    }

    /**
     * Collect plain text from all descendant Text nodes of the given node.
     * Uses Flexmark's TextCollectingVisitor for safe text extraction.
     */
    private String collectChildText(Node node) {
        TextCollectingVisitor visitor = new TextCollectingVisitor();
        return visitor.collectAndGetText(node);
    }

    /**
     * Generate a URL-friendly anchor from heading text.
     */
    private String generateAnchor(String headingText) {
        return headingText.toLowerCase()
            .replaceAll("[^a-z0-9\\s-]", "")
            .replaceAll("\\s+", "-")
            .trim();
    }

    /**
     * Parse YAML front matter from the beginning of a Markdown document.
     * <p>
     * Detects content between --- at the start of the file and extracts
     * simple key-value pairs. This is a lightweight parser that handles
     * the common case of flat YAML front matter without requiring a full
     * YAML library dependency. Values are kept as trimmed strings.
     * <p>
     * Does NOT support nested structures — use a full YAML parser for those.
     *
     * @param content Raw markdown content
     * @return Map of front matter keys and values, empty if no front matter found
     */
    private Map<String, Object> parseFrontMatter(String content) {
        Map<String, Object> frontMatter = new LinkedHashMap<>();

        Matcher matcher = FRONT_MATTER_PATTERN.matcher(content);
        if (matcher.find()) {
            String yaml = matcher.group(1);

            Matcher kvMatcher = FRONT_MATTER_KV.matcher(yaml);
            while (kvMatcher.find()) {
                String key = kvMatcher.group(1).trim();
                frontMatter.put(key, kvMatcher.group(2).trim());
            }
        }

        return frontMatter;
    }

    /**
     * Strip YAML front matter from the beginning of the document.
     *
     * @param content Raw markdown content
     * @return Content without front matter
     */
    private String stripFrontMatter(String content) {
        Matcher matcher = FRONT_MATTER_PATTERN.matcher(content);
        if (matcher.find()) {
            return content.substring(matcher.end());
        }
        return content;
    }

    /**
     * Clean residual formatting artifacts that Flexmark's TextCollectingVisitor
     * does not strip (strikethrough, line-start blockquotes, list markers,
     * heading markers at document level).
     *
     * @param text Plain text from TextCollectingVisitor
     * @return Cleaned text
     */
    private String cleanFormattingResiduals(String text) {
        if (text == null) {
            return "";
        }

        // Strikethrough syntax
        text = text.replaceAll("~~(.+?)~~", "$1");

        // Blockquote markers at line starts (e.g., "> content")
        text = text.replaceAll("(?m)^>\\s?", "");

        // List markers at line starts (bullet: -, *, + and ordered: 1., 2., etc.)
        text = text.replaceAll("(?m)^\\s*[-*+]\\s+", "");
        text = text.replaceAll("(?m)^\\s*\\d+\\.\\s+", "");

        // Heading markers at line starts (# to ######)
        text = text.replaceAll("(?m)^#{1,6}\\s+", "");

        // Collapse excessive blank lines (3+ consecutive newlines → 2)
        text = text.replaceAll("\\n{3,}", "\n\n");

        return text.trim();
    }

    /**
     * Get supported extensions.
     *
     * @return Set of supported extensions (.md, .markdown, .mdown, .mkd)
     */
    @Override
    public java.util.Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    /**
     * Get parser name.
     *
     * @return "Markdown Parser"
     */
    @Override
    public String getParserName() {
        return "Markdown Parser";
    }

    /**
     * Get metadata about this parser.
     *
     * @return Struct containing parser information + configuration
     */
    @Override
    public coldfusion.runtime.Struct getMetadata() {
        coldfusion.runtime.Struct metadata = new coldfusion.runtime.Struct();
        metadata.put("name", getParserName());
        metadata.put("type", "markdown");
        metadata.put("charset", config.getCharset());
        metadata.put("supportedExtensions", SUPPORTED_EXTENSIONS);
        metadata.put("closed", closed.get());
        return metadata;
    }

    /**
     * Get configuration supported by this parser.
     *
     * @return Struct describing configurable options
     */
    @Override
    public coldfusion.runtime.Struct getConfiguration() {
        coldfusion.runtime.Struct config = new coldfusion.runtime.Struct();
        config.put("type", "text");
        config.put("encoding", this.config.getCharset());
        config.put("supportedExtensions", SUPPORTED_EXTENSIONS.toArray(new String[0]));
        return config;
    }

    /**
     * Mark the parser as closed.
     * <p>
     * Thread-safe: Safe to call multiple times. First call closes the parser,
     * subsequent calls are no-ops.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            // Already closed
            return;
        }
        
        CFLogs.SERVER_LOG.debug("[MarkdownDocumentParser] Closed");
    }
}
