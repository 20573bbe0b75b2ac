package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.model.BatchProcessingOptions;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

/**
 * Consumer for BatchProcessingOptions validation.
 *
 * <p>Enum-based singleton that defines validation rules for batch processing configuration:
 * <ul>
 *   <li>{@code continueOnError} - optional continue processing on errors (Boolean)</li>
 *   <li>{@code startBatch} - optional batch number to start from (integer, min 1)</li>
 *   <li>{@code maxBatches} - optional maximum batches to process (integer, min 1)</li>
 * </ul>
 *
 */
public enum BatchProcessingOptionsConsumer {
    /**
     * Singleton instance.
     */
    INSTANCE;

    /**
     * The consumer map for BatchProcessingOptions.
     */
    private final ConsumerMap<BatchProcessingOptions> consumerMap;

    /**
     * Field type caster for type conversions.
     */
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * Private constructor to initialize the consumer map with validators.
     */
    BatchProcessingOptionsConsumer() {
        consumerMap = new ConsumerMap<>();
        consumerMap.put("continueOnError",
                        new ConsumerValidator<>((options, value) ->
                            options.setContinueOnError(typeCaster.getBooleanProperty(value)),
                            Collections.emptyList()));
        consumerMap.put("startBatch", new ConsumerValidator<>((options, value) -> {
            int startBatch = typeCaster.getIntegerProperty(value);
            if (startBatch < 1) {
                throw new IllegalArgumentException(RAGException.getMessage("START_BATCH_MIN"));
            }
            options.setStartBatch(startBatch);
        }, Collections.emptyList()));
        consumerMap.put("maxBatches", new ConsumerValidator<>((options, value) -> {
            int maxBatches = typeCaster.getIntegerProperty(value);
            if (maxBatches < 1) {
                throw new IllegalArgumentException(RAGException.getMessage("MAX_BATCHES_MIN"));
            }
            options.setMaxBatches(maxBatches);
        }, Collections.emptyList()));
    }

    /**
     * Gets the consumer map for BatchProcessingOptions.
     *
     * @return the BatchProcessingOptions consumer map.
     */
    public ConsumerMap<BatchProcessingOptions> getConsumerMap() {
        return consumerMap;
    }
}
