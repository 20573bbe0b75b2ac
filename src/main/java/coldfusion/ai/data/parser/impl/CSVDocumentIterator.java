/*
 * Turns a CSV stream into one CFDocument per data row, reading rows lazily from a CSVIterable
 * obtained from the Excel service. The constructor resolves the column headers, which may consume
 * the first row, before any document is produced. hasNext prefetches the next usable row through
 * advance and caches it, and next hands that cached document out, so repeated hasNext calls never
 * skip rows. Rows that yield no text are counted as skipped, rows that throw are counted as
 * failed, and close releases the iterable, after which hasNext returns false.
 */
package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.loader.DocumentIterator;
import coldfusion.ai.data.parser.config.CSVParserConfig;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CSVIterable;
import coldfusion.server.ServiceFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CSV document parser using CSVIterable for lazy streaming iteration.
 * Uses lazy advance() pattern for memory-efficient row-by-row processing.
 * Supports custom delimiters, encodings, column selection, and headers.
 */
public class CSVDocumentIterator implements DocumentIterator {

    private static final Logger LOGGER = Logger.getLogger(CSVDocumentIterator.class.getName());

    private final CSVParserConfig config;
    private final Map<String, Object> baseMetadata;
    private CSVIterable<Array> csvIterable;
    private Iterator<Array> rowIterator;
    private List<String> headers;
    /**
     * Column selection sets. An empty content set means every column not claimed as metadata goes
     * into the text.
     */
    private final Set<String> contentColumnSet;
    private final Set<String> metadataColumnSet;
    private final String fileSource;

    // Iterator state
    private int currentRowIndex;
    private CFDocument nextDocument;
    /**
     * True when nextDocument holds the result of the latest advance; a null nextDocument then
     * means the rows are exhausted.
     */
    private boolean nextChecked;
    private long loadedCount;
    private long failedCount;
    private long skippedCount;
    private long estimatedTotal;
    private boolean closed;

    /**
     * Creates a CSV iterator using CSVIterable for lazy streaming.
     *
     * @param inputStream CSV content input stream
     * @param metadata    Base metadata from source
     * @param config      CSV parsing configuration
     */
    public CSVDocumentIterator(InputStream inputStream, Map<String, Object> metadata, CSVParserConfig config) {
        this.config = config != null ? config : CSVParserConfig.defaultConfig();
        this.baseMetadata = metadata != null ? metadata : Collections.emptyMap();
        this.loadedCount = 0;
        this.failedCount = 0;
        this.skippedCount = 0;
        this.currentRowIndex = 0;
        this.closed = false;
        this.nextChecked = false;
        // Lookups in these sets are case-sensitive, unlike the source column, which is matched
        // with equalsIgnoreCase.
        this.contentColumnSet = new HashSet<>(this.config.getContentColumns());
        this.metadataColumnSet = new HashSet<>(this.config.getMetadataColumns());
        this.fileSource = resolveFileSource(baseMetadata);

        // Runs last because it reads config and baseMetadata; on failure the constructor throws a
        // RuntimeException after closing whatever was opened.
        initialize(inputStream);
    }

    private void initialize(InputStream inputStream) {
        try {
            Map<String, Object> csvConfig = new HashMap<>();
            csvConfig.put("delimiter", config.getDelimiter());
            csvConfig.put("encoding", config.getEncoding());

            //CSVIterable lazy streaming iterable
            csvIterable = (CSVIterable<Array>) ServiceFactory.getExcelService().readCSV(inputStream, "csvrecorditerable", csvConfig, null);
            rowIterator = csvIterable.iterator();

            // Must follow iterator creation directly, because resolving headers can consume the
            // first row, so that advance starts at the first data row.
            headers = resolveHeaders();

            // CSVIterable streams lazily - total not known upfront
            estimatedTotal = -1;

            LOGGER.fine(() -> String.format("CSVDocumentIterator initialized with CSVIterable (lazy streaming), %d columns", headers.size()));

        } catch (Exception e) {
            // Closes a partly opened iterable so the stream is released when the constructor
            // fails.
            cleanup();
            throw new RuntimeException(RAGException.getMessage("CSV_ITERATOR_INIT_FAILED", e.getMessage()), e);
        }
    }

    @Override
    public boolean hasNext() {
        if (closed) return false;
        if (!nextChecked) {
            nextDocument = advance();
            nextChecked = true;
        }
        return nextDocument != null;
    }

    @Override
    public CFDocument next() {
        // Calling hasNext here runs advance even when the caller never called hasNext itself.
        if (!hasNext()) {
            throw new NoSuchElementException(RAGException.getMessage("NO_MORE_CSV_ROWS"));
        }
        CFDocument doc = nextDocument;
        nextDocument = null;
        nextChecked = false;
        // Counted on hand-out, not on prefetch, so a cached but untaken document is not yet
        // included in any count.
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
        // A row is either loaded, failed or skipped, so this sum is the number of data rows
        // consumed so far, excluding a prefetched row not yet returned by next.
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
        return loadedCount;
    }

