package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.MultiDocument;
import coldfusion.ai.data.loader.DocumentIterator;
import coldfusion.ai.data.parser.MultiDocumentParser;
import coldfusion.ai.data.parser.config.JSONParserConfig;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Array;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fully-featured JSON document parser with JSONPath support (RFC 9535) via Jayway, JSON Lines support, and
 * multi-document capabilities.
 *
 * <p>Supports two parsing modes:</p>
 * <ul>
 *   <li><b>Single Document Mode (multiDocument=false)</b>: Returns entire file as one document (backward compatible)</li>
 *   <li><b>Multi-Document Mode (multiDocument=true)</b>: Returns MultiDocument with individual CFDocuments for each record</li>
 * </ul>
 *
 * <p>Capabilities:</p>
 * <ul>
 *   <li>Parse regular JSON (objects, arrays, nested structures)</li>
 *   <li>Parse JSON Lines / NDJSON (one JSON object per line)</li>
 *   <li>Full JSONPath (RFC 9535) querying and extraction</li>
 *   <li>Content key extraction for efficient embeddings</li>
 *   <li>Multiple format outputs (describe, flatten, raw)</li>
 *   <li>Multi-document support for documents with multiple records</li>
 * </ul>
 *
 * @see JSONParserConfig for detailed configuration options
 * @see MultiDocumentParser for multi-document parsing interface
 */
public class JSONDocumentParser implements MultiDocumentParser {

    private static final Logger LOGGER = Logger.getLogger(JSONDocumentParser.class.getName());

    // Set of supported file extensions
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(".json", ".jsonl");

    // Shared ObjectMapper for fallback serialization
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    // Default metadata keys
    public static final String SOURCE_URL = "sourceUrl";
    public static final String FILE_NAME = "fileName";

    // Instance fields
    private final JSONParserConfig config;
    /**
     * The flag is atomic so a close from another thread is seen by later calls. Closing is one-way
     * and may be repeated. It is checked only on entry, so a parse already running finishes.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Create parser with default configuration.
     */
    public JSONDocumentParser() {
        this(JSONParserConfig.defaultConfig());
    }

    /**
     * Create parser with specified configuration.
     *
     * @param config Parser configuration
     */
    public JSONDocumentParser(JSONParserConfig config) {
        // A null config falls back to the defaults, so config is never null afterwards.
        this.config = config != null ? config : JSONParserConfig.defaultConfig();
    }

    /**
     * Create parser from raw configuration Struct.
     *
     * @param config Configuration struct (can be null for defaults)
     */
    public JSONDocumentParser(Struct config) {
        this(JSONParserConfig.fromStruct(config));
    }

    // ==================== MultiDocumentParser Interface ====================

    /**
     * Parse a JSON document from an InputStream, returning all parsed records.
     *
     * <p>Extracts all records from the JSON (or JSON Lines) content and returns
     * each as a separate CFDocument.</p>
     *
     * @param inputStream InputStream containing JSON/JSONL content
     * @param metadata    Metadata map with file info and additional context
     * @return Struct containing the list of documents and parsing statistics
     * @throws IllegalStateException if parser has been closed
     */
    @Override
    public Struct parseMultiple(InputStream inputStream, Map<String, Object> metadata) {
        checkNotClosed();

        try {
            // Detect format: JSON Lines or regular JSON
            boolean useJsonLines = isJsonLines(metadata);

            List<CFDocument> documents;

            if (useJsonLines) {
                documents = parseJsonLines(inputStream, metadata);
            } else {
                documents = parseJsonDocument(inputStream, metadata);
            }

            // Create result
            Struct result = new Struct();
            result.put("documents", documents);
            result.put("totalRecords", documents.size());
            result.put("format", useJsonLines ? "jsonl" : "json");
            result.put("multiDocument", true);

            return result;

        } catch (Exception e) {
            // Inner failures that already carry a more specific message key are wrapped again, so
            // callers always see JSON_PARSE_FAILED with the specific one in the cause.
            throw new RuntimeException(RAGException.getMessage("JSON_PARSE_FAILED", e.getMessage()), e);
        }
    }

