/*
 * Reads a whole input stream as text in the configured charset and wraps it in a CFDocument, along
 * with the caller's metadata plus charset and length entries. A parser starts open; close sets a
 * flag that makes later parse calls fail, and getMetadata reports that flag.
 */
package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.data.parser.config.TextParserConfig;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plain text document parser; the default parser for sources whose type is not
 * otherwise recognised. Decodes the content with the configured charset.
 */
public class TextDocumentParser implements DocumentParser {
    /**
     * Returned as is by getSupportedExtensions; Set.of makes it immutable, and the default
     * supports method matches lowercase, dot-prefixed extensions against it.
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(".txt", ".text", ".log",
            ".java", ".py", ".js", ".yaml", ".yml");

    private final TextParserConfig config;
    /**
     * One-way flag: close sets it and nothing resets it; AtomicBoolean makes the change visible to
     * other threads calling parse.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Default constructor - uses default configuration (UTF-8).
     */
    public TextDocumentParser() {
        this(TextParserConfig.defaultConfig());
    }

    /**
     * Constructor with configuration.
     *
     * @param config Parser configuration
     */
    public TextDocumentParser(TextParserConfig config) {
        this.config = config;
    }

    /**
     * Constructor with Struct configuration.
     * Uses TextParserConfig.fromStruct() to parse configuration.
     */
    public TextDocumentParser(Struct config) {
        this(TextParserConfig.fromStruct(config).build());
    }

    @Override
    public CFDocument parse(InputStream inputStream, Map<String, Object> metadata) {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("PARSER_CLOSED"));
        }
        try {
            // Reads the entire stream into memory and leaves it open. An unknown charset name
            // makes Charset.forName throw an unchecked exception, which the IOException handler
            // below does not catch.
            String text = new String(inputStream.readAllBytes(), Charset.forName(config.getCharset()));
            Map<String, Object> docMeta = new HashMap<>();
            if (metadata != null) {
                docMeta.putAll(metadata);
            }
            // Written after the caller's entries, so these two keys override any same-named source
            // metadata. textLength counts chars, not bytes: "héllo" read as UTF-8 is 6 bytes but
            // gives 5.
            docMeta.put("charset", config.getCharset());
            docMeta.put("textLength", text.length());
            return new CFDocument(text, docMeta);
        } catch (IOException e) {
            // A read failure is rethrown unchecked with the IOException kept as cause.
            throw new RuntimeException("Failed to read text document: " + e.getMessage(), e);
        }
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    @Override
    public String getParserName() {
        return "text";
    }

    @Override
    public Struct getConfiguration() {
        // Adds type "text" on top of the config's own struct.
        Struct configStruct = config.toStruct();
        configStruct.put("type", "text");
        return configStruct;
    }

    @Override
    public Struct getMetadata() {
        Struct metadata = new Struct();
        metadata.put("name", "TextDocumentParser");
        metadata.put("type", "text");
        metadata.put("supportedExtensions", SUPPORTED_EXTENSIONS);
        metadata.put("closed", closed.get());
        return metadata;
    }

    @Override
    public void close() {
        closed.set(true);
    }
}
