package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

/**
 * Consumer for SegmentTransformer configuration.
 * Validates and extracts UDF and timeout from CF struct configuration.
 */
public enum TextSegmentTransformerConfigConsumer {
    INSTANCE;
    private static final String TRANSFORMER_UDF_KEY = "transformerUDF";
    private static final String TIMEOUT_KEY = "timeout";
    private static final long DEFAULT_TIMEOUT_MS = 30000L; // 30 seconds

    /**
     * Extracts and validates the transformerUDF from config.
     *
     * @param config The CF struct configuration
     * @return UDFMethod for segment transformation
     * @throws IllegalArgumentException if UDF is missing or invalid
     */
    public UDFMethod getTransformerUDF(Struct config) {
        if (config == null) {
            throw new IllegalArgumentException(
                RAGException.getMessage("SEGMENT_TRANSFORM_CONFIG_NULL"));
        }

        Object udfObj = config.get(TRANSFORMER_UDF_KEY);
        if (udfObj == null) {
            throw new IllegalArgumentException(
                RAGException.getMessage("SEGMENT_TRANSFORM_UDF_REQUIRED", TRANSFORMER_UDF_KEY));
        }

        if (!(udfObj instanceof UDFMethod)) {
            throw new IllegalArgumentException(
                RAGException.getMessage("SEGMENT_TRANSFORM_UDF_INVALID", TRANSFORMER_UDF_KEY));
        }

        return (UDFMethod) udfObj;
    }

    /**
     * Extracts the timeout value with default fallback.
     *
     * @param config The CF struct configuration
     * @return Timeout in milliseconds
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
            }
            return Long.parseLong(timeoutObj.toString());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                RAGException.getMessage("SEGMENT_TRANSFORM_TIMEOUT_INVALID", TIMEOUT_KEY, e.getMessage()));
        }
    }
}
