package coldfusion.ai.data.parser.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.MultiDocument;
import coldfusion.ai.data.loader.DocumentIterator;
import coldfusion.ai.data.parser.MultiDocumentParser;
import coldfusion.ai.data.parser.config.CSVParserConfig;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses CSV documents with optional multi-document mode.
 * Each row can be converted to a separate document.
 * Supports lazy loading for memory-efficient processing of large files.
 *
 * Encoding and delimiter are taken from the parser configuration and passed to the Excel service CSV reader.
 *
 * LLM Usage: CSV file parser for structured data - converts spreadsheet data to searchable text by concatenating column
 * headers and values with colon-separated format.
 */
public class CSVDocumentParser implements MultiDocumentParser
{
    private static final Logger LOGGER = Logger.getLogger(CSVDocumentParser.class.getName());
    private static final Set<String> SUPPORTED_EXTENSIONS = Set.of(".csv", ".tsv");

    private final CSVParserConfig config;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Creates parser with default configuration.
     */
    public CSVDocumentParser() {
        this(CSVParserConfig.defaultConfig());
    }

    /**
     * Creates parser with specified configuration.
     *
     * @param config Parser configuration
     */
    public CSVDocumentParser(CSVParserConfig config) {
        // A null config falls back to the defaults, so config is never null afterwards.
        this.config = config != null ? config : CSVParserConfig.defaultConfig();
    }

    /**
     * Creates parser with CF Struct configuration.
     *
     * @param config Configuration struct
     */
    public CSVDocumentParser(Struct config) {
        this(CSVParserConfig.fromStruct(config));
    }

