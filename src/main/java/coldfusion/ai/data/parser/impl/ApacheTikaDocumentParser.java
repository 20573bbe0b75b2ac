/*
 * Extracts plain text from an input stream with a Tika AutoDetectParser, which is built on the
 * first parse from tika-config-ai.xml in the server lib directory and then kept in static fields
 * shared by all instances. parse buffers the stream, passes an optional content-type hint,
 * collects the whole body text and returns it in a CFDocument. That document's metadata is a copy
 * of the caller's map plus textLength. A per-instance closed flag, set by close, makes later parse
 * calls fail, while the metadata and configuration methods only report fixed descriptive values.
 */
package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import dev.langchain4j.data.document.BlankDocumentException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Universal document parser using Apache Tika.
 * Supports many document formats with automatic format detection.
 * <p>
 * Uses an AutoDetectParser configured from tika-config-ai.xml in the server lib directory.
 */
public class ApacheTikaDocumentParser implements DocumentParser {

    /**
     * Key under which the detected Content-Type is stored in the local metadata map inside parse.
     */
    private static final String MIME = "mime";
    // Document formats that Tika AutoDetectParser can handle
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(".odt", ".ods", ".odp", ".rtf", ".html", ".htm", ".eml",
            ".msg", ".epub");

    /**
     * Null until the first parse builds it, then reused by every instance.
     */
    private static Parser parser ;

    /**
     * Loaded together with parser and placed into each ParseContext.
     */
    private static TikaConfig tikaConfig ;

    /**
     * Per-instance flag that moves once from false to true in close, after which checkNotClosed
     * rejects parse.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public ApacheTikaDocumentParser() {
        CFLogs.SERVER_LOG.debug("[ApacheTikaDocumentParser] Initialized with Apache Tika");
    }

    /**
     * Struct constructor for API compatibility.
     * Config is ignored.
     *
     * @param config Ignored
     */
    public ApacheTikaDocumentParser(Struct config) {
        // The config argument is not read, so this behaves exactly like the no-argument
        // constructor.
        this();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    @Override
    public String getParserName() {
        return "Apache Tika Document Parser";
    }

    @Override
    public Struct getMetadata() {
        Struct metadata = new Struct();
        metadata.put("name", getParserName());
        metadata.put("type", "tika");
        metadata.put("library", "Apache Tika");
        metadata.put("supportedExtensions", SUPPORTED_EXTENSIONS);
        metadata.put("autoDetect", true);
        metadata.put("closed", closed.get());
        metadata.put("note", "Supports many more formats than listed - Apache Tika auto-detects document types");
        return metadata;
    }

    @Override
    public Struct getConfiguration() {
        Struct config = new Struct();
        config.put("type", "tika");
        config.put("library", "Apache Tika");
        // Unlike getMetadata, which stores the Set itself, this stores a String array built from
        // it.
        config.put("supportedExtensions", SUPPORTED_EXTENSIONS.toArray(new String[0]));
        config.put("autoDetect", true);
        config.put("note", "Supports many more formats than listed - Apache Tika auto-detects document types");
        return config;
    }

    @Override
    public void close() {
        // compareAndSet lets only the first close log the message, and repeated or concurrent
        // calls return quietly.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        CFLogs.SERVER_LOG.debug("[ApacheTikaDocumentParser] Closed");
    }

    @Override
    public CFDocument parse(InputStream inputStream, Map<String, Object> inputMetadata) {
        checkNotClosed();

        CFLogs.SERVER_LOG.debug("[ApacheTikaDocumentParser] Parsing document with Apache Tika");

        try {

            Map<String, String> metadataMap=new HashMap<>();
            // Only a call that finds parser null builds the config and parser, and calls after
            // that reuse them.
            if(parser==null) {
                tikaConfig = new TikaConfig(ServiceFactory.getRuntimeService().getLibDir() + File.separator + "tika-config-ai.xml");
                parser = new AutoDetectParser(tikaConfig);
            }

            // A limit of -1 removes the write limit, so body text of any length is kept in full.
            BodyContentHandler handler = new BodyContentHandler(-1);
            Metadata metadata = new Metadata();
            // A null inputMetadata throws here, and the generic catch below wraps that failure
            // like any parse error.
            if(inputMetadata.containsKey("contentType")){
                metadata.set("Content-Type",inputMetadata.get("contentType").toString());
            }
            ParseContext context=new ParseContext();

            // Registering the parser in the context lets Tika parse embedded documents, such as
            // attachments, with the same auto-detecting parser.
            context.set(Parser.class,parser);
            context.set(TikaConfig.class,tikaConfig);

            inputStream = new BufferedInputStream(inputStream);

            parser.parse(inputStream, handler, metadata, context);


            // After parsing, this holds the type Tika detected, which may differ from the
            // contentType hint set earlier.
            String mime = metadata.get("Content-Type");

            metadataMap.put(MIME, mime);

            String text = handler.toString();

            // Enrich metadata with text length
            Map<String, Object> enrichedMetadata = new HashMap<>(inputMetadata);

            // The caller's map is copied, not changed. For extracted text "Hello", textLength is
            // 5.
            enrichedMetadata.put("textLength", text.length());

            CFLogs.SERVER_LOG.debug(String.format(
                    "[ApacheTikaDocumentParser] Successfully extracted %d characters",
                    text.length()));

            return new CFDocument(text, enrichedMetadata);

        } catch (BlankDocumentException e) {
            // Rethrown unchanged, so callers can tell a blank document apart from a failed parse.
            throw e;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("[ApacheTikaDocumentParser] Parsing failed: " + e.getMessage(), e);
            // The message comes from the TIKA_PARSE_FAILED key, and the original exception is kept
            // as the cause.
            throw new RuntimeException(RAGException.getMessage("TIKA_PARSE_FAILED", e.getMessage()), e);
        }
    }

    private void checkNotClosed() {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("PARSER_CLOSED"));
        }
    }
}
