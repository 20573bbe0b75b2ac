package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.loader.DocumentIterator;
import coldfusion.ai.data.parser.config.JSONParserConfig;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Array;
import coldfusion.runtime.JSONUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lazy document iterator for JSON data.
 * Converts JSON records to CFDocument objects on-demand.
 *
 * LLM Usage: Internal iterator implementation - enables streaming conversion of JSON records to documents.
 *
 * @see DocumentIterator
 * @see JSONDocumentParser
 */
public class JSONDocumentIterator implements DocumentIterator
{
    private static final Logger LOGGER = Logger.getLogger(JSONDocumentIterator.class.getName());

    private final JSONParserConfig config;
    private final Map<String, Object> baseMetadata;
    private final JSONDocumentParser parser;

    // Mode 1: JSON Lines - read line by line
    private BufferedReader lineReader;
    private boolean isJsonLinesMode;

    // Mode 2: Regular JSON - preloaded records list
    private List<Object> preloadedRecords;
    private int currentRecordIndex;

    // State tracking
    private CFDocument nextDocument;
    private boolean nextChecked;
    private int sequenceNumber;
    private int lineNumber;
    private long loadedCount;
    private long failedCount;
    private long skippedCount;
    private long estimatedTotal;
    private boolean closed;

    /**
     * Creates a new JSON document iterator.
     *
     * @param inputStream Input stream for JSON data
     * @param baseMetadata Base metadata to include in all documents
     * @param config JSON parser configuration
     */
    public JSONDocumentIterator(InputStream inputStream, Map<String, Object> baseMetadata, JSONParserConfig config) {
        this.config = config != null ? config : JSONParserConfig.defaultConfig();
        this.baseMetadata = baseMetadata != null ? baseMetadata : Collections.emptyMap();
        this.parser = new JSONDocumentParser(this.config);

        this.sequenceNumber = 0;
        this.lineNumber = 0;
        this.loadedCount = 0;
        this.failedCount = 0;
        this.skippedCount = 0;
        this.estimatedTotal = -1; // Unknown for streaming
        this.closed = false;
        this.nextChecked = false;

        // Determine mode
        initialize(inputStream, baseMetadata);
    }

    private void initialize(InputStream inputStream, Map<String, Object> baseMetadata) {
        // Multi-document mode forces JSON Lines behavior —
        // one JSON object per line, each becomes a separate CFDocument.
        // This avoids loading the entire file as a single struct.
        isJsonLinesMode = config.isMultiDocumentMode() || parser.isJsonLines(baseMetadata);

        if (isJsonLinesMode) {
            // JSON Lines mode - use BufferedReader for line-by-line processing
            lineReader = new BufferedReader(
                new InputStreamReader(inputStream, Charset.forName(config.getCharset())));
            preloadedRecords = null;
            currentRecordIndex = 0;
            LOGGER.fine("JSONDocumentIterator initialized in JSON Lines mode (lazy)");
        } else {
            // Regular JSON mode - need to load entire content for arrays/JSONPath
            try {
                String content = parser.readContent(inputStream);

                if (config.hasJsonPath()) {
                    // Use JSONPath to navigate to the array
                    this.preloadedRecords = JSONPathEvaluator.evaluate(content, config.getJsonPath());
                } else {
                    // Parse as single object or array
                    Object jsonData = JSONUtils.deserializeJSON(content);
                    if (jsonData instanceof Array array) {
                        // Convert CF Array to List<Object>
                        this.preloadedRecords = new ArrayList<>(array.size());
                        for (int i = 0; i < array.size(); i++) {
                            this.preloadedRecords.add(array.get(i));
                        }
                    } else {
                        this.preloadedRecords = Collections.singletonList(jsonData);
                    }
                }

                this.currentRecordIndex = 0;
                this.estimatedTotal = preloadedRecords.size();
                this.lineReader = null;

                LOGGER.fine(() -> String.format("JSONDocumentIterator initialized with %d pre-parsed records", preloadedRecords.size()));

            } catch (Exception e) {
                throw new RuntimeException(RAGException.getMessage("JSON_ITERATOR_INIT_FAILED", e.getMessage()), e);
            }
        }
    }

    @Override
    public boolean hasNext() {
        if (closed) {
            return false;
        }

        if (!nextChecked) {
            nextDocument = advance();
            nextChecked = true;
        }

        return nextDocument != null;
    }

    @Override
    public CFDocument next() {
        if (!hasNext()) {
            throw new NoSuchElementException(RAGException.getMessage("NO_MORE_DOCUMENTS"));
        }

        CFDocument doc = nextDocument;
        nextDocument = null;
        nextChecked = false;
        loadedCount++;
        return doc;
    }

