package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.model.ContentAggregatorConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Consumer for ContentAggregatorConfig validation.
 *
 * <p>Enum-based singleton that defines validation rules for content aggregator configuration:
 * <ul>
 *   <li>{@code type} - optional aggregator type ("default", "rewrite", "custom")</li>
 *   <li>{@code separator} - optional separator between segments (String)</li>
 *   <li>{@code maxTokens} - optional maximum tokens to include (100-32000)</li>
 *   <li>{@code implementation} - optional implementation (required when type="custom")</li>
 * </ul>
 *
 */
public enum ContentAggregatorConfigConsumer {
    /**
     * Singleton instance.
     */
    INSTANCE;

    /**
     * The consumer map for ContentAggregatorConfig.
     */
    private final ConsumerMap<ContentAggregatorConfig> consumerMap;

    /**
     * Field type caster for type conversions.
     */
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * Private constructor to initialize the consumer map with validators.
     */
    ContentAggregatorConfigConsumer() {
        consumerMap = new ConsumerMap<>();

        Set<String> allowedTypes = new HashSet<>(Arrays.asList("default", "rewrite", "custom"));
        consumerMap.put("type", new ConsumerValidator<>((config, value) -> {
            String type = typeCaster.getStringProperty(value);
            if (type != null && !allowedTypes.contains(type)) {
                throw new IllegalArgumentException("contentAggregator.type must be one of: " + allowedTypes);
            }
            config.setType(type);
        }, Collections.emptyList()));

        consumerMap.put("separator", new ConsumerValidator<>((config, value) -> {
            if (value != null) {
                if (!(value instanceof String)) {
                    throw new IllegalArgumentException("contentAggregator.separator must be a String");
                }
                config.setSeparator((String) value);
            }
        }, Collections.emptyList()));

        consumerMap.put("maxTokens", new ConsumerValidator<>((config, value) -> {
            Integer maxTokens = typeCaster.getIntegerProperty(value);
            if (maxTokens != null && (maxTokens < 100 || maxTokens > 32000)) {
                throw new IllegalArgumentException("contentAggregator.maxTokens must be between 100 and 32000");
            }
            config.setMaxTokens(maxTokens);
        }, Collections.emptyList()));

        consumerMap.put("implementation", new ConsumerValidator<>((config, value) -> {
            config.setImplementation(value);
        }, Collections.emptyList()));
    }

    /**
     * Validates and extracts content aggregator configuration from the given struct.
     *
     * @param options the struct containing contentAggregator options.
     * @return the validated ContentAggregatorConfig.
     */
    public ContentAggregatorConfig validateAndExtract(Struct options) {
        ContentAggregatorConfig config = new ContentAggregatorConfig();
        if (options == null || options.isEmpty()) {
            return config;
        }

        ValidatorFiller.INSTANCE.fillObject(config, options, consumerMap);

        String type = config.getType();
        if (type != null && "custom".equals(type) && config.getImplementation() == null) {
            throw new IllegalArgumentException(
                "contentAggregator.implementation is required when type='custom'");
        }

        return config;
    }
}
