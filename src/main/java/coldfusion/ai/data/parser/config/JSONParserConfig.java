package coldfusion.ai.data.parser.config;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.List;

/**
 * Configuration for JSON document parsing.
 *
 * <p>All settings have defaults, so users can create with just:
 * {@code JSONParserConfig.defaultConfig()}
 *
 * <p><strong>Output Formats:</strong>
 *
 * <ul>
 *   <li><strong>structured:</strong> Hierarchical format (default)
 *   <li><strong>flat:</strong> key.path=value format
 *   <li><strong>raw:</strong> Preserve original formatting
 * </ul>
 *
 * <p><strong>Multi-Document Mode:</strong> Active when {@code jsonLines=true} or a
 * {@code jsonPath} is set.
 *
 * <p><strong>Parameters:</strong>
 *
 * <ul>
 *   <li><strong>formatAs:</strong> Output format - "structured", "flat", or "raw" (default:
 *       "structured")
 *   <li><strong>includeTypes:</strong> Include type annotations in output (default: false)
 *   <li><strong>maxDepth:</strong> Maximum nesting depth to process (default: -1 = unlimited)
 *   <li><strong>charset:</strong> Expected character encoding (default: "UTF-8")
 *   <li><strong>jsonLines:</strong> Enable JSON Lines processing (default: false)
 *   <li><strong>jsonPath:</strong> JSONPath expression for content extraction (e.g., ".messages[].content"
 *       or "$.messages[*].content"); must start with '.' or '$'. (default: null)
 *   <li><strong>contentKey:</strong> Simple key name to extract as content (e.g., "content").
 *       (default: null)
 *   <li><strong>metadataKeys:</strong> List of keys to include as document metadata.
 *       (default: empty list)
 * </ul>
 *
 * <p><strong>Examples:</strong>
 *
 * <pre>
 * // Default: hierarchical JSON output
 * JSONParserConfig.defaultConfig()
 *
 * // Flat key-value format with types
 * JSONParserConfig.builder()
 *     .formatAs("flat")
 *     .includeTypes(true)
 *     .build()
 *
 * // Preserve original formatting
 * JSONParserConfig.builder()
 *     .formatAs("raw")
 *     .build()
 *
 * // Limit depth for large hierarchical data
 * JSONParserConfig.builder()
 *     .maxDepth(5)
 *     .formatAs("structured")
 *     .build()
 *
 * // JSONL processing with contentKey
 * JSONParserConfig.builder()
 *     .jsonLines(true)
 *     .contentKey("content")
 *     .metadataKeys(List.of("role", "timestamp"))
 *     .build()
 *
 * // JSONL with JSONPath extraction
 * JSONParserConfig.builder()
 *     .jsonLines(true)
 *     .jsonPath("$.messages[*].content")
 *     .metadataKeys(List.of("id", "role"))
 *     .build()
 * </pre>
 */
public final class JSONParserConfig implements ParserConfig {

    // Default values
    private static final String DEFAULT_FORMAT_AS = "structured";
    private static final boolean DEFAULT_INCLUDE_TYPES = false;
    private static final int DEFAULT_MAX_DEPTH = -1;
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final boolean DEFAULT_JSON_LINES = false;

    private final String formatAs;
    private final boolean includeTypes;
    private final int maxDepth;
    private final String charset;
    private final String jsonPath;
    private final String contentKey;
    private final boolean jsonLines;
    private final List<String> metadataKeys;

    private JSONParserConfig(Builder builder) {
        this.formatAs = builder.formatAs;
        this.includeTypes = builder.includeTypes;
        this.maxDepth = builder.maxDepth;
        this.charset = builder.charset;
        this.jsonPath = builder.jsonPath;
        this.contentKey = builder.contentKey;
        this.jsonLines = builder.jsonLines;
        this.metadataKeys = builder.metadataKeys != null
                ? Collections.unmodifiableList(builder.metadataKeys)
                : Collections.emptyList();
    }

    // Getters

    public String getFormatAs() {
        return formatAs;
    }

