package coldfusion.ai.data.parser.config;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Struct;

/**
 * Configuration for RSS/Atom feed parsing.
 *
 * <p>All settings have defaults, so users can create with just:
 * {@code FeedParserConfig.defaultConfig()}
 *
 * <p><strong>Parameters:</strong>
 *
 * <ul>
 *   <li><strong>includeMetadata:</strong> Whether to include feed metadata (default: true)
 *   <li><strong>maxEntries:</strong> Maximum entries to parse (default: -1 = all)
 *   <li><strong>formatAs:</strong> Output format - "article" (full), "summary" (title+description)
 *       (default: "article")
 *   <li><strong>charset:</strong> Expected character encoding (default: "UTF-8")
 * </ul>
 *
 * <p><strong>Examples:</strong>
 *
 * <pre>
 * // Default: all metadata, all entries, full article text
 * FeedParserConfig.defaultConfig()
 *
 * // Limit to 10 entries
 * FeedParserConfig.builder()
 *     .maxEntries(10)
 *     .build()
 *
 * // Summary only (title + description)
 * FeedParserConfig.builder()
 *     .formatAs("summary")
 *     .maxEntries(20)
 *     .build()
 *
 * // Full articles without metadata
 * FeedParserConfig.builder()
 *     .formatAs("article")
 *     .includeMetadata(false)
 *     .build()
 * </pre>
 */
public final class FeedParserConfig implements ParserConfig {

    // === Keys for Struct conversion ===
    private static final String CONFIG_INCLUDE_METADATA = "includeMetadata";
    private static final String CONFIG_MAX_ENTRIES = "maxEntries";
    private static final String CONFIG_FORMAT_AS = "formatAs";
    private static final String CONFIG_CHARSET = "charset";

    // Default values
    private static final boolean DEFAULT_INCLUDE_METADATA = true;
    private static final int DEFAULT_MAX_ENTRIES = -1;
    private static final String DEFAULT_FORMAT_AS = "article";
    private static final String DEFAULT_CHARSET = "UTF-8";

    private final boolean includeMetadata;
    private final int maxEntries;
    private final String formatAs;
    private final String charset;

    private FeedParserConfig(Builder builder) {
        this.includeMetadata = builder.includeMetadata;
        this.maxEntries = builder.maxEntries;
        this.formatAs = builder.formatAs;
        this.charset = builder.charset;
    }

    // Getters

    public boolean isIncludeMetadata() {
        return includeMetadata;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public String getFormatAs() {
        return formatAs;
    }

    public String getCharset() {
        return charset;
    }

    @Override
    public Struct toStruct() {
        Struct struct = new Struct();
        struct.put(CONFIG_INCLUDE_METADATA, includeMetadata);
        struct.put(CONFIG_MAX_ENTRIES, maxEntries);
        struct.put(CONFIG_FORMAT_AS, formatAs);
        struct.put(CONFIG_CHARSET, charset);
        return struct;
    }

    @Override
    public void validate() {
        if (formatAs == null || formatAs.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("FORMAT_AS_NULL"));
        }
        if (!formatAs.equals("article") && !formatAs.equals("summary")) {
            throw new IllegalArgumentException(RAGException.getMessage("FEED_FORMAT_AS_INVALID", formatAs));
        }
        if (charset == null || charset.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("CHARSET_NULL"));
        }
    }

    /** Creates a new Builder for FeedParserConfig. */
    public static Builder builder() {
        return new Builder();
    }

    public static FeedParserConfig defaultConfig() {
        return builder().build();
    }

    /** Creates a FeedParserConfig from a ColdFusion Struct. Uses the consumer's validateAndFill for type coercion. */
    public static FeedParserConfig fromStruct(Struct config) {
        return FeedParserConfigConsumer.INSTANCE.validateAndFill(config);
    }

    /** Builder for FeedParserConfig. */
    public static final class Builder {
        private boolean includeMetadata = DEFAULT_INCLUDE_METADATA;
        private int maxEntries = DEFAULT_MAX_ENTRIES;
        private String formatAs = DEFAULT_FORMAT_AS;
        private String charset = DEFAULT_CHARSET;

        private Builder() {}

        public Builder includeMetadata(boolean includeMetadata) {
            this.includeMetadata = includeMetadata;
            return this;
        }

        public Builder maxEntries(int maxEntries) {
            this.maxEntries = maxEntries;
            return this;
        }

        public Builder formatAs(String formatAs) {
            this.formatAs = formatAs;
            return this;
        }

        public Builder charset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * @return Validated FeedParserConfig
         * @throws IllegalArgumentException if validation fails
         */
        public FeedParserConfig build() {
            FeedParserConfig config = new FeedParserConfig(this);
            config.validate();
            return config;
        }
    }
}
