/*
 * Builds a singleton map that links the field name SIZE to a setter on ExecutorPoolConfig, which
 * is used to fill a pool config from a string-keyed map of user input.
 */
package coldfusion.ai.llm.config.consumervalidator;

import coldfusion.ai.llm.config.ExecutorPoolConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;

import java.util.Collections;

public enum ExecutorPoolConfigConsumerValidator {

    INSTANCE;

    private final ConsumerMap<ExecutorPoolConfig> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    ExecutorPoolConfigConsumerValidator() {
        this.consumerMap = new ConsumerMap<>();

        // The value is cast to an integer for setSize and is paired with a positive-integer
        // validator labelled SIZE.
        consumerMap.put("SIZE", new ConsumerValidator<>(
                (cfg, val) -> cfg.setSize(typeCaster.getIntegerProperty(val)),
                Collections.singletonList(new CFPositiveIntegerValidator("SIZE"))));
    }

    public ConsumerMap<ExecutorPoolConfig> getConsumerMap() {
        return this.consumerMap;
    }
}
