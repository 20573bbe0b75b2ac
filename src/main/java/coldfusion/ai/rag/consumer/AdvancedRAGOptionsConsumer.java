package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.model.AdvancedRAGOptions;
import coldfusion.ai.rag.model.IngestionConfig;
import coldfusion.ai.rag.model.RetrievalAugmentorConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;

import java.util.Collections;

/**
 * Consumer map for AdvancedRAGOptions validation.
 *
 * <p>Delegates to specific consumer classes for each configuration section:
 * <ul>
 *   <li>"ingestion" → {@link IngestionConfigConsumer}</li>
 *   <li>"retrievalAugmentor" → {@link RetrievalAugmentorConfigConsumer}</li>
 * </ul>
 * </p>
 *
 */
public enum AdvancedRAGOptionsConsumer {
    /**
     * Singleton instance.
     */
    INSTANCE;

    /**
     * The consumer map for AdvancedRAGOptions.
     */
    private final ConsumerMap<AdvancedRAGOptions> consumerMap;

    /**
     * Field type caster for type conversions.
     */
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * Private constructor to initialize the consumer map with validators.
     */
    
    AdvancedRAGOptionsConsumer() {
        consumerMap = new ConsumerMap<>();
        consumerMap.put("ingestion", new ConsumerValidator<>((config, value) -> {
            if (value != null && !(value instanceof Struct)) {
                throw new IllegalArgumentException(RAGException.getMessage("INGESTION_MUST_BE_STRUCT"));
            }
            IngestionConfig ingestionConfig = IngestionConfigConsumer.INSTANCE
                .validateAndExtract((Struct) value);
            config.setIngestion(ingestionConfig);
        }, Collections.emptyList()));
        consumerMap.put("retrievalAugmentor", new ConsumerValidator<>((config, value) -> {
            if (value != null && !(value instanceof Struct)) {
                throw new IllegalArgumentException(RAGException.getMessage("RETRIEVAL_AUGMENTOR_MUST_BE_STRUCT"));
            }
            RetrievalAugmentorConfig ragConfig = RetrievalAugmentorConfigConsumer.INSTANCE
                .validateAndExtract((Struct) value);
            config.setRetrievalAugmentor(ragConfig);
        }, Collections.emptyList()));
    }

    /**
     * Gets the consumer map for AdvancedRAGOptions.
     *
     * @return the AdvancedRAGOptions consumer map.
     */
    public ConsumerMap<AdvancedRAGOptions> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Validates and extracts configuration from the given struct.
     *
     * @param optionsStruct the struct containing options.
     * @return the validated AdvancedRAGOptions.
     */
    public AdvancedRAGOptions validateAndExtract(Struct optionsStruct) {
        AdvancedRAGOptions options = new AdvancedRAGOptions();
        if (optionsStruct == null || optionsStruct.isEmpty()) {
            return options;
        }
        ValidatorFiller.INSTANCE.fillObject(options, optionsStruct, consumerMap);
        return options;
    }
}