    @Override
    public long getEstimatedTotal() {
        return estimatedTotal;
    }

    @Override
    public long getLoadedCount() {
        return loadedCount;
    }

    @Override
    public long getSourceProcessed() {
        return loadedCount + failedCount + skippedCount;
    }

    @Override
    public long getFailedCount() {
        return failedCount;
    }

    @Override
    public long getSkippedCount() {
        return skippedCount;
    }

    @Override
    public long getActualDocumentCount() {
        // For JSON Lines, loaded count is correct
        return loadedCount;
    }

    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }

        closed = true;

        if (lineReader != null) {
            try {
                lineReader.close();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error closing JSON Lines reader", e);
            }
            lineReader = null;
        }

        if (preloadedRecords != null) {
            preloadedRecords = null;
        }

        LOGGER.fine(() -> String.format("JSONDocumentIterator closed. Loaded: %d, Failed: %d, Skipped: %d",
                loadedCount, failedCount, skippedCount));
    }

    /**
     * Advances to the next document.
     *
     * @return The next document, or null if iteration is complete
     */
    private CFDocument advance() {
        if (isJsonLinesMode) {
            // Drain records buffered from a previous line before reading more lines
            if (preloadedRecords != null && currentRecordIndex < preloadedRecords.size()) {
                return advancePreloaded();
            }
            return advanceJsonLines();
        } else {
            return advancePreloaded();
        }
    }

    /**
     * Advances in JSON Lines mode - read and parse one line at a time.
     */
    private CFDocument advanceJsonLines() {
        if (lineReader == null) {
            return null;
        }

        String line;
        boolean hasJsonPath = config.getJsonPath() != null && !config.getJsonPath().trim().isEmpty();

        try {
            while ((line = lineReader.readLine()) != null) {
                lineNumber++;
                String trimmedLine = line.trim();

                // Skip empty lines
                if (trimmedLine.isEmpty()) {
                    skippedCount++;
                    continue;
                }

                try {
                    // When jsonPath is configured, evaluate it on each line to
                    // extract a sub-array within the object (e.g., '["patients"]').
                    // Without jsonPath, treat each line as one JSON object/value.
                    List<Object> records;
                    if (hasJsonPath) {
                        records = JSONPathEvaluator.evaluate(trimmedLine, config.getJsonPath());
                    } else {
                        Object lineData = JSONUtils.deserializeJSON(trimmedLine);
                        records = Collections.singletonList(lineData);
                    }

                    if (records.isEmpty()) {
                        skippedCount++;
                        continue;
                    }

                    // If jsonPath extracted multiple records from a single line,
                    // buffer extras and return the first as a document
                    if (records.size() > 1) {
                        bufferRemainingRecords(records);
                    }

                    // Convert first record to document
                    CFDocument doc = parser.createDocumentFromRecord(records.get(0),
                            sequenceNumber++, lineNumber, baseMetadata);

                    if (doc != null) {
                        return doc;
                    }
                    skippedCount++;

                } catch (Exception e) {
                    failedCount++;
                    LOGGER.log(Level.WARNING, "Failed to parse JSON at line " + lineNumber + ": " + e.getMessage());
                }
            }

            // End of file
            return null;

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error reading JSON Lines", e);
            return null;
        }
    }

    /**
     * Buffers extra records extracted from a single JSON Lines line by jsonPath.
     * These will be returned by subsequent advancePreloaded() calls.
     */
    private void bufferRemainingRecords(List<Object> records) {
        if (preloadedRecords == null) {
            preloadedRecords = new ArrayList<>();
        } else {
            preloadedRecords.clear();
        }
        for (int i = 1; i < records.size(); i++) {
            preloadedRecords.add(records.get(i));
        }
        currentRecordIndex = 0;
    }

    /**
     * Advances in preloaded mode - iterate through pre-parsed records.
     */
    private CFDocument advancePreloaded() {
        if (preloadedRecords == null || currentRecordIndex >= preloadedRecords.size()) {
            return null;
        }

        // For regular JSON, try each remaining record until we get a successful conversion
        while (currentRecordIndex < preloadedRecords.size()) {
            Object record = preloadedRecords.get(currentRecordIndex);
            currentRecordIndex++;

            CFDocument doc = parser.createDocumentFromRecord(record, sequenceNumber++, -1, baseMetadata);
            if (doc != null) {
                return doc;
            }
            skippedCount++;
        }

        // If in JSON Lines mode and we exhausted the buffer, try reading more lines
        if (isJsonLinesMode) {
            preloadedRecords.clear();
            currentRecordIndex = 0;
            return advanceJsonLines();
        }

        return null;
    }
}
