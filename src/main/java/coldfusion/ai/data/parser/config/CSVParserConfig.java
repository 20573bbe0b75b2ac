package coldfusion.ai.data.parser.config;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.List;

/**
 * Configuration for CSV document parsing.
 *
 * <p>All settings have defaults, so users can create with just:
 * {@code CSVParserConfig.defaultConfig()}
 *
 * <p><strong>Parameters:</strong>
 * <ul>
 *   <li><strong>delimiter:</strong> Field delimiter (default: ',')</li>
 *   <li><strong>includeHeader:</strong> Whether first row is header (default: true)</li>
 *   <li><strong>encoding:</strong> Character encoding (default: 'UTF-8')</li>
 *   <li><strong>quoteChar:</strong> Quote character (default: '"')</li>
 *   <li><strong>rowPerDocument:</strong> Create separate document per row (default: false)</li>
 *   <li><strong>sourceColumn:</strong> Column name to use as source identifier</li>
 *   <li><strong>fieldNames:</strong> Explicit field names if no header row (for headless CSV files)</li>
 *   <li><strong>contentColumns:</strong> Columns to include in row content</li>
 *   <li><strong>metadataColumns:</strong> Columns to keep as metadata only</li>
 * </ul>
 *
 * <p>{@code sourceColumn}, {@code contentColumns} and {@code metadataColumns} require either
 * {@code includeHeader=true} or explicit {@code fieldNames}.
 *
 * <p><strong>Examples:</strong>
 * <pre>
 * // Standard CSV (comma-separated, with header)
 * CSVParserConfig.defaultConfig()
 *
 * // Tab-separated values (TSV)
 * CSVParserConfig.builder()
 *     .delimiter("\t")
 *     .build()
 *
 * // Semicolon delimiter with a different encoding
 * CSVParserConfig.builder()
 *     .delimiter(";")
 *     .encoding("ISO-8859-1")
 *     .build()
 *
 * // One document per row
 * CSVParserConfig.builder()
 *     .rowPerDocument(true)
 *     .sourceColumn("s_no")              // Use s_no column as source identifier
 *     .contentColumns(List.of("title", "description"))
 *     .metadataColumns(List.of("category", "tags"))
 *     .build()
 *
 * // Headless CSV file (no header row)
 * CSVParserConfig.builder()
 *     .includeHeader(false)
 *     .fieldNames(List.of("id", "name", "value"))
 *     .rowPerDocument(true)
 *     .build()
 * </pre>
 */
public final class CSVParserConfig implements ParserConfig {

    // === Keys for Struct conversion ===
    public static final String CONFIG_DELIMITER = "delimiter";
    public static final String CONFIG_INCLUDE_HEADER = "includeHeader";
    public static final String CONFIG_ENCODING = "encoding";
    public static final String CONFIG_QUOTE_CHAR = "quoteChar";
    public static final String CONFIG_ROW_PER_DOCUMENT = "rowPerDocument";
    public static final String CONFIG_SOURCE_COLUMN = "sourceColumn";
    public static final String CONFIG_FIELD_NAMES = "fieldNames";
    public static final String CONFIG_CONTENT_COLUMNS = "contentColumns";
    public static final String CONFIG_METADATA_COLUMNS = "metadataColumns";

    // Default values
    public static final String DEFAULT_DELIMITER = ",";
    public static final boolean DEFAULT_INCLUDE_HEADER = true;
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String DEFAULT_QUOTE_CHAR = "\"";
    public static final boolean DEFAULT_ROW_PER_DOCUMENT = false;

    private final String delimiter;
    private final boolean includeHeader;
    private final String encoding;
    private final String quoteChar;
    private final boolean rowPerDocument;
    private final String sourceColumn;
    private final List<String> fieldNames;
    private final List<String> contentColumns;
    private final List<String> metadataColumns;

