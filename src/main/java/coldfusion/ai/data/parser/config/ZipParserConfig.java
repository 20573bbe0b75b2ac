/*
 * Holds the limits for recursive ZIP extraction as an immutable value: nesting depth, per-entry
 * and total uncompressed size, compression ratio and entry count. Instances come from the nested
 * Builder, which starts from the DEFAULT_ constants and runs validate() inside build(), or from
 * fromStruct, which hands the whole map to ZipParserConfigConsumer. toStruct writes the five
 * values back out under the CONFIG_ keys.
 */
package coldfusion.ai.data.parser.config;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Struct;

import java.util.Map;

/**
 * Configuration for ZIP file parsers.
 *
 * Controls the limits applied during recursive extraction.
 *
 */
public final class ZipParserConfig implements ParserConfig {

    /** Configuration key for max depth */
    public static final String CONFIG_MAX_DEPTH = "maxDepth";
    /**
     * Each key names the field of the same name, and toStruct uses exactly these five.
     */
    public static final String CONFIG_MAX_FILE_SIZE = "maxFileSize";
    public static final String CONFIG_MAX_TOTAL_UNCOMPRESSED_SIZE = "maxTotalUncompressedSize";
    public static final String CONFIG_MAX_COMPRESSION_RATIO = "maxCompressionRatio";
    public static final String CONFIG_MAX_ENTRIES = "maxEntries";
    /** Default max depth */
    public static final int DEFAULT_MAX_DEPTH = 3;

    /**
     * 5 * 1024 * 1024L is 5,242,880 bytes; the L on the last factor makes the product a long, and
     * 500 * 1024 still fits in an int before widening, giving 524,288,000 bytes.
     */
    public static final long DEFAULT_MAX_FILE_SIZE = 5 * 1024 * 1024L; // 5MB per entry
    public static final long DEFAULT_MAX_TOTAL_UNCOMPRESSED_SIZE = 500 * 1024 * 1024L; // 500MB total
    public static final double DEFAULT_MAX_COMPRESSION_RATIO = 100.0; // 100:1
    public static final int DEFAULT_MAX_ENTRIES = 10000; // 10K entries

    private final int maxDepth;
    private final long maxFileSize;
    private final long maxTotalUncompressedSize;
    private final double maxCompressionRatio;
    private final int maxEntries;

    /**
     * Copies the builder's values at this moment, so later setter calls on the same builder do not
     * change a config already built.
     */
    private ZipParserConfig(Builder builder) {
        this.maxDepth = builder.maxDepth;
        this.maxFileSize = builder.maxFileSize;
        this.maxTotalUncompressedSize = builder.maxTotalUncompressedSize;
        this.maxCompressionRatio = builder.maxCompressionRatio;
        this.maxEntries = builder.maxEntries;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public long getMaxTotalUncompressedSize() {
        return maxTotalUncompressedSize;
    }

    public double getMaxCompressionRatio() {
        return maxCompressionRatio;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    @Override
    public Struct toStruct() {
        Struct struct = new Struct();
        struct.put(CONFIG_MAX_DEPTH, maxDepth);
        struct.put(CONFIG_MAX_FILE_SIZE, maxFileSize);
        struct.put(CONFIG_MAX_TOTAL_UNCOMPRESSED_SIZE, maxTotalUncompressedSize);
        struct.put(CONFIG_MAX_COMPRESSION_RATIO, maxCompressionRatio);
        struct.put(CONFIG_MAX_ENTRIES, maxEntries);
        return struct;
    }

    @Override
    public void validate() {
        // Accepted ranges are depth 1 to 10, both sizes above zero, ratio above 0 and at most
        // 1000.0, and entries 1 to 100,000; checks run in this order and the first bound broken
        // throws IllegalArgumentException with text from RAGException.getMessage.
        if (maxDepth < 1) {
            throw new IllegalArgumentException(RAGException.getMessage("ZIP_MAX_DEPTH_MIN"));
        }
        if (maxDepth > 10) {
            throw new IllegalArgumentException(RAGException.getMessage("ZIP_MAX_DEPTH_EXCEEDED"));
        }

        if (maxFileSize <= 0) {
            throw new IllegalArgumentException(RAGException.getMessage("ZIP_MAX_FILE_SIZE_POSITIVE"));
        }
        if (maxTotalUncompressedSize <= 0) {
            throw new IllegalArgumentException(RAGException.getMessage("ZIP_MAX_TOTAL_SIZE_POSITIVE"));
        }
        if (maxCompressionRatio <= 0) {
            throw new IllegalArgumentException(RAGException.getMessage("ZIP_COMPRESSION_RATIO_POSITIVE"));
        }
        if (maxCompressionRatio > 1000.0) {
            throw new IllegalArgumentException(RAGException.getMessage("ZIP_COMPRESSION_RATIO_EXCEEDED"));
        }

        if (maxEntries < 1) {
            throw new IllegalArgumentException(RAGException.getMessage("ZIP_MAX_ENTRIES_MIN"));
        }
        if (maxEntries > 100000) {
            throw new IllegalArgumentException(RAGException.getMessage("ZIP_MAX_ENTRIES_EXCEEDED"));
        }
    }

    @Override
    public String getDescription() {
        // The file size is shown in whole megabytes by integer division, so 5,242,880 prints as 5
        // and 1,500,000 as 1; the total uncompressed size is not included.
        return String.format("ZipParserConfig(maxDepth=%d, maxFileSize=%dMB, ratio=%.1f:1, maxEntries=%d)",
                           maxDepth, maxFileSize/1024/1024, maxCompressionRatio, maxEntries);
    }

    /**
     * Every DEFAULT_ constant lies inside validate()'s ranges, so this build passes.
     */
    public static ZipParserConfig defaultConfig() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static ZipParserConfig fromStruct(Map config) {
        // Reading and checking the map is left entirely to ZipParserConfigConsumer.
        return ZipParserConfigConsumer.INSTANCE.validateAndFill(config);
    }

    /**
     * Setters accept any value and nothing is checked until build(), so one builder can be reused
     * to produce several configs.
     */
    public static final class Builder {
        private int maxDepth = DEFAULT_MAX_DEPTH;
        private long maxFileSize = DEFAULT_MAX_FILE_SIZE;
        private long maxTotalUncompressedSize = DEFAULT_MAX_TOTAL_UNCOMPRESSED_SIZE;
        private double maxCompressionRatio = DEFAULT_MAX_COMPRESSION_RATIO;
        private int maxEntries = DEFAULT_MAX_ENTRIES;

        private Builder() {
        }

        public Builder maxDepth(int maxDepth) {
            this.maxDepth = maxDepth;
            return this;
        }

        public Builder maxFileSize(long maxFileSize) {
            this.maxFileSize = maxFileSize;
            return this;
        }

        public Builder maxTotalUncompressedSize(long maxTotalUncompressedSize) {
            this.maxTotalUncompressedSize = maxTotalUncompressedSize;
            return this;
        }

        public Builder maxCompressionRatio(double maxCompressionRatio) {
            this.maxCompressionRatio = maxCompressionRatio;
            return this;
        }

        public Builder maxEntries(int maxEntries) {
            this.maxEntries = maxEntries;
            return this;
        }

        public ZipParserConfig build() {
            // Validation runs on the finished object, so an out-of-range value surfaces here
            // rather than in the setter that supplied it.
            ZipParserConfig config = new ZipParserConfig(this);
            config.validate();
            return config;
        }
    }
}