    /**
     * Detect if the content is JSON Lines format.
     * Only returns true if explicitly configured or JSONL file extension is detected.
     * Regular .json files will NOT be treated as JSON Lines.
     *
     * @param metadata Metadata map with file information
     * @return true if content appears to be JSON Lines
     */
    public boolean isJsonLines(Map<String, Object> metadata) {
        // Only use JSON Lines mode if explicitly configured
        if (config.isJsonLines()) {
            return true;
        }
        // Only check for .jsonl extension - no heuristic detection
        if (metadata == null) return false;
        // fileName takes precedence, and sourceUrl is consulted only when fileName is absent. A
        // non-String fileName gives false even if sourceUrl ends in .jsonl, and a URL with a query
        // after the extension is not detected.
        Object fileName = metadata.get(FILE_NAME);
        if (fileName == null) {
            fileName = metadata.get(SOURCE_URL);
        }
        if (fileName instanceof String) {
            String name = ((String) fileName).toLowerCase();
            return name.endsWith(".jsonl");
        }
        return false;
    }

    // ==================== RAGDataParser Interface ====================

    /**
     * Parse a JSON document from an InputStream.
     *
     * <p>When multiDocument=false (default) and JSONL not detected, wraps the entire
     * parsed content in a single CFDocument for backward compatibility.</p>
     *
     * <p>When multiDocument=true or JSONL is detected, extracts all records from the JSON
     * and returns them as a MultiDocument container.</p>
     *
     * @param inputStream InputStream containing JSON/JSONL content
     * @param metadata    Metadata map with file info and additional context
     * @return CFDocument containing formatted document text, or MultiDocument for multi-record
     * @throws IllegalStateException if parser has been closed
     */
    @Override
    public CFDocument parse(InputStream inputStream, Map<String, Object> metadata) {
        checkNotClosed();

        // A .jsonl name or the jsonLines setting forces multi-document output even when
        // multiDocumentMode is off.
        if (config.isMultiDocumentMode() || isJsonLines(metadata)) {
            // Use multi-document parsing
            Struct result = parseMultiple(inputStream, metadata);
            @SuppressWarnings("unchecked")
            List<CFDocument> documents = (List<CFDocument>) result.remove("documents");
            return new MultiDocument(documents, result);
        }

        // Original single-document behavior for backward compatibility
        return parseSingleDocument(inputStream, metadata);
    }

    /**
     * Create a streaming document iterator for memory-efficient processing.
     *
     * <p>The returned DocumentIterator reads records lazily.</p>
     *
     * @param inputStream InputStream containing JSON/JSONL content
     * @param metadata    Metadata map with file info and additional context
     * @return DocumentIterator for streaming document access
     * @throws IllegalStateException if parser has been closed
     */
    public DocumentIterator createDocumentIterator(InputStream inputStream, Map<String, Object> metadata) {
        checkNotClosed();
        return new JSONDocumentIterator(inputStream, metadata, config);
    }

    /**
     * Get set of supported file extensions.
     *
     * @return Set containing ".json" and ".jsonl" extensions
     */
    @Override
    public Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    /**
     * Get parser identifier.
     *
     * @return "json" as the parser name
     */
    @Override
    public String getParserName() {
        return "json";
    }

    /**
     * Get the current configuration as a struct.
     *
     * @return Configuration struct with all parser settings
     */
    @Override
    public Struct getConfiguration() {
        return config.toStruct();
    }

