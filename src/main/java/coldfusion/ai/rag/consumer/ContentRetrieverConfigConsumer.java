package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.model.ContentRetrieverConfig;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.Map;

/**
 * Consumer for ContentRetrieverConfig validation.
 *
 * <p>Enum-based singleton that defines validation rules for content retriever configuration:
 * <ul>
 *   <li>{@code vectorStore} - required VectorStoreClient instance or Struct</li>
 *   <li>{@code maxResults} - optional maximum results to retrieve (1-100)</li>
 *   <li>{@code minScore} - optional minimum similarity score (0.0-1.0)</li>
 *   <li>{@code metadataFilter} - optional metadata filter for retrieval (validated Map or Struct)</li>
 *   <li>{@code description} - optional description (String)</li>
 * </ul>
 *
 */
public enum ContentRetrieverConfigConsumer {
    /**
     * Singleton instance.
     */
    INSTANCE;

    /**
     * The consumer map for ContentRetrieverConfig.
     */
    private final ConsumerMap<ContentRetrieverConfig> consumerMap;

    /**
     * Field type caster for type conversions.
     */
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * Private constructor to initialize the consumer map with validators.
     */
    ContentRetrieverConfigConsumer() {
        consumerMap = new ConsumerMap<>();
        consumerMap.put("vectorStore", new ConsumerValidator<>((config, value) -> {
            if (value != null && !(value instanceof VectorStoreClient) && !(value instanceof Struct)) {
                throw new IllegalArgumentException(
                    RAGException.getMessage("CONTENT_RETRIEVER_VECTOR_STORE_INVALID_TYPE", value.getClass().getName()));
            }
            config.setVectorStore(value);
        }, Collections.emptyList()));
        consumerMap.put("maxResults", new ConsumerValidator<>((config, value) -> {
            Integer maxResults = typeCaster.getIntegerProperty(value);
            if (maxResults != null && (maxResults < 1 || maxResults > 100)) {
                throw new IllegalArgumentException(
                    RAGException.getMessage("CONTENT_RETRIEVER_MAX_RESULTS_RANGE", maxResults));
            }
            config.setMaxResults(maxResults);
        }, Collections.emptyList()));
        consumerMap.put("minScore", new ConsumerValidator<>((config, value) -> {
            Double minScore = typeCaster.getDoubleProperty(value);
            if (minScore != null && (minScore < 0.0 || minScore > 1.0)) {
                throw new IllegalArgumentException(
                    RAGException.getMessage("CONTENT_RETRIEVER_MIN_SCORE_RANGE", minScore));
            }
            config.setMinScore(minScore);
        }, Collections.emptyList()));
        consumerMap.put("metadataFilter", new ConsumerValidator<>((config, value) -> {
            if (value != null) {
                Map<String, Object> filterMap = extractFilterMap(value);
                try {
                    MetadataFilterOptionsConsumer.validateFilter(filterMap);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(
                        RAGException.getMessage("CONTENT_RETRIEVER_INVALID_FILTER", e.getMessage()),
                        e);
                }
                config.setMetadataFilter(filterMap);
            }
        }, Collections.emptyList()));
        consumerMap.put("description", new ConsumerValidator<>((config, value) -> {
            config.setDescription(typeCaster.getStringProperty(value));
        }, Collections.emptyList()));
    }

    /**
     * Extracts a filter map from a Map or Struct value.
     *
     * @param value the value from config (Map<String, Object> or Struct)
     * @return Map<String, Object> representation of the filter
     */
    private Map<String, Object> extractFilterMap(Object value) {
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return map;
        } else if (value instanceof Struct) {
            Struct struct = (Struct) value;
            return CFTypeConverter.structToMap(struct);
        }
        throw new IllegalArgumentException(
            RAGException.getMessage("CONTENT_RETRIEVER_INVALID_FILTER",
                "expected Map or Struct, got " + value.getClass().getName()));
    }

    /**
     * Gets the consumer map for ContentRetrieverConfig.
     *
     * @return the ContentRetrieverConfig consumer map.
     */
    public ConsumerMap<ContentRetrieverConfig> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Validates and extracts configuration from the given struct.
     *
     * @param configStruct the struct containing configuration options.
     * @return the validated ContentRetrieverConfig.
     */
    public ContentRetrieverConfig validateAndExtract(Struct configStruct) {
        ContentRetrieverConfig config = new ContentRetrieverConfig();
        if (configStruct != null && !configStruct.isEmpty()) {
            ValidatorFiller.INSTANCE.fillObject(config, configStruct, consumerMap);
        }
        if (config.getVectorStore() == null) {
            throw new IllegalArgumentException(RAGException.getMessage("CONTENT_RETRIEVER_VECTOR_STORE_REQUIRED"));
        }
        return config;
    }
}
