/*
 * Immutable settings for a properties parser that can only be created through its nested Builder.
 * The Builder starts from the defaults and calls validate() inside build(), so every instance
 * returned by build(), defaultConfig() or fromStruct() has passed validation. fromStruct delegates
 * to PropertiesParserConfigConsumer, which maps CFML struct keys onto the Builder setters.
 * toStruct writes the five fields back under the same key names that consumer reads.
 */
package coldfusion.ai.data.parser.config;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Struct;

public final class PropertiesParserConfig implements ParserConfig {
    /**
     * These key names must stay equal to the literal keys registered in
     * PropertiesParserConfigConsumer, so the two must change together.
     */
    private static final String CONFIG_FORMAT_AS = "formatAs";
    private static final String CONFIG_GROUP_SEPARATOR = "groupSeparator";
    private static final String CONFIG_SORT_KEYS = "sortKeys";
    private static final String CONFIG_NATURAL_LANGUAGE = "naturalLanguage";
    private static final String CONFIG_CHARSET = "charset";
    /**
     * Every new Builder starts from these defaults, and they satisfy validate(): "flat" is
     * allowed, "." and "UTF-8" are non-empty, so defaultConfig() never throws.
     */
    private static final String DEFAULT_FORMAT_AS = "flat";
    private static final String DEFAULT_GROUP_SEPARATOR = ".";
    private static final boolean DEFAULT_SORT_KEYS = true;
    private static final boolean DEFAULT_NATURAL_LANGUAGE = true;
    private static final String DEFAULT_CHARSET = "UTF-8";

    private final String formatAs;
    private final String groupSeparator;
    private final boolean sortKeys;
    private final boolean naturalLanguage;
    private final String charset;

    /**
     * Private, so instances come only from Builder.build(), which validates before returning.
     */
    private PropertiesParserConfig(Builder builder) {
        this.formatAs = builder.formatAs;
        this.groupSeparator = builder.groupSeparator;
        this.sortKeys = builder.sortKeys;
        this.naturalLanguage = builder.naturalLanguage;
        this.charset = builder.charset;
    }

    public String getFormatAs() {
        return formatAs;
    }

    public String getGroupSeparator() {
        return groupSeparator;
    }

    public boolean isSortKeys() {
        return sortKeys;
    }

    public boolean isNaturalLanguage() {
        return naturalLanguage;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * The two booleans are autoboxed into the struct; the strings are stored as given, null
     * included.
     */
    @Override
    public Struct toStruct() {
        Struct struct = new Struct();
        struct.put(CONFIG_FORMAT_AS, formatAs);
        struct.put(CONFIG_GROUP_SEPARATOR, groupSeparator);
        struct.put(CONFIG_SORT_KEYS, sortKeys);
        struct.put(CONFIG_NATURAL_LANGUAGE, naturalLanguage);
        struct.put(CONFIG_CHARSET, charset);
        return struct;
    }

    @Override
    public void validate() {
        // formatAs must be non-blank and exactly "grouped" or "flat"; the comparison is
        // case-sensitive and untrimmed, so " flat" passes the blank check but fails the second
        // one, and so does "Flat".
        if (formatAs == null || formatAs.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("FORMAT_AS_NULL"));
        }
        if (!formatAs.equals("grouped") && !formatAs.equals("flat")) {
            throw new IllegalArgumentException(RAGException.getMessage("PROPERTIES_FORMAT_AS_INVALID", formatAs));
        }

        // Unlike formatAs and charset, the separator is not trimmed: a single space " " is
        // accepted, and only null or "" fail.
        if (groupSeparator == null || groupSeparator.isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("PROPERTIES_GROUP_SEPARATOR_NULL"));
        }

        // Only presence is checked here; an unknown charset name such as "ABC" passes.
        if (charset == null || charset.trim().isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("CHARSET_NULL"));
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static PropertiesParserConfig defaultConfig() {
        return new Builder().build();
    }

    /**
     * A null struct gives defaultConfig(); otherwise a config that fails validation surfaces as
     * IllegalArgumentException from build().
     */
    public static PropertiesParserConfig fromStruct(Struct config) {
        return PropertiesParserConfigConsumer.INSTANCE.validateAndFill(config);
    }

    public static final class Builder {
        /**
         * Each field starts at its default, so callers only need to set the options that differ.
         */
        private String formatAs = DEFAULT_FORMAT_AS;
        private String groupSeparator = DEFAULT_GROUP_SEPARATOR;
        private boolean sortKeys = DEFAULT_SORT_KEYS;
        private boolean naturalLanguage = DEFAULT_NATURAL_LANGUAGE;
        private String charset = DEFAULT_CHARSET;

        private Builder() {
        }

        /**
         * Setters store values unchecked; a null or unsupported value is reported only when
         * build() calls validate().
         */
        public Builder formatAs(String formatAs) {
            this.formatAs = formatAs;
            return this;
        }

        public Builder groupSeparator(String groupSeparator) {
            this.groupSeparator = groupSeparator;
            return this;
        }

        public Builder sortKeys(boolean sortKeys) {
            this.sortKeys = sortKeys;
            return this;
        }

        public Builder naturalLanguage(boolean naturalLanguage) {
            this.naturalLanguage = naturalLanguage;
            return this;
        }

        public Builder charset(String charset) {
            this.charset = charset;
            return this;
        }

        /**
         * Validation runs on the final field values after construction, so the order of setter
         * calls does not matter and a rejected config is never returned.
         */
        public PropertiesParserConfig build() {
            PropertiesParserConfig config = new PropertiesParserConfig(this);
            config.validate();
            return config;
        }
    }
}
