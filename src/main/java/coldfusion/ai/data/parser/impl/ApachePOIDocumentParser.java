package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;

import dev.langchain4j.data.document.BlankDocumentException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.poi.EmptyFileException;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;

/**
 * Microsoft Office document parser using Apache POI.
 * Extracts text from legacy and modern Office formats (Word, Excel, PowerPoint).
 * <p>
 * Delegates to POI's ExtractorFactory, which picks the matching extractor
 * for Word (.doc, .docx), Excel (.xls, .xlsx) and PowerPoint (.ppt, .pptx).
 */
public class ApachePOIDocumentParser implements DocumentParser {

    /**
     * Entries are lowercase and keep the leading dot, for example ".docx".
     */
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(".doc",".docx", ".xls", ".xlsx", ".ppt", ".pptx");

    private final AtomicBoolean closed = new AtomicBoolean(false);

    public ApachePOIDocumentParser() {
        CFLogs.SERVER_LOG.debug("[ApachePOIDocumentParser] Initialized with Apache POI");
    }

    /**
     * Struct constructor for API compatibility.
     * Config is ignored - POI uses default configuration.
     *
     * @param config Ignored
     */
    public ApachePOIDocumentParser(Struct config) {
        this();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    @Override
    public String getParserName() {
        return "Apache POI Document Parser";
    }

    @Override
    public Struct getMetadata() {
        Struct metadata = new Struct();
        metadata.put("name", getParserName());
        metadata.put("type", "poi");
        metadata.put("supportedExtensions", SUPPORTED_EXTENSIONS);
        metadata.put("features", Set.of(
                "word-documents",
                "excel-spreadsheets",
                "powerpoint-presentations",
                "legacy-office-formats",
                "modern-office-formats"
        ));
        // This is the state at the moment of the call, not a live view.
        metadata.put("closed", closed.get());
        return metadata;
    }

    @Override
    public Struct getConfiguration() {
        Struct config = new Struct();
        config.put("type", "poi");
        config.put("parser", "ApachePOI");
        // The configuration exposes an array copy, while the metadata exposes the set itself.
        config.put("supportedExtensions", SUPPORTED_EXTENSIONS.toArray(new String[0]));
        return config;
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent across threads, so only the first call logs.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        CFLogs.SERVER_LOG.debug("[ApachePOIDocumentParser] Closed");
    }

    @Override
    public CFDocument parse(InputStream inputStream, Map<String, Object> metadata) {
        // Once closed, this throws IllegalStateException outside the try block, so it reaches the
        // caller unwrapped.
        checkNotClosed();

        CFLogs.SERVER_LOG.debug("[ApachePOIDocumentParser] Parsing Microsoft Office document with Apache POI");

        try {
            return parseInternal(inputStream, metadata);
        } catch (BlankDocumentException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(RAGException.getMessage("POI_PARSE_FAILED", e.getMessage()), e);
        }
    }


    /**
     * Parses the document internally using POI's factory.
     *
     * @param inputStream Office document input stream
     * @param metadata    Metadata to attach to the document
     * @return Parsed CFDocument
     * @throws Exception if parsing fails
     */
    private CFDocument parseInternal(InputStream inputStream, Map<String, Object> metadata) throws Exception {
        checkNotClosed();

        POITextExtractor extractor = null;
        try {
            // POI's factory detects the document format from the stream
            extractor = ExtractorFactory.createExtractor(inputStream);

            // Extract text
            String text = extractor.getText();

            // A null or whitespace-only extraction is treated as a blank document rather than
            // returned as an empty CFDocument.
            if (text == null || text.isBlank()) {
                throw new BlankDocumentException();
            }

            // Enrich metadata
            Map<String, Object> enrichedMetadata = new HashMap<>(metadata);
            enrichedMetadata.put("textLength", text.length());

            String extractorType = extractor.getClass().getSimpleName();

            CFLogs.SERVER_LOG.debug(String.format(
                    "[ApachePOIDocumentParser] Successfully extracted %d characters using %s",
                    text.length(), extractorType));

            return CFDocument.from(text, enrichedMetadata);

        } catch (BlankDocumentException e) {
            throw e;

        } catch (EmptyFileException e) {
            // Handle truly empty files
            CFLogs.SERVER_LOG.warn("[ApachePOIDocumentParser] Empty file detected");
            throw new BlankDocumentException();

        } catch (IOException e) {
            // IOException during text extraction (different from empty file)
            CFLogs.SERVER_LOG.error("[ApachePOIDocumentParser] IO error during parsing: " + e.getMessage(), e);
            throw new RuntimeException(RAGException.getMessage("POI_IO_ERROR", e.getMessage()), e);

        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("[ApachePOIDocumentParser] Parsing failed: " + e.getMessage(), e);
            throw new RuntimeException("Failed to parse Office document: " + e.getMessage(), e);

        } finally {
            // Always close extractor to free resources
            if (extractor != null) {
                // A failed close is only logged, so it never replaces the returned document or the
                // exception already in flight.
                try {
                    extractor.close();
                    CFLogs.SERVER_LOG.debug("[ApachePOIDocumentParser] Closed POI extractor");
                } catch (IOException e) {
                    CFLogs.SERVER_LOG.warn("[ApachePOIDocumentParser] Failed to close POI extractor: " + e.getMessage(), e);
                }
            }
        }
    }

    private void checkNotClosed() {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("PARSER_CLOSED"));
        }
    }
}