    @Override
    public void close() throws Exception {
        // Guards against a second close, which would otherwise log the summary again.
        if (closed) return;
        closed = true;
        cleanup();
        LOGGER.fine(() -> String.format("CSVDocumentIterator closed. Loaded: %d, Failed: %d, Skipped: %d", loadedCount, failedCount, skippedCount));
    }

    private CFDocument advance() {
        while (rowIterator != null && rowIterator.hasNext()) {
            Array row = rowIterator.next();
            // Increments for every data row, including skipped and failed ones, so the "row"
            // metadata keeps each row's position. For example, with the header row consumed, the
            // first data row is row 0.
            int rowIndex = currentRowIndex++;

            try {
                CFDocument doc = createDocumentFromRow(row, rowIndex);
                if (doc == null) {
                    skippedCount++;
                    continue;
                }
                return doc;
            } catch (Exception e) {
                failedCount++;
                LOGGER.log(Level.WARNING, "Failed to create document from CSV row " + rowIndex + ": " + e.getMessage());
            }
        }
        // Null tells hasNext that no rows remain.
        return null;
    }

    /**
     * Creates a CFDocument from a positional row; returns null for empty rows or rows without content.
     */
    private CFDocument createDocumentFromRow(Array row, int rowIndex) {
        if (row == null || row.size() == 0) {
            return null;
        }

        StringBuilder content = new StringBuilder();
        Map<String, Object> docMetadata = new HashMap<>(baseMetadata);
        docMetadata.put("row", rowIndex);

        String source = fileSource;
        String sourceColumn = config.getSourceColumn();


        for (int j = 0; j < row.size(); j++) {
            // Cells beyond the header list get an empty name. With no headers at all, every cell
            // is unnamed, so it can only become bare content text, never a named metadata entry.
            String columnName = (j < headers.size()) ? headers.get(j) : "";
            Object cellValue = row.get(j);
            String cellStr = cellValue != null ? String.valueOf(cellValue) : "";

            // Check if this column should be used as source
            if (sourceColumn != null && !sourceColumn.isEmpty() && columnName.equalsIgnoreCase(sourceColumn)) {
                source = cellStr;
            }

            // Metadata takes priority, so a column listed in both sets goes only into metadata.
            if (!metadataColumnSet.isEmpty() && metadataColumnSet.contains(columnName)) {
                docMetadata.put(columnName, cellStr);
            } else if (contentColumnSet.isEmpty() || contentColumnSet.contains(columnName)) {
                // For example, headers [name, age] and row [Ann, 30] give "name: Ann\nage: 30"
                // after trimming.
                if (!columnName.isEmpty()) {
                    content.append(columnName).append(": ").append(cellStr).append("\n");
                } else {
                    content.append(cellStr).append("\n");
                }
            }

        }
        docMetadata.put("source", source);

        String text = content.toString().trim();
        // A row of blank cells without headers trims to empty and is skipped. With headers it
        // still yields text such as "name:", so it is kept.
        if (text.isEmpty()) {
            return null;
        }

        return new CFDocument(text, docMetadata);

    }

    /**
     * Resolves header names from configured field names or from the header row.
     */
    private List<String> resolveHeaders() {
        // If custom field names are provided, use them ignoring first row values
        List<String> customFieldNames = config.getFieldNames();
        // Configured field names take precedence over any header row.
        if (!customFieldNames.isEmpty()) {
            // Skip first row if includeHeader is true since fieldnames param is to be used to name columns
            if (config.isIncludeHeader() && rowIterator.hasNext()) {
                rowIterator.next();
            }
            return new ArrayList<>(customFieldNames);
        }

        if (config.isIncludeHeader() && rowIterator.hasNext()) {
            Array headerRow = rowIterator.next();
            int size = headerRow.size();
            List<String> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                Object val = headerRow.get(i);
                result.add(val != null ? String.valueOf(val) : "");
            }
            return result;
        }

        // No headers: every cell is treated as unnamed.
        return new ArrayList<>();
    }

    /**
     * Resolves the fileSource from the "path" metadata entry, defaulting to "csv".
     */
    private String resolveFileSource(Map<String, Object> metadata) {
        Object absolutePath = metadata.get("path");
        if (absolutePath != null) {
            return String.valueOf(absolutePath);
        }
        return "csv";
    }

    private void cleanup() {
        if (csvIterable != null) {
            try {
                csvIterable.close();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Error closing CSVIterable", e);
            }
            // Nulling these fields makes advance's loop stop immediately and makes a later cleanup
            // call do nothing.
            csvIterable = null;
            rowIterator = null;
        }
    }
}
