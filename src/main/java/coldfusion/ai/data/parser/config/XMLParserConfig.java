package coldfusion.ai.data.parser.config;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Struct;

/**
 * Immutable configuration for XML document parsing.
 *
 * <p>This class encapsulates all configuration options for parsing XML files.
 * Use the fluent builder API for construction.</p>
 *
 * <p>Features:</p>
 * <ul>
 *   <li><b>Output Format:</b> "structured" or "flat"</li>
 *   <li><b>Attribute Control:</b> Include or exclude XML element attributes</li>
 *   <li><b>Character Encoding:</b> Configurable output encoding (default: UTF-8)</li>
 * </ul>
 *
 * <p><b>Usage Example:</b></p>
 * <pre>{@code
 * // Using default configuration
 * XMLParserConfig config = XMLParserConfig.defaultConfig();
 *
 * // Custom configuration using builder
 * XMLParserConfig config = XMLParserConfig.builder()
 *     .formatAs("structured")
 *     .includeAttributes(true)
 *     .charset("UTF-8")
 *     .build();
 * }</pre>
 */
public final class XMLParserConfig implements ParserConfig {
    private static final String CONFIG_FORMAT_AS = "formatAs";
    private static final String CONFIG_INCLUDE_ATTRIBUTES = "includeAttributes";
    private static final String CONFIG_MAX_DEPTH = "maxDepth";
    private static final String CONFIG_CHARSET = "charset";
    private static final String DEFAULT_FORMAT_AS = "structured";
    private static final boolean DEFAULT_INCLUDE_ATTRIBUTES = true;
    private static final int DEFAULT_MAX_DEPTH = -1;
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final long DEFAULT_MAX_CONTENT_SIZE = 50L * 1024 * 1024; // 50 MB

    private final String formatAs;
    private final boolean includeAttributes;
    private final int maxDepth;
    private final String charset;
    private final long maxContentSize;

    private XMLParserConfig(Builder builder) {
        this.formatAs = builder.formatAs;
        this.includeAttributes = builder.includeAttributes;
        this.maxDepth = builder.maxDepth;
        this.charset = builder.charset;
        this.maxContentSize = builder.maxContentSize;
    }

    public String getFormatAs() {
        return formatAs;
    }

    public boolean isIncludeAttributes() {
        return includeAttributes;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public String getCharset() {
        return charset;
    }

    public long getMaxContentSize() {
        return maxContentSize;
    }

    @Override
    public Struct toStruct() {
        Struct struct = new Struct();
        struct.put(CONFIG_FORMAT_AS, formatAs);
        struct.put(CONFIG_INCLUDE_ATTRIBUTES, includeAttributes);
        struct.put(CONFIG_MAX_DEPTH, maxDepth);
        struct.put(CONFIG_CHARSET, charset);
        struct.put("maxContentSize", maxContentSize);
        return struct;
    }

    @Override
    public void validate() {
        if (formatAs == null || formatAs.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("FORMAT_AS_NULL"));
        }
        if (!formatAs.equals("structured") && !formatAs.equals("flat")) {
            throw new IllegalArgumentException(RAGException.getMessage("XML_FORMAT_AS_INVALID", formatAs));
        }

        if (charset == null || charset.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("CHARSET_NULL"));
        }
    }

    /**
     * Creates a new builder for constructing configuration.
     *
     * @return New builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a default configuration:
     * <ul>
     *   <li>Format: structured</li>
     *   <li>Include attributes: true</li>
     *   <li>Max depth: unlimited</li>
     *   <li>Character encoding: UTF-8</li>
     * </ul>
     *
     * @return Default configuration
     */
    public static XMLParserConfig defaultConfig() {
        return new Builder().build();
    }

    public static XMLParserConfig fromStruct(Struct config) {
        return XMLParserConfigConsumer.INSTANCE.validateAndFill(config);
    }

    /**
     * Builder for XMLParserConfig with fluent API.
     */
    public static final class Builder {
        private String formatAs = DEFAULT_FORMAT_AS;
        private boolean includeAttributes = DEFAULT_INCLUDE_ATTRIBUTES;
        private int maxDepth = DEFAULT_MAX_DEPTH;
        private String charset = DEFAULT_CHARSET;
        private long maxContentSize = DEFAULT_MAX_CONTENT_SIZE;

        private Builder() {
            // Use static factory methods to create builders
        }

        /**
         * Output format: "structured" or "flat".
         */
        public Builder formatAs(String formatAs) {
            this.formatAs = formatAs;
            return this;
        }

        /**
         * Whether to include XML element attributes.
         */
        public Builder includeAttributes(boolean includeAttributes) {
            this.includeAttributes = includeAttributes;
            return this;
        }

        /**
         * Maximum processing depth for nested XML elements (-1 for unlimited).
         */
        public Builder maxDepth(int maxDepth) {
            this.maxDepth = maxDepth;
            return this;
        }

        /**
         * Character encoding for output.
         */
        public Builder charset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * Maximum content size; must be positive.
         */
        public Builder maxContentSize(long maxContentSize) {
            if (maxContentSize <= 0) {
                throw new IllegalArgumentException("maxContentSize must be positive");
            }
            this.maxContentSize = maxContentSize;
            return this;
        }

        /**
         * Builds the configuration with validation.
         *
         * @return Immutable XMLParserConfig instance
         * @throws IllegalArgumentException if parameters are invalid
         */
        public XMLParserConfig build() {
            XMLParserConfig config = new XMLParserConfig(this);
            config.validate();
            return config;
        }
    }
}
