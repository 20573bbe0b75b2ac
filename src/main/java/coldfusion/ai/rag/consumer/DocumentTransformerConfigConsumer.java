package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

/**
 * Consumer for processing document transformer configuration from CFML Structs.
 *
 * <p>Validates and extracts the transformer UDF and timeout from a configuration
 * struct.</p>
 */
public enum DocumentTransformerConfigConsumer {

    INSTANCE;

    // Configuration keys
    private static final String TRANSFORMER_UDF_KEY = "transformerUDF";
    private static final String TIMEOUT_KEY = "timeout";

    // Default timeout in milliseconds (30 seconds)
    private static final long DEFAULT_TIMEOUT_MS = 30000L;

    /**
     * Extracts and validates the transformer UDF from configuration.
     *
     * @param config Configuration Struct (must not be null)
     * @return Validated UDFMethod for transformation
     * @throws IllegalArgumentException if config is null or transformerUDF is missing/invalid
     */
    public UDFMethod getTransformerUDF(Struct config) {
        if (config == null) {
            throw new IllegalArgumentException(RAGException.getMessage("TRANSFORM_CONFIG_NULL"));
        }

        Object udfObj = config.get(TRANSFORMER_UDF_KEY);
        if (udfObj == null) {
            throw new IllegalArgumentException(RAGException.getMessage("TRANSFORM_UDF_REQUIRED", TRANSFORMER_UDF_KEY));
        }

        if (!(udfObj instanceof UDFMethod)) {
            throw new IllegalArgumentException(RAGException.getMessage("TRANSFORM_UDF_INVALID", TRANSFORMER_UDF_KEY));
        }

        return (UDFMethod) udfObj;
    }

    /**
     * Extracts the timeout value from configuration.
     *
     * @param config Configuration Struct (may be null)
     * @return Timeout in milliseconds, or {@link #DEFAULT_TIMEOUT_MS} if not specified
     * @throws IllegalArgumentException if the timeout value is not a valid number
     */
    public long getTimeout(Struct config) {
        if (config == null || !config.containsKey(TIMEOUT_KEY)) {
            return DEFAULT_TIMEOUT_MS;
        }

        Object timeoutObj = config.get(TIMEOUT_KEY);
        if (timeoutObj == null) {
            return DEFAULT_TIMEOUT_MS;
        }

        try {
            if (timeoutObj instanceof Number) {
                return ((Number) timeoutObj).longValue();
            } else {
                return Long.parseLong(timeoutObj.toString());
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(RAGException.getMessage("TRANSFORM_TIMEOUT_INVALID", TIMEOUT_KEY, e.getMessage()));
        }
    }
}
