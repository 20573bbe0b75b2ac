package coldfusion.ai.data.parser.config;

import coldfusion.runtime.Struct;

/**
 * Configuration for plain text document parsing.
 *
 * <p>This immutable class encapsulates all configuration options for parsing plain text
 * files. Use the fluent builder API for construction.</p>
 *
 * <p><b>Usage Example:</b></p>
 * <pre>{@code
 * // Using default configuration (UTF-8)
 * TextParserConfig config = TextParserConfig.defaultConfig();
 *
 * // Custom configuration using builder
 * TextParserConfig config = TextParserConfig.builder()
 *     .charset("UTF-16")
 *     .build();
 * }</pre>
 */
public final class TextParserConfig implements ParserConfig {
    public static final String CONFIG_CHARSET = "charset";

    public static final String DEFAULT_CHARSET = "UTF-8";

    private final String charset;

    private TextParserConfig(Builder builder) {
        this.charset = builder.charset;
    }

    public String getCharset() {
        return charset;
    }

    @Override
    public Struct toStruct() {
        Struct struct = new Struct();
        struct.put(CONFIG_CHARSET, charset);
        return struct;
    }

    @Override
    public void validate() {
        if (charset == null || charset.isEmpty()) {
            throw new IllegalArgumentException("charset cannot be null or empty");
        }
    }

    @Override
    public String getDescription() {
        return String.format("TextParserConfig(charset=%s)", charset);
    }

    /**
     * Creates a default configuration:
     * <ul>
     *   <li>Character encoding: UTF-8</li>
     * </ul>
     *
     * @return Default configuration
     */
    public static TextParserConfig defaultConfig() {
        return builder().build();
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
     * Creates a configuration builder from a struct.
     * Starts with defaults and applies values from struct.
     *
     * @param config Struct with configuration values
     * @return Builder with values from struct
     */
    public static Builder fromStruct(Struct config) {
        Builder builder = new Builder();
        if (config != null) {
            if (config.containsKey(CONFIG_CHARSET)) {
                builder.charset((String) config.get(CONFIG_CHARSET));
            }
        }
        return builder;
    }

    /**
     * Builder for TextParserConfig.
     */
    public static final class Builder {
        private String charset = DEFAULT_CHARSET;

        private Builder() {
            // Use static factory methods to create builders
        }

        /** Sets the character encoding  */
        public Builder charset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * Builds the configuration with validation.
         *
         * @return Immutable TextParserConfig instance
         * @throws IllegalArgumentException if parameters are invalid
         */
        public TextParserConfig build() {
            TextParserConfig config = new TextParserConfig(this);
            config.validate();
            return config;
        }
    }
}