    /**
     * Return metadata about this parser.
     *
     * @return Struct containing name, version, description, features, and multi-document and lazy loading support flags
     */
    @Override
    public Struct getMetadata() {
        Struct metadata = new Struct();
        metadata.put("name", "JSONDocumentParser");
        metadata.put("version", "2.0");
        metadata.put("description", "Parses JSON/JSONL files with full JSONPath querying (Jayway) and multi-document support");
        metadata.put("features", "Full JSONPath (RFC 9535), recursive descent, filters, content key extraction, JSON Lines, multi-document, lazy loading");
        metadata.put("multiDocumentSupport", true);
        metadata.put("lazyLoadingSupport", true);
        return metadata;
    }

    /**
     * Close the parser and release resources.
     */
    @Override
    public void close() {
        closed.set(true);
    }

    // ==================== Multi-Document Parsing ====================

    /**
     * Parse JSON Lines format (one JSON object per line).
     * Each line becomes a separate CFDocument.
     *
     * @param inputStream  InputStream containing JSON Lines content
     * @param baseMetadata Base metadata for all documents
     * @return List of CFDocuments, one per valid JSON line
     */
    private List<CFDocument> parseJsonLines(InputStream inputStream, Map<String, Object> baseMetadata) {
        List<CFDocument> documents = new ArrayList<>();
        // This is a one-element array so the lambda in the final log call can read the count. A
        // plain local int is modified in the loop and so is not effectively final.
        int[] lineCounter = {0};
        // This is evaluated once per call; a blank or whitespace-only jsonPath counts as none.
        boolean hasJsonPath = config.getJsonPath() != null && !config.getJsonPath().trim().isEmpty();

        // Closing the reader also closes the caller's stream.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, Charset.forName(config.getCharset())))) {

            String line;
            while ((line = reader.readLine()) != null) {
                // The line is counted before blank lines are skipped, so line_number is the
                // 1-based physical line in the file, blank lines included.
                lineCounter[0]++;
                String trimmedLine = line.trim();

                // Skip empty lines
                if (trimmedLine.isEmpty()) {
                    continue;
                }

                try {
                    List<Object> records;

                    // The path runs on each line independently, and a line where it matches
                    // nothing yields no documents.
                    if (hasJsonPath) {
                        // Apply JSONPath to each line
                        records = JSONPathEvaluator.evaluate(trimmedLine, config.getJsonPath());
                    } else {
                        // Parse directly - each line is its own document
                        Object lineData = JSONUtils.deserializeJSON(trimmedLine);
                        // A line holding an array stays one record; unlike regular JSON, top-level
                        // arrays are not split here.
                        records = Collections.singletonList(lineData);
                    }

                    // Create document for each record with sequential indexing
                    for (int i = 0; i < records.size(); i++) {
                        int seqNum = documents.size();
                        CFDocument doc = createDocumentFromRecord(
                                records.get(i),
                                seqNum,
                                lineCounter[0],
                                baseMetadata
                        );
                        if (doc != null) {
                            documents.add(doc);
                        }
                    }

                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to parse JSON at line " + lineCounter[0] + ": " + e.getMessage(), e);
                }
            }

        } catch (Exception e) {
            throw new RuntimeException(RAGException.getMessage("JSON_LINES_READ_FAILED", e.getMessage()), e);
        }

        LOGGER.fine(() -> String.format("Parsed %d documents from %d JSON Lines",
                documents.size(), lineCounter[0]));

