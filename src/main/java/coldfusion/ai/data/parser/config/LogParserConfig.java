package coldfusion.ai.data.parser.config;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Struct;

/**
 * Configuration for log file parsing.
 *
 * <p>All settings have defaults, so users can create with just:
 * {@code LogParserConfig.defaultConfig()}
 *
 * <p><strong>Accepted Formats:</strong> "auto" (default), "apache", "iis", "json", "cf", "java",
 * "custom" (requires a pattern).
 *
 * <p><strong>Parameters:</strong>
 *
 * <ul>
 *   <li><strong>logFormat:</strong> Format to use - "auto", "apache", "iis", "json", "cf", "java",
 *       "custom" (default: "auto")
 *   <li><strong>pattern:</strong> Regex pattern for custom format (e.g., "^\\[(.*?)\\] (.*)$")
 *       (default: null)
 *   <li><strong>filterLevel:</strong> Level filter, e.g. "DEBUG", "INFO", "WARN", "ERROR"
 *       (default: null)
 *   <li><strong>maxLines:</strong> Maximum lines to process (default: -1 = unlimited)
 *   <li><strong>includeThreadId:</strong> Include thread identifier in output (default: false)
 *   <li><strong>charset:</strong> Expected character encoding (default: "UTF-8")
 * </ul>
 *
 * <p><strong>Examples:</strong>
 *
 * <pre>
 * // Default: auto format
 * LogParserConfig.defaultConfig()
 *
 * // Apache access logs
 * LogParserConfig.builder()
 *     .logFormat("apache")
 *     .build()
 *
 * // Custom pattern
 * LogParserConfig.builder()
 *     .logFormat("custom")
 *     .pattern("^\\[(\\d{2}-\\d{2}-\\d{4})\\]\\s(\\w+)\\s(.*)$")
 *     .build()
 *
 * // Error logs only, limit to first 1000 lines
 * LogParserConfig.builder()
 *     .logFormat("auto")
 *     .filterLevel("ERROR")
 *     .maxLines(1000)
 *     .build()
 *
 * // Java application logs with thread IDs
 * LogParserConfig.builder()
 *     .logFormat("java")
 *     .includeThreadId(true)
 *     .build()
 * </pre>
 */
@Deprecated
public final class LogParserConfig implements ParserConfig {

    // === Keys for Struct conversion ===
    private static final String CONFIG_LOG_FORMAT = "logFormat";
    private static final String CONFIG_PATTERN = "pattern";
    private static final String CONFIG_FILTER_LEVEL = "filterLevel";
    private static final String CONFIG_MAX_LINES = "maxLines";
    private static final String CONFIG_INCLUDE_THREAD_ID = "includeThreadId";
    private static final String CONFIG_CHARSET = "charset";

    // Default values
    private static final String DEFAULT_LOG_FORMAT = "auto";
    private static final int DEFAULT_MAX_LINES = -1;
    private static final boolean DEFAULT_INCLUDE_THREAD_ID = false;
    private static final String DEFAULT_CHARSET = "UTF-8";

    private final String logFormat;
    private final String pattern;
    private final String filterLevel;
    private final int maxLines;
    private final boolean includeThreadId;
    private final String charset;

    private LogParserConfig(Builder builder) {
        this.logFormat = builder.logFormat;
        this.pattern = builder.pattern;
        this.filterLevel = builder.filterLevel;
        this.maxLines = builder.maxLines;
        this.includeThreadId = builder.includeThreadId;
        this.charset = builder.charset;
    }

    // Getters

    public String getLogFormat() {
        return logFormat;
    }

    public String getPattern() {
        return pattern;
    }

    public String getFilterLevel() {
        return filterLevel;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public boolean isIncludeThreadId() {
        return includeThreadId;
    }

    public String getCharset() {
        return charset;
    }

    @Override
    public Struct toStruct() {
        Struct struct = new Struct();
        struct.put(CONFIG_LOG_FORMAT, logFormat);
        struct.put(CONFIG_PATTERN, pattern);
        struct.put(CONFIG_FILTER_LEVEL, filterLevel);
        struct.put(CONFIG_MAX_LINES, maxLines);
        struct.put(CONFIG_INCLUDE_THREAD_ID, includeThreadId);
        struct.put(CONFIG_CHARSET, charset);
        return struct;
    }

    @Override
    public void validate() {
        if (logFormat == null || logFormat.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("LOG_FORMAT_NULL"));
        }

        String[] validFormats = {"auto", "apache", "iis", "json", "cf", "java", "custom"};
        boolean validFormat = false;
        for (String format : validFormats) {
            if (logFormat.equals(format)) {
                validFormat = true;
                break;
            }
        }
        if (!validFormat) {
            throw new IllegalArgumentException(
                    RAGException.getMessage("LOG_FORMAT_INVALID", logFormat));
        }

        // Pattern is required for custom format
        if (logFormat.equals("custom")) {
            if (pattern == null || pattern.trim().isEmpty()) {
                throw new IllegalArgumentException(
                        RAGException.getMessage("LOG_CUSTOM_PATTERN_REQUIRED"));
            }
        }

        if (charset == null || charset.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("CHARSET_NULL"));
        }
    }

    /** Creates a new Builder for LogParserConfig. */
    public static Builder builder() {
        return new Builder();
    }

    public static LogParserConfig defaultConfig() {
        return builder().build();
    }

    /** Creates a LogParserConfig from a ColdFusion Struct. Uses the consumer's validateAndFill for type coercion. */
    public static LogParserConfig fromStruct(Struct config) {
        return LogParserConfigConsumer.INSTANCE.validateAndFill(config);
    }

    /** Builder for LogParserConfig. */
    public static final class Builder {
        private String logFormat = DEFAULT_LOG_FORMAT;
        private String pattern = null;
        private String filterLevel = null;
        private int maxLines = DEFAULT_MAX_LINES;
        private boolean includeThreadId = DEFAULT_INCLUDE_THREAD_ID;
        private String charset = DEFAULT_CHARSET;

        private Builder() {}

        public Builder logFormat(String logFormat) {
            this.logFormat = logFormat;
            return this;
        }

        public Builder pattern(String pattern) {
            this.pattern = pattern;
            return this;
        }

        public Builder filterLevel(String filterLevel) {
            this.filterLevel = filterLevel;
            return this;
        }

        public Builder maxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder includeThreadId(boolean includeThreadId) {
            this.includeThreadId = includeThreadId;
            return this;
        }

        public Builder charset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * @return Validated LogParserConfig
         * @throws IllegalArgumentException if validation fails
         */
        public LogParserConfig build() {
            LogParserConfig config = new LogParserConfig(this);
            config.validate();
            return config;
        }
    }
}