    private CSVParserConfig(Builder builder) {
        this.delimiter = builder.delimiter;
        this.includeHeader = builder.includeHeader;
        this.encoding = builder.encoding;
        this.quoteChar = builder.quoteChar;
        this.rowPerDocument = builder.rowPerDocument;
        this.sourceColumn = builder.sourceColumn;
        this.fieldNames = builder.fieldNames != null ?
                Collections.unmodifiableList(builder.fieldNames) : Collections.emptyList();
        this.contentColumns = builder.contentColumns != null ?
                Collections.unmodifiableList(builder.contentColumns) : Collections.emptyList();
        this.metadataColumns = builder.metadataColumns != null ?
                Collections.unmodifiableList(builder.metadataColumns) : Collections.emptyList();
    }

    // Getters

    public String getDelimiter() {
        return delimiter;
    }

    public boolean isIncludeHeader() {
        return includeHeader;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getQuoteChar() {
        return quoteChar;
    }

    public boolean isRowPerDocument() {
        return rowPerDocument;
    }

    public String getSourceColumn() {
        return sourceColumn;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public List<String> getContentColumns() {
        return contentColumns;
    }

    public List<String> getMetadataColumns() {
        return metadataColumns;
    }

    /**
     * Returns true if this configuration enables multi-document mode.
     *
     * @return true if rowPerDocument is enabled
     */
    public boolean isMultiDocumentMode() {
        return rowPerDocument;
    }

    @Override
    public Struct toStruct() {
        Struct struct = new Struct();
        struct.put(CONFIG_DELIMITER, delimiter);
        struct.put(CONFIG_INCLUDE_HEADER, includeHeader);
        struct.put(CONFIG_ENCODING, encoding);
        struct.put(CONFIG_QUOTE_CHAR, quoteChar);
        struct.put(CONFIG_ROW_PER_DOCUMENT, rowPerDocument);
        if (sourceColumn != null) {
            struct.put(CONFIG_SOURCE_COLUMN, sourceColumn);
        }
        if (!fieldNames.isEmpty()) {
            Array namesArray = new Array();
            for (String name : fieldNames) {
                namesArray.add(name);
            }
            struct.put(CONFIG_FIELD_NAMES, namesArray);
        }
        if (!contentColumns.isEmpty()) {
            Array colsArray = new Array();
            for (String col : contentColumns) {
                colsArray.add(col);
            }
            struct.put(CONFIG_CONTENT_COLUMNS, colsArray);
        }
        if (!metadataColumns.isEmpty()) {
            Array metaArray = new Array();
            for (String col : metadataColumns) {
                metaArray.add(col);
            }
            struct.put(CONFIG_METADATA_COLUMNS, metaArray);
        }
        return struct;
    }

    @Override
    public void validate() {
        if (delimiter == null || delimiter.isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("CSV_DELIMITER_NULL"));
        }
        if (encoding == null || encoding.isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("CSV_ENCODING_NULL"));
        }
        if (quoteChar == null || quoteChar.isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("CSV_QUOTE_CHAR_NULL"));
        }
        if (sourceColumn != null && !sourceColumn.isEmpty() && !includeHeader && fieldNames.isEmpty()) {
            throw new IllegalArgumentException("sourceColumn requires includeHeader=true or fieldNames to be set");
        }
        // Validate column selection requires header
        if (!contentColumns.isEmpty() || !metadataColumns.isEmpty()) {
            if (!includeHeader && fieldNames.isEmpty()) {
                throw new IllegalArgumentException("contentColumns/metadataColumns require includeHeader=true or fieldNames to be set");
            }
        }
    }

    @Override
    public String getDescription() {
        StringBuilder desc = new StringBuilder();
        desc.append(String.format("CSVParserConfig(delimiter='%s', includeHeader=%s, encoding=%s",
                delimiter, includeHeader, encoding));
        if (rowPerDocument) {
            desc.append(", rowPerDocument=true");
        }
        if (sourceColumn != null) {
            desc.append(", sourceColumn='").append(sourceColumn).append("'");
        }
        if (!fieldNames.isEmpty()) {
            desc.append(", fieldNames=").append(fieldNames);
        }
        desc.append(")");
        return desc.toString();
    }

    /**
     * Creates a CSVParserConfig with default settings.
     * Standard comma-separated format with header row.
     *
     * @return Default CSVParserConfig
     */
    public static CSVParserConfig defaultConfig() {
        return builder().build();
    }

    /**
     * Creates a new Builder for CSVParserConfig.
     *
     * @return New Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a CSVParserConfig from a ColdFusion Struct.
     * Uses the consumer's validateAndFill for type coercion.
     *
     * @param config Struct containing configuration values
     * @return CSVParserConfig built from config values
     */
    public static CSVParserConfig fromStruct(Struct config) {
        return CSVParserConfigConsumer.INSTANCE.validateAndFill(config);
    }

    /**
     * Builder for CSVParserConfig.
     * All fields have defaults - only override what you need.
     */
    public static final class Builder {
        private String delimiter = DEFAULT_DELIMITER;
        private boolean includeHeader = DEFAULT_INCLUDE_HEADER;
        private String encoding = DEFAULT_ENCODING;
        private String quoteChar = DEFAULT_QUOTE_CHAR;
        private boolean rowPerDocument = DEFAULT_ROW_PER_DOCUMENT;
        private String sourceColumn = null;
        private List<String> fieldNames = null;
        private List<String> contentColumns = null;
        private List<String> metadataColumns = null;

        private Builder() {
        }

        /**
         * Sets the field delimiter.
         * Common values: "," (comma), "\t" (tab), "|" (pipe), ";" (semicolon)
         *
         * @param delimiter Field delimiter
         * @return Builder for chaining
         */
        public Builder delimiter(String delimiter) {
            this.delimiter = delimiter;
            return this;
        }

        /**
         * Sets whether the first row is a header row.
         *
         * @param includeHeader true if first row contains field names
         * @return Builder for chaining
         */
        public Builder includeHeader(boolean includeHeader) {
            this.includeHeader = includeHeader;
            return this;
        }

        /**
         * Sets the character encoding.
         * Common values: "UTF-8", "UTF-16", "ISO-8859-1", "US-ASCII"
         *
         * @param encoding Character encoding
         * @return Builder for chaining
         */
        public Builder encoding(String encoding) {
            this.encoding = encoding;
            return this;
        }

        /**
         * Sets the quote character.
         * Default is double-quote (").
         *
         * @param quoteChar Quote character
         * @return Builder for chaining
         */
        public Builder quoteChar(String quoteChar) {
            this.quoteChar = quoteChar;
            return this;
        }

        /**
         * Sets whether to create a separate document per row.
         *
         * @param rowPerDocument true to create one document per row
         * @return Builder for chaining
         */
        public Builder rowPerDocument(boolean rowPerDocument) {
            this.rowPerDocument = rowPerDocument;
            return this;
        }

        /**
         * Sets the column name to use as the source identifier for each row document.
         * Requires includeHeader=true or fieldNames to be set.
         *
         * @param sourceColumn Column name for source identifier
         * @return Builder for chaining
         */
        public Builder sourceColumn(String sourceColumn) {
            this.sourceColumn = sourceColumn;
            return this;
        }

        /**
         * Sets explicit field names for headless CSV files.
         *
         * @param fieldNames List of field names
         * @return Builder for chaining
         */
        public Builder fieldNames(List<String> fieldNames) {
            this.fieldNames = fieldNames;
            return this;
        }

        /**
         * Sets which columns to include in the row content.
         * Requires includeHeader=true or fieldNames to be set.
         *
         * @param contentColumns List of column names to include in content
         * @return Builder for chaining
         */
        public Builder contentColumns(List<String> contentColumns) {
            this.contentColumns = contentColumns;
            return this;
        }

        /**
         * Sets which columns to keep as metadata only.
         * Requires includeHeader=true or fieldNames to be set.
         *
         * @param metadataColumns List of column names to keep as metadata
         * @return Builder for chaining
         */
        public Builder metadataColumns(List<String> metadataColumns) {
            this.metadataColumns = metadataColumns;
            return this;
        }

        /**
         * Builds the CSVParserConfig with validation.
         *
         * @return Validated CSVParserConfig
         * @throws IllegalArgumentException if validation fails
         */
        public CSVParserConfig build() {
            CSVParserConfig config = new CSVParserConfig(this);
            config.validate();
            return config;
        }
    }
}