        return documents;
    }

    /**
     * Parse regular JSON document with JSONPath support.
     * Extracts multiple records if jsonPath is configured.
     *
     * @param inputStream  InputStream containing JSON content
     * @param baseMetadata Base metadata for all documents
     * @return List of CFDocuments, one per extracted record
     */
    private List<CFDocument> parseJsonDocument(InputStream inputStream, Map<String, Object> baseMetadata) {
        try {
            String jsonContent = readContent(inputStream);
            List<Object> records;

            // Apply JSONPath if configured
            if (config.getJsonPath() != null && !config.getJsonPath().trim().isEmpty()) {
                records = JSONPathEvaluator.evaluate(jsonContent, config.getJsonPath());
            } else {
                // Parse directly
                Object jsonData = JSONUtils.deserializeJSON(jsonContent);

                // If JSON is an array and no jsonPath, extract elements as separate docs
                if (jsonData instanceof Array array) {
                    records = new ArrayList<>(array.size());
                    for (int i = 0; i < array.size(); i++) {
                        records.add(array.get(i));
                    }
                } else {
                    // A JSON null here becomes one null record, which yields no document.
                    records = Collections.singletonList(jsonData);
                }
            }

            List<CFDocument> documents = new ArrayList<>(records.size());
            for (int i = 0; i < records.size(); i++) {
                // Here the sequence number is the record's index among the extracted records, so
                // dropped records leave gaps. Records [a, null, b] produce documents with seq_num
                // 0 and 2.
                CFDocument doc = createDocumentFromRecord(
                        records.get(i),
                        i,
                        -1, // No line number for regular JSON
                        baseMetadata
                );
                if (doc != null) {
                    documents.add(doc);
                }
            }

            final List<CFDocument> finalDocs = documents;
            LOGGER.fine(() -> String.format("Parsed %d documents from JSON (jsonPath: %s, contentKey: %s)",
                    finalDocs.size(), config.getJsonPath(), config.getContentKey()));

            return finalDocs;

        } catch (Exception e) {
            throw new RuntimeException(RAGException.getMessage("JSON_DOCUMENT_PARSE_FAILED", e.getMessage()), e);
        }
    }

    /**
     * Create a CFDocument from a parsed JSON record.
     * Uses contentKey for efficient embedding when configured.
     *
     * @param record         The parsed JSON record (Map or primitive)
     * @param sequenceNumber Sequence number of the record
     * @param lineNumber     Line number (for JSON Lines) or -1 (for regular JSON)
     * @param baseMetadata   Base metadata to copy
     * @return New CFDocument with extracted metadata
     */
    CFDocument createDocumentFromRecord(Object record, int sequenceNumber, int lineNumber,
                                         Map<String, Object> baseMetadata) {
        if (record == null) {
            return null;
        }

        // Extract text content (uses contentKey if configured)
        String text = extractContentFromRecord(record);

        // Records with no text produce no document, and callers skip the null.
        if (text == null || text.isEmpty()) {
            return null;
        }

        // Create document-specific metadata
        Map<String, Object> docMetadata = new HashMap<>(baseMetadata);
        docMetadata.put("seq_num", sequenceNumber);
        // Regular JSON passes -1, so only JSON Lines records get line_number, and their numbers
        // start at 1.
        if (lineNumber > 0) {
            docMetadata.put("line_number", lineNumber);
        }

        // Extract configured metadata fields
        extractMetadataFromRecord(record, docMetadata);

        // Add record type info
        docMetadata.put("dataType", record.getClass().getSimpleName());
        // This counts UTF-16 chars of the formatted text, not bytes.
        docMetadata.put("textLength", text.length());

        return new CFDocument(text, docMetadata);
    }

    /**
     * Extract content from a JSON record using contentKey or full formatting.
     *
     * @param record The JSON record
     * @return Text content for embedding
     */
    private String extractContentFromRecord(Object record) {
        String contentKey = config.getContentKey();

        // If contentKey is specified, extract just that field
        if (contentKey != null && !contentKey.trim().isEmpty()) {
            // An empty string found under contentKey is returned as is, not replaced by the full
            // record, so that record is then dropped as empty. Non-string values become text
            // through String.valueOf.
            Object value = JSONPathEvaluator.getProperty(record, contentKey);
            if (value != null) {
                return String.valueOf(value);
            }
            // Fall through to full formatting if contentKey not found
            final String missingKey = contentKey;
            LOGGER.fine(() -> "contentKey '" + missingKey + "' not found in record, using full record");
        }

        // Apply format configuration to full record
        return formatRecord(record);
    }

    /**
     * Extract metadata fields from a JSON record.
     *
     * @param record   The JSON record
     * @param metadata Metadata map to populate
     */
    private void extractMetadataFromRecord(Object record, Map<String, Object> metadata) {
        List<String> metadataKeys = config.getMetadataKeys();
        // Only map records carry named fields, so arrays and scalars get no extracted metadata.
        // Keys whose value is null are left out rather than stored as null.
        if (metadataKeys.isEmpty() || !(record instanceof Map)) {
            return;
        }

        for (String key : metadataKeys) {
            Object value = JSONPathEvaluator.getProperty(record, key);
            if (value != null) {
                metadata.put(key, value);
            }
        }
    }

    /**
     * Format a JSON record according to configured format.
     * Supports describe, flatten, and raw formats.
     *
     * @param record The parsed JSON record
     * @return String representation of the record
     */
    String formatRecord(Object record) {
        String formatAs = config.getFormatAs();

        // Values are matched exactly and case-sensitively. The flatten format is selected only by
        // "flat", and anything else, including null, gives describe.
        if ("raw".equals(formatAs)) {
            return serializeToJson(record);
        } else if ("flat".equals(formatAs)) {
            return flattenJSON(record, "", config.isIncludeTypes());
        } else { // "describe" is default
            return describeJSON(record, 0, config.isIncludeTypes(), config.getMaxDepth(), 0);
        }
    }

    // ==================== Single Document Parsing (Original Behavior) ====================

    /**
     * Parse entire JSON content into a single CFDocument (original behavior).
     *
     * @param inputStream InputStream containing JSON content
     * @param metadata    Metadata map
     * @return CFDocument containing the entire parsed JSON
     */
    private CFDocument parseSingleDocument(InputStream inputStream, Map<String, Object> metadata) {
        try {
            // Read JSON content
            String jsonContent = readContent(inputStream);

            // Parse JSON using JSONUtils
            Object jsonData = JSONUtils.deserializeJSON(jsonContent);

            // Format based on configuration
            String text = formatRecord(jsonData);

            // Add parse-specific metadata
            if (jsonData instanceof Array) {
                // These counts go into the caller's own map rather than a copy, so the caller sees
                // itemCount or keyCount and textLength after the call. A null or read-only map
                // fails here and surfaces as JSON_PARSE_FAILED.
                metadata.put("itemCount", ((Array) jsonData).size());
            } else if (jsonData instanceof Struct) {
                metadata.put("keyCount", ((Struct) jsonData).size());
            }
            metadata.put("textLength", text.length());

            return new CFDocument(text, metadata);

        } catch (Exception e) {
            throw new RuntimeException(RAGException.getMessage("JSON_PARSE_FAILED", e.getMessage()), e);
        }
    }

    // ==================== Helper Methods ====================

    /**
     * Serialize object to proper JSON using JSONUtils.
     * Handles CFML Struct and Array objects properly.
     */
    private String serializeToJson(Object obj) {
        // Try JSONUtils first for CFML objects
        if (obj instanceof Struct || obj instanceof Array) {
            // A serializeJSON failure is swallowed and the ObjectMapper is tried next. The last
            // fallback is String.valueOf, so raw formatting degrades to plain text rather than
            // failing.
            try {
                return JSONUtils.serializeJSON(obj, true);
            } catch (Exception e) {
                // Fall through to ObjectMapper
            }
        }
        // Fallback to ObjectMapper for plain Java objects
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            return String.valueOf(obj);
        }
    }

    /**
     * depth sets indentation and currentDepth counts nesting; every recursive call advances both.
     * A maxDepth of zero or less means no limit. With maxDepth 2, the top level and one nested
     * level are printed, and anything deeper shows as "[Max depth reached]".
     */
    private String describeJSON(Object obj, int depth, boolean includeTypes, int maxDepth, int currentDepth) {
        StringBuilder sb = new StringBuilder();
        String indent = "  ".repeat(depth);

        if (maxDepth > 0 && currentDepth >= maxDepth) {
            sb.append(indent).append("[Max depth reached]").append("\n");
            return sb.toString();
        }

        if (obj instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = String.valueOf(entry.getKey());
                Object value = entry.getValue();

                sb.append(indent).append(key);
                if (includeTypes && value != null) {
                    sb.append(" (").append(value.getClass().getSimpleName()).append(")");
                }
                sb.append(": ");

                if (value instanceof Map || value instanceof List) {
                    sb.append("\n");
                    sb.append(describeJSON(value, depth + 1, includeTypes, maxDepth, currentDepth + 1));
                } else {
                    sb.append(value).append("\n");
                }
            }
        } else if (obj instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) {
                Object value = list.get(i);
                sb.append(indent).append("[").append(i).append("]");
                if (includeTypes && value != null) {
                    sb.append(" (").append(value.getClass().getSimpleName()).append(")");
                }
                sb.append(": ");

                if (value instanceof Map || value instanceof List) {
                    sb.append("\n");
                    sb.append(describeJSON(value, depth + 1, includeTypes, maxDepth, currentDepth + 1));
                } else {
                    sb.append(value).append("\n");
                }
            }
        } else {
            sb.append(indent).append(obj).append("\n");
        }

        return sb.toString();
    }

    /**
     * Paths join map keys with "." and list positions with [i], so {"a":{"b":[1]}} gives "a.b[0] =
     * 1". A top-level list gives "[0] = ..." with no leading key. There is no depth limit, and an
     * empty nested map or list contributes no line, so its key disappears.
     */
    private String flattenJSON(Object obj, String prefix, boolean includeTypes) {
        StringBuilder sb = new StringBuilder();

        if (obj instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = String.valueOf(entry.getKey());
                Object value = entry.getValue();
                String fullKey = prefix.isEmpty() ? key : prefix + "." + key;

                if (value instanceof Map || value instanceof List) {
                    sb.append(flattenJSON(value, fullKey, includeTypes));
                } else {
                    sb.append(fullKey);
                    if (includeTypes && value != null) {
                        sb.append(" (").append(value.getClass().getSimpleName()).append(")");
                    }
                    sb.append(" = ").append(value).append("\n");
                }
            }
        } else if (obj instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) {
                Object value = list.get(i);
                String fullKey = prefix + "[" + i + "]";

                if (value instanceof Map || value instanceof List) {
                    sb.append(flattenJSON(value, fullKey, includeTypes));
                } else {
                    sb.append(fullKey);
                    if (includeTypes && value != null) {
                        sb.append(" (").append(value.getClass().getSimpleName()).append(")");
                    }
                    sb.append(" = ").append(value).append("\n");
                }
            }
        } else if (obj != null) {
            sb.append(obj).append("\n");
        }

        return sb.toString();
    }

    /**
     * Read entire content from InputStream.
     */
    String readContent(InputStream inputStream) {
        // Every line, including the last, gets a single "\n", so CRLF endings become LF and a
        // trailing newline is always present. Closing the reader also closes the caller's stream.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, Charset.forName(config.getCharset())))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            return content.toString();
        } catch (Exception e) {
            throw new RuntimeException(RAGException.getMessage("JSON_CONTENT_READ_FAILED", e.getMessage()), e);
        }
    }

    // ==================== Configuration Access ====================

    /**
     * Get the parser configuration.
     *
     * @return Current JSONParserConfig
     */
    JSONParserConfig getConfig() {
        return config;
    }

    // ==================== Internal Helpers ====================

    /**
     * Check if parser has been closed.
     *
     * @throws IllegalStateException if parser is closed
     */
    private void checkNotClosed() {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("PARSER_CLOSED"));
        }
    }
}
