package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.model.BaseQueryTransformationConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

import java.util.Collections;

/**
 * Base consumer with common query transformation validators.
 *
 * <p>This class provides validators for fields that are common across all
 * query transformation types:
 * <ul>
 *   <li>{@code enabled} - whether this transformation is enabled (Boolean)</li>
 *   <li>{@code prompt} - optional custom prompt template (String)</li>
 * </ul>
 *
 * <p>Type-specific consumers should call {@link #applyCommonValidators(ConsumerMap)}
 * to register these common validators, then add their type-specific validators.
 *
 */
public enum BaseQueryTransformationConsumer {
    /**
     * Singleton instance.
     */
    INSTANCE;

    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    private static final int MAX_PROMPT_LENGTH = 5000;

    /**
     * Applies common validators for fields shared by all query transformation types.
     *
     * @param consumerMap the consumer map to add validators to
     * @param <T> the config type (must extend BaseQueryTransformationConfig)
     */
    public <T extends BaseQueryTransformationConfig> void applyCommonValidators(
            ConsumerMap<T> consumerMap) {

        consumerMap.put("enabled", new ConsumerValidator<>((config, value) -> {
            Boolean enabled = typeCaster.getBooleanProperty(value);
            config.setEnabled(enabled);
        }, Collections.emptyList()));

        consumerMap.put("prompt", new ConsumerValidator<>((config, value) -> {
            if (value != null) {
                if (!(value instanceof String)) {
                    throw new IllegalArgumentException("Query transformation prompt must be a string");
                }
                String prompt = (String) value;
                if (prompt.trim().isEmpty()) {
                    throw new IllegalArgumentException("Query transformation prompt cannot be empty");
                }
                if (prompt.length() > MAX_PROMPT_LENGTH) {
                    throw new IllegalArgumentException(
                        "Query transformation prompt exceeds maximum length of "
                        + MAX_PROMPT_LENGTH + " characters");
                }
                config.setPrompt(prompt);
            }
        }, Collections.emptyList()));
    }
}
