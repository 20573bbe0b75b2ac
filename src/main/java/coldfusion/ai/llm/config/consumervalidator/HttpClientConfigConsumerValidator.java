/*
 * Maps the EXECUTORPOOL and PROXY fields of an HTTP client config to consumers. Each consumer
 * turns the value into a string-keyed map, attaches a fresh nested config object, and fills it
 * through the nested type's own consumer map. The proxy branch then checks cross-field proxy rules
 * on the filled object.
 */
package coldfusion.ai.llm.config.consumervalidator;

import coldfusion.ai.llm.config.ExecutorPoolConfig;
import coldfusion.ai.llm.config.HttpClientBuilderConfig;
import coldfusion.ai.llm.config.ProxyConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Map;

public enum HttpClientConfigConsumerValidator {
    INSTANCE;

    private final ConsumerMap<HttpClientBuilderConfig> consumerMap;

    HttpClientConfigConsumerValidator() {
        this.consumerMap = new ConsumerMap<>();

        consumerMap.put("EXECUTORPOOL", new ConsumerValidator<>((config, value) -> {
            Map<String, Object> nestedMap = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(value);
            // A new ExecutorPoolConfig replaces any earlier one, so the nested fill never merges
            // into a previous pool config.
            config.setExecutorPool(new ExecutorPoolConfig());
            ValidatorFiller.INSTANCE.fillObject(config.getExecutorPool(), nestedMap, ExecutorPoolConfigConsumerValidator.INSTANCE.getConsumerMap());
        }, null));

        consumerMap.put("PROXY", new ConsumerValidator<>((config, value) -> {
            Map<String, Object> nestedMap = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(value);
            config.setProxy(new ProxyConfig());
            ValidatorFiller.INSTANCE.fillObject(config.getProxy(), nestedMap, ProxyConfigConsumerValidator.INSTANCE.getConsumerMap());
            // This runs only after all proxy fields are filled, because the rules span several
            // fields of the proxy config.
            ProxyConfigConsumerValidator.validateCrossFieldRules(config.getProxy());
        }, null));
    }

    public ConsumerMap<HttpClientBuilderConfig> getConsumerMap() {
        return this.consumerMap;
    }
}
