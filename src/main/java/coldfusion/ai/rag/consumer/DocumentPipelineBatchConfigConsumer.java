package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.model.DocumentPipelineBatchConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;

import java.util.Collections;

/**
 * Consumer and validator for DocumentPipelineBatchConfig creation from Struct.
 */
public class DocumentPipelineBatchConfigConsumer {

    public static final DocumentPipelineBatchConfigConsumer INSTANCE = new DocumentPipelineBatchConfigConsumer();

    private final ConsumerMap<DocumentPipelineBatchConfig> consumerMap;

    private DocumentPipelineBatchConfigConsumer() {
        this.consumerMap = new ConsumerMap<>();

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

        consumerMap.put("startBatch", new ConsumerValidator<>(
                (config, value) -> {
                    if (value instanceof Number) {
                        config.setStartBatch(((Number) value).intValue());
                    }
                },
                Collections.emptyList()
        ));

        consumerMap.put("maxBatches", new ConsumerValidator<>(
                (config, value) -> {
                    if (value instanceof Number) {
                        config.setMaxBatches(((Number) value).intValue());
                    }
                },
                Collections.emptyList()
        ));
    }

    /**
     * Gets the consumer map for filling DocumentPipelineBatchConfig objects.
     *
     * @return ConsumerMap
     */
    public ConsumerMap<DocumentPipelineBatchConfig> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Validates the batch config Struct and returns a validated DocumentPipelineBatchConfig.
     * Process:
     * 1. Create DocumentPipelineBatchConfig from Struct using ValidatorFiller
     * 2. Validate batchSize >= 1
     * 3. Validate startBatch >= 1
     * 4. Validate maxBatches >= 1 if a limit is set
     *
     * @param config Struct containing startBatch, maxBatches, batchSize, continueOnError
     * @return Validated DocumentPipelineBatchConfig with all settings applied
     * @throws IllegalArgumentException if validation fails
     */
    public DocumentPipelineBatchConfig validateAndExtract(Struct config) {
        if (config == null || config.isEmpty()) {
            return new DocumentPipelineBatchConfig();
        }

        // 1. Create DocumentPipelineBatchConfig from Struct using ValidatorFiller
        DocumentPipelineBatchConfig batchConfig = new DocumentPipelineBatchConfig();
        ValidatorFiller.INSTANCE.fillObject(batchConfig, config, consumerMap);

        // 2. Validate batchSize >= 1
        if (batchConfig.getBatchSize() < 1) {
            throw new IllegalArgumentException(RAGException.getMessage("BATCH_SIZE_TOO_SMALL", batchConfig.getBatchSize()));
        }

        // 3. Validate startBatch >= 1
        if (batchConfig.getStartBatch() < 1) {
            throw new IllegalArgumentException(RAGException.getMessage("START_BATCH_TOO_SMALL", batchConfig.getStartBatch()));
        }

        // 4. Validate maxBatches >= 1 if a limit is set
        if (batchConfig.hasMaxBatchesLimit() && batchConfig.getMaxBatches() < 1) {
            throw new IllegalArgumentException(RAGException.getMessage("MAX_BATCHES_TOO_SMALL", batchConfig.getMaxBatches()));
        }

        return batchConfig;
    }
}
