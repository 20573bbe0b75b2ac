package coldfusion.ai.rag.model;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.pipeline.RAGPipelineBuilder;
import coldfusion.runtime.Struct;

/**
 * SourceType - determines source information in metadata
 */
public enum SourceType {

    FILESYSTEM("filesystem"),
    URL("url"),
    S3("s3"),
    DATABASE("database");

    private final String value;

    SourceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Parse a source type name; null or blank yields FILESYSTEM.
     * @param value Source type name (case-insensitive)
     * @return Matching SourceType
     */
    public static SourceType fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return FILESYSTEM;
        }

        String normalized = value.trim().toLowerCase();

        for (SourceType type : values()) {
            if (type.value.equals(normalized)) {
                return type;
            }
        }

        throw new IllegalArgumentException(
                RAGException.getMessage("SOURCE_TYPE_UNKNOWN", value)
        );
    }

    /**
     * Detect source type from configuration struct
     * @param config Configuration struct representing a source
     * @return Detected SourceType
     */
    public static SourceType detectFromConfig(Struct config) {
        if (config == null) {
            throw new IllegalArgumentException(
                    RAGException.getMessage("CONFIG_NULL")
            );
        }

        // Check explicit sourceType field first
        if (config.containsKey("sourceType")) {
            Object sourceTypeValue = config.get("sourceType");
            if (sourceTypeValue != null) {
                return fromString(sourceTypeValue.toString());
            }
        }

        // Auto-detect from config structure
        if (config.containsKey("path")) {
            // Path-based sources (filesystem or URL)
            String source = RAGPipelineBuilder.detectSourceType(config.get("path"));

            if (source.equals("url")) {
                config.put("sourceType", "url"); // Ensure sourceType field is set
                return URL;
            } else {
                return FILESYSTEM;
            }
        } else if (config.containsKey("url")) {
            return URL;
        } else if (config.containsKey("bucket") || config.containsKey("key")) {
            return S3;
        } else if (config.containsKey("datasource") || config.containsKey("query")) {
            return DATABASE;
        }

        // Default to FILESYSTEM
        return FILESYSTEM;
    }

    @Override
    public String toString() {
        return value;
    }
}
