/*
 * Turns an optional batch-settings Struct into a DocumentLoaderBatchConfig. The private
 * constructor fills a key-to-handler ConsumerMap once for the shared INSTANCE. validateAndExtract
 * creates a fresh config, lets ValidatorFiller apply the Struct through that map, and then
 * enforces a minimum batch size. Each handler accepts only one Java type and skips values of any
 * other type, which leaves the config's default for that field.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.model.DocumentLoaderBatchConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.Collections;

/**
 * Consumer for DocumentLoaderBatchConfig creation from Struct
 */
public class DocumentLoaderBatchConfigConsumer {

    public static final DocumentLoaderBatchConfigConsumer INSTANCE = new DocumentLoaderBatchConfigConsumer();

    private final ConsumerMap<DocumentLoaderBatchConfig> consumerMap;

    private DocumentLoaderBatchConfigConsumer() {
        this.consumerMap = new ConsumerMap<>();

        consumerMap.put("batchSize", new ConsumerValidator<>(
                (config, value) -> {
                    // Numbers are narrowed with intValue, so 2.7 becomes 2. A numeric string such
                    // as "10" is not a Number and is skipped.
                    if (value instanceof Number) {
                        config.setBatchSize(((Number) value).intValue());
                    }
                },
                Collections.emptyList()
        ));

        consumerMap.put("batchConsumer", new ConsumerValidator<>(
                (config, value) -> {
                    // Only a UDFMethod value is stored as the batch callback; anything else is
                    // dropped.
                    if (value instanceof UDFMethod) {
                        config.setBatchConsumer((UDFMethod) value);
                    }
                },
                Collections.emptyList()
        ));

        consumerMap.put("continueOnError", new ConsumerValidator<>(
                (config, value) -> {
                    // Only a real Boolean is taken, so the string "true" or a number leaves
                    // continueOnError at its default.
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

        consumerMap.put("parserConfigs", new ConsumerValidator<>(
                (config, value) -> {
                    if (value instanceof Struct) {
                        config.setParserConfigs((Struct) value);
                    }
                },
                Collections.emptyList()
        ));
    }

    /**
     * Gets the consumer map for filling DocumentLoaderBatchConfig objects.
     *
     * @return ConsumerMap
     */
    public ConsumerMap<DocumentLoaderBatchConfig> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Validates the batch config Struct and extracts the configuration.
     *
     * @param config Struct containing batch operation settings
     * @return Validated DocumentLoaderBatchConfig with all settings applied
     * @throws IllegalArgumentException if validation fails
     */
    public DocumentLoaderBatchConfig validateAndExtract(Struct config) {
        // A null or empty Struct returns a default config at once, so the batchSize check below
        // does not run for it.
        if (config == null || config.isEmpty()) {
            return new DocumentLoaderBatchConfig();
        }
        DocumentLoaderBatchConfig batchConfig = new DocumentLoaderBatchConfig();
        // Each call fills a new config object, so no per-call state is shared through the
        // singleton.
        ValidatorFiller.INSTANCE.fillObject(batchConfig, config, consumerMap);

        // Validate batchSize >= 1
        if (batchConfig.getBatchSize() < 1) {
            // This check runs after filling, so it sees either the supplied batchSize or the
            // config's default. For example, 0 and -5 throw, and 0.5 narrows to 0 and throws too.
            // The message text is looked up under BATCH_SIZE_TOO_SMALL.
            throw new IllegalArgumentException(RAGException.getMessage("BATCH_SIZE_TOO_SMALL", batchConfig.getBatchSize()));
        }

        return batchConfig;
    }
}