    @Override
    public Struct parseMultiple(InputStream inputStream, Map<String, Object> metadata) {
        checkNotClosed();

        try {
            // Read CSV using Excel service (as CF arrays)
            Array csvData = readCsvData(inputStream, metadata);

            // Get headers
            List<String> headers = resolveHeaders(csvData);

            // Data rows start after header row (if header exists)
            int dataStartRow = (config.isIncludeHeader() && csvData.size() > 0) ? 1 : 0;

            // Resolve file source (metadata path, else "csv")
            String fileSource = resolveFileSource(metadata);

            // Pre-compute column selection sets for efficient lookup
            Set<String> contentColumnSet = new HashSet<>(config.getContentColumns());
            Set<String> metadataColumnSet = new HashSet<>(config.getMetadataColumns());

            // Create documents (one per row)
            List<CFDocument> documents = new ArrayList<>();
            // The first row is skipped when includeHeader is set, even if the header names came
            // from fieldNames.
            for (int i = dataStartRow; i < csvData.size(); i++) {
                Array row = (Array) csvData.get(i);
                // Row indexes count data rows from zero. With a header, file row 1 becomes row 0.
                // Empty or failed rows still use up an index, so the numbers keep matching file
                // positions.
                int rowIndex = i - dataStartRow;

                try {
                    CFDocument doc = createDocumentFromRow(row, rowIndex, headers, fileSource, contentColumnSet, metadataColumnSet, metadata);
                    if (doc != null) {
                        documents.add(doc);
                    }
                } catch (Exception e) {
                    // One bad row is logged and skipped so that the remaining rows are still
                    // returned.
                    LOGGER.log(Level.WARNING, "Failed to parse CSV row " + rowIndex + ": " + e.getMessage(), e);
                }
            }

            // Build result struct
            Struct result = new Struct();
            result.put("documents", documents);
            // This counts documents produced, not rows read. Skipped empty or failed rows are
            // excluded.
            result.put("totalRecords", documents.size());
            result.put("columnCount", headers.size());
            result.put("multiDocument", true);
            // "headers" is absent only when there are no field names and the file has no rows.
            if (!headers.isEmpty()) {
                Array headersArray = new Array();
                for (String h : headers) {
                    headersArray.add(h);
                }
                result.put("headers", headersArray);
            }

            // The supplier keeps the string formatting from running unless FINE logging is
            // enabled.
            LOGGER.fine(() -> String.format("Parsed %d documents from CSV (%d columns, sourceColumn=%s)",
                    documents.size(), headers.size(), config.getSourceColumn()));

            return result;

        } catch (Exception e) {
            // Any failure, including a read failure or a null metadata map, surfaces as
            // CSV_PARSE_FAILED with the cause chained.
            throw new RuntimeException(RAGException.getMessage("CSV_PARSE_FAILED", e.getMessage()), e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public CFDocument parse(InputStream inputStream, Map<String, Object> metadata) {
        checkNotClosed();

        if (config.isMultiDocumentMode()) {
            // Parse as multiple documents and return as MultiDocument
            Struct result = parseMultiple(inputStream, metadata);
            // The list is removed so that the remaining struct serves as the MultiDocument
            // metadata without a second copy of the documents.
            List<CFDocument> documents = (List<CFDocument>) result.remove("documents");
            return new MultiDocument(documents, result);
        } else {
            // Parse as single document (all rows combined)
            return parseSingleDocument(inputStream, metadata);
        }
    }

    /**
     * Creates a lazy document iterator for processing large CSV files.
     *
     * This is the recommended method for large files as it avoids loading
     * all documents into memory at once.
     *
     * @param inputStream Input stream containing CSV data
     * @param metadata Base metadata for all documents
     *
     * @return DocumentIterator for lazy processing
     */
    public DocumentIterator createDocumentIterator(InputStream inputStream, Map<String, Object> metadata) {
        checkNotClosed();
        // Closed state is checked only here. An iterator created before close() keeps working.
        return new CSVDocumentIterator(inputStream, metadata, config);
    }

    /**
     * Creates a document from a row using configured column selection.
     * Follows LangChain semantics:
     * - contentColumns: which columns go to pageContent (simple list)
     * - metadataColumns: which columns go to metadata map
     * - sourceColumn: which column value becomes the "source" metadata
     */
    private CFDocument createDocumentFromRow(
            Array row,
            int rowIndex,
            List<String> headers,
            String fileSource,
            Set<String> contentCols,
            Set<String> metaCols,
            Map<String, Object> baseMeta) {

        if (row == null || row.size() == 0) return null;

        StringBuilder content = new StringBuilder();
        // Each row gets its own copy of the base metadata, so per-row keys never leak into other
        // rows or into the caller's map.
        Map<String, Object> docMetadata = new HashMap<>(baseMeta);
        docMetadata.put("row", rowIndex);

        // Resolve source: file path by default, overridden by sourceColumn value
        String source = fileSource;
        String sourceColumn = config.getSourceColumn();

        for (int j = 0; j < row.size(); j++) {
            // Rows wider than the header list get generic names. With 3 headers, a fourth cell is
            // named "Column 3".
            String columnName = (j < headers.size()) ? headers.get(j) : "Column " + j;
            Object cellValue = row.get(j);
            String cellStr = (cellValue != null) ? String.valueOf(cellValue) : "";

            // Check if this is the source column
            if (sourceColumn != null && !sourceColumn.isEmpty() && columnName.equalsIgnoreCase(sourceColumn)) {
                source = cellStr;
            }

            // metadataColumns: explicit list of columns to include in metadata
            if (!metaCols.isEmpty() && metaCols.contains(columnName)) {
                docMetadata.put(columnName, cellStr);
            }
            // contentColumns: columns to include in pageContent (empty = all)
            else if (contentCols.isEmpty() || contentCols.contains(columnName)) {
                content.append(columnName).append(": ").append(cellStr).append("\n");
            }
        }

        // This is written last, so it overrides a metadata column or base key named "source". In
        // the same way, a metadata column named "row" overrides the row index.
        docMetadata.put("source", source);

        String text = content.toString().trim();
        // Each included column adds at least "name: ", so this is empty only when every column
        // went to metadata or none was selected. Such rows produce no document.
        if (text.isEmpty()) return null;

        return new CFDocument(text, docMetadata);
    }

    /**
     * Parses CSV as a single document (all rows combined).
     */
    private CFDocument parseSingleDocument(InputStream inputStream, Map<String, Object> metadata) {
        String delimiter = config.getDelimiter();
        boolean hasHeader = config.isIncludeHeader();

        try {
            // Read CSV as CF arrays
            Array csvData = readCsvData(inputStream, metadata);

            // Format as list (one cell value per line)
            StringBuilder text = new StringBuilder();
            text.append(formatAsList(csvData));

            // Add metadata
            metadata.put("rowCount", csvData.size());
            if (csvData.size() > 0) {
                Array firstRow = (Array) csvData.get(0);
                metadata.put("columnCount", firstRow.size());
            }
            metadata.put("delimiter", delimiter);
            metadata.put("textLength", text.length());

            return new CFDocument(text.toString(), metadata);

        } catch (Exception e) {
            throw new RuntimeException(RAGException.getMessage("CSV_PARSE_FAILED", e.getMessage()), e);
        }
    }

    // ========== Formatting Methods ==========

    /**
     * Formats CSV data as list: one cell value per line, rows separated by a blank line.
     */
    private String formatAsList(Array csvData) {
        StringBuilder sb = new StringBuilder();

        if (csvData.isEmpty()) {
            return "";
        }

        // All rows are included, starting with the first
        int startRow = 0;
        for (int i = startRow; i < csvData.size(); i++) {
            Array row = (Array) csvData.get(i);

            // Format row
            for (int j = 0; j < row.size(); j++) {
                sb.append(row.get(j)).append("\n");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    // ========== CSV Reading (using Excel Service) ==========

    /**
     * Reads CSV data using the Excel service readCSV method.
     *
     * Returns array of arrays (rows of cells) using the arrayOfCFArray result format.
     *
     * @param inputStream Input stream to read CSV from
     * @param metadata Base metadata for all documents
     *
     * @return CF array of arrays representing CSV data
     */
    private Array readCsvData(InputStream inputStream, Map<String, Object> metadata) {
        String delimiter = config.getDelimiter();
        String encoding = config.getEncoding();

        try {
            // Use Excel service to read CSV
            Struct csvConfig = new Struct();
            csvConfig.put("delimiter", delimiter);
            csvConfig.put("encoding", encoding);

            // Read as array (rows of CF arrays) - returns Object
            return (Array) ServiceFactory.getExcelService().readCSV(inputStream, "arrayOfCFArray", csvConfig, null);

        } catch (Exception e) {
            throw new RuntimeException(RAGException.getMessage("CSV_DATA_READ_FAILED", e.getMessage()), e);
        }
    }

    /**
     * Resolves column headers using this priority chain:
     * 1. User-provided fieldNames array
     * 2. Auto-detected from first row (if includeHeader)
     * 3. Generic "Column 0", "Column 1", etc.
     */
    private List<String> resolveHeaders(Array csvData) {
        // Priority 1: User-provided field names
        List<String> customFieldNames = config.getFieldNames();
        // Configured field names win even when includeHeader is set, and the first row is then
        // discarded as a header.
        if (!customFieldNames.isEmpty()) {
            return new ArrayList<>(customFieldNames);
        }

        // Need data to continue
        if (csvData.size() == 0) {
            return new ArrayList<>();
        }

        // Priority 2: Auto-detect from first row
        if (config.isIncludeHeader()) {
            Array headerRow = (Array) csvData.get(0);
            List<String> headers = new ArrayList<>(headerRow.size());
            for (int i = 0; i < headerRow.size(); i++) {
                Object val = headerRow.get(i);
                // A null header cell falls back to its positional name, e.g. "Column 2".
                headers.add(val != null ? String.valueOf(val) : "Column " + i);
            }
            return headers;
        }

        // Priority 3: Generic column names
        Array firstRow = (Array) csvData.get(0);
        List<String> headers = new ArrayList<>(firstRow.size());
        for (int i = 0; i < firstRow.size(); i++) {
            headers.add("Column " + i);
        }
        return headers;
    }

    /**
     * Resolves the file source for the default metadata "source".
     * Priority:
     * 1. metadata["path"] - absolute file path
     * 2. "csv" literal (fallback for InputStream-only sources)
     */
    private String resolveFileSource(Map<String, Object> metadata) {
        // Metadata must be non-null. A "path" entry becomes the default source for every row.
        Object absolutePath = metadata.get("path");
        if (absolutePath != null) {
            return String.valueOf(absolutePath);
        }
        return "csv";
    }

    // ========== Metadata & Resource Management ==========

    @Override
    public Set<String> getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    @Override
    public String getParserName() {
        return "csv";
    }

    @Override
    public Struct getConfiguration() {
        return config.toStruct();
    }

    @Override
    public Struct getMetadata() {
        Struct metadata = new Struct();
        metadata.put("name", "CSVDocumentParser");
        metadata.put("version", "2.1");
        metadata.put("description", "Parses CSV files with multi-document and lazy loading support (LangChain-compatible)");
        metadata.put("features", "Row-per-document, source column, custom field names, content/metadata column selection, custom delimiters, lazy loading");
        metadata.put("multiDocumentSupport", true);
        metadata.put("lazyLoadingSupport", true);
        metadata.put("service", "ServiceFactory.getExcelService().readCSV()");
        return metadata;
    }

    @Override
    public void close() {
        // Closing is one-way. The atomic flag makes it visible to other threads, and later calls
        // fail in checkNotClosed.
        closed.set(true);
    }

    private void checkNotClosed() {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("PARSER_CLOSED"));
        }
    }
}
