package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.model.VectorStoreIngestorBatchConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;

import java.util.Collections;

/**
 * Consumer for VectorStoreIngestorBatchConfig using ConsumerMap pattern.
 * Validates and extracts batch configuration from CF struct.
 *
 * Validation:
 * - Uses ConsumerMap/ValidatorFiller for field mapping
 * - Minimum batch size: 1 (positive integer required)
 * - Warning threshold: batch size > 1000 (potential rate limiting)
 */
public class VectorStoreIngestorBatchConfigConsumer {

    public static final VectorStoreIngestorBatchConfigConsumer INSTANCE =
        new VectorStoreIngestorBatchConfigConsumer();

    private final ConsumerMap<VectorStoreIngestorBatchConfig> consumerMap = new ConsumerMap<>();

    private VectorStoreIngestorBatchConfigConsumer() {
        consumerMap.put("batchSize", new ConsumerValidator<>(
            (config, value) -> {
                if (value instanceof Number) {
                    config.setBatchSize(((Number) value).intValue());
                }
            },
            Collections.emptyList()
        ));
        consumerMap.put("continueOnError", new ConsumerValidator<>(
            (config, value) -> {
                if (value instanceof Boolean) {
                    config.setContinueOnError((Boolean) value);
                }
            },
            Collections.emptyList()
        ));
    }

    public ConsumerMap<VectorStoreIngestorBatchConfig> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Validates and extracts batch configuration from CF struct.
     *
     * @param config CF struct containing batch settings
     * @return VectorStoreIngestorBatchConfig with validated settings
     * @throws IllegalArgumentException if validation fails
     */
    public VectorStoreIngestorBatchConfig validateAndExtract(Struct config) {
        if (config == null || config.isEmpty()) {
            return new VectorStoreIngestorBatchConfig();
        }

        VectorStoreIngestorBatchConfig ingestorConfig = new VectorStoreIngestorBatchConfig();
        ValidatorFiller.INSTANCE.fillObject(ingestorConfig, config, consumerMap);

        // Minimum batch size validation - negative or zero not allowed
        if (ingestorConfig.getBatchSize() < 1) {
            throw new IllegalArgumentException(
                RAGException.getMessage("BATCH_SIZE_TOO_SMALL", ingestorConfig.getBatchSize()));
        }

        // Large batch size warning - may cause rate limiting
        if (ingestorConfig.getBatchSize() > 1000) {
            RAGLogger.logWarn("VectorStoreIngestorBatchConfig", "VALIDATION", "LARGE_BATCH_SIZE_WARNING",
                "Ingestion batch size " + ingestorConfig.getBatchSize() + " is very large and may hit API rate limits. " +
                "Recommended: 50-500");
        }

        return ingestorConfig;
    }
}