    public boolean isIncludeTypes() {
        return includeTypes;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public String getCharset() {
        return charset;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    public String getContentKey() {
        return contentKey;
    }

    public boolean isJsonLines() {
        return jsonLines;
    }

    public List<String> getMetadataKeys() {
        return metadataKeys;
    }

    /**
     * Returns true if this configuration enables multi-document mode.
     * Multi-document mode is active when jsonLines=true or a jsonPath is set.
     *
     * @return true if multi-document mode is enabled
     */
    public boolean isMultiDocumentMode() {
        return jsonLines || hasJsonPath();
    }

    /**
     * Returns true if jsonPath is configured.
     *
     * @return true if jsonPath is set
     */
    public boolean hasJsonPath() {
        return jsonPath != null && !jsonPath.trim().isEmpty();
    }

    /**
     * Converts this config to a ColdFusion Struct. JSON key names are used as
     * Map keys.
     */
    @Override
    public Struct toStruct() {
        Struct struct = new Struct();
        struct.put("formatAs", formatAs);
        struct.put("includeTypes", includeTypes);
        struct.put("maxDepth", maxDepth);
        struct.put("charset", charset);
        if (jsonPath != null) {
            struct.put("jsonPath", jsonPath);
        }
        if (contentKey != null) {
            struct.put("contentKey", contentKey);
        }
        struct.put("jsonLines", jsonLines);
        if (!metadataKeys.isEmpty()) {
            Array keysArray = new Array();
            for (String key : metadataKeys) {
                keysArray.add(key);
            }
            struct.put("metadataKeys", keysArray);
        }
        return struct;
    }

    @Override
    public void validate() {
        if (formatAs == null || formatAs.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("FORMAT_AS_NULL"));
        }
        if (!formatAs.equals("structured")
                && !formatAs.equals("flat")
                && !formatAs.equals("raw")) {
            throw new IllegalArgumentException(
                    RAGException.getMessage("JSON_FORMAT_AS_INVALID", formatAs));
        }
        if (charset == null || charset.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("CHARSET_NULL"));
        }

        // Validate jsonPath format if provided
        if (jsonPath != null && !jsonPath.trim().isEmpty()) {
            String trimmed = jsonPath.trim();
            if (!trimmed.startsWith(".") && !trimmed.startsWith("$")) {
                throw new IllegalArgumentException(
                        "jsonPath must start with '.' or '$' (e.g., '$.messages[*].content' or '.messages[].content'), got: "
                                + jsonPath);
            }
        }
    }

    /** Creates a new Builder for JSONParserConfig. */
    public static Builder builder() {
        return new Builder();
    }

    /** Creates a JSONParserConfig with default settings. */
    public static JSONParserConfig defaultConfig() {
        return builder().build();
    }

    /**
     * Creates a JSONParserConfig from a ColdFusion Struct. Uses the consumer's validateAndFill
     * for type coercion.
     */
    public static JSONParserConfig fromStruct(Struct config) {
        return JSONParserConfigConsumer.INSTANCE.validateAndFill(config);
    }

    /** Builder for JSONParserConfig. */
    public static final class Builder {
        private String formatAs = DEFAULT_FORMAT_AS;
        private boolean includeTypes = DEFAULT_INCLUDE_TYPES;
        private int maxDepth = DEFAULT_MAX_DEPTH;
        private String charset = DEFAULT_CHARSET;
        private String jsonPath = null;
        private String contentKey = null;
        private boolean jsonLines = DEFAULT_JSON_LINES;
        private List<String> metadataKeys = null;

        private Builder() {}

        public Builder formatAs(String formatAs) {
            this.formatAs = formatAs;
            return this;
        }

        public Builder includeTypes(boolean includeTypes) {
            this.includeTypes = includeTypes;
            return this;
        }

        public Builder maxDepth(int maxDepth) {
            this.maxDepth = maxDepth;
            return this;
        }

        public Builder charset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * Sets the JSONPath expression for content extraction.
         * Example: ".messages[].content" or "$.messages[*].content"
         *
         * @param jsonPath JSONPath expression (must start with '.' or '$')
         * @return Builder for chaining
         */
        public Builder jsonPath(String jsonPath) {
            this.jsonPath = jsonPath;
            return this;
        }

        /**
         * Sets a simple content key for extracting content directly from JSON lines.
         * Example: "content" extracts obj.get("content")
         *
         * @param contentKey Simple key name to extract as content
         * @return Builder for chaining
         */
        public Builder contentKey(String contentKey) {
            this.contentKey = contentKey;
            return this;
        }

        /**
         * Sets whether to process as JSON Lines (JSONL) file.
         * Enables multi-document mode.
         *
         * @param jsonLines true to process each line as separate JSON object
         * @return Builder for chaining
         */
        public Builder jsonLines(boolean jsonLines) {
            this.jsonLines = jsonLines;
            return this;
        }

        /**
         * Sets which keys to include as document metadata.
         *
         * @param metadataKeys List of JSON keys to include as metadata
         * @return Builder for chaining
         */
        public Builder metadataKeys(List<String> metadataKeys) {
            this.metadataKeys = metadataKeys;
            return this;
        }

        /**
         * @return Validated JSONParserConfig
         * @throws IllegalArgumentException if validation fails
         */
        public JSONParserConfig build() {
            JSONParserConfig config = new JSONParserConfig(this);
            config.validate();
            return config;
        }
    }
}
