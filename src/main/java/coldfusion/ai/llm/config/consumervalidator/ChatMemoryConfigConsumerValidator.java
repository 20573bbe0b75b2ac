/*
 * Builds, once per JVM as an enum singleton, a table that maps each upper-case chat memory setting
 * name to a setter on ChatMemoryConfig, paired with validators for the raw value. The constructor
 * fills the table, and callers reach it through getConsumerMap.
 */
package coldfusion.ai.llm.config.consumervalidator;

import coldfusion.ai.llm.config.ChatMemoryConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.CFStrictPositiveIntegerValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Cast;

import java.util.Arrays;
import java.util.Set;

public enum ChatMemoryConfigConsumerValidator {

    INSTANCE;

    private final ConsumerMap<ChatMemoryConfig> consumerMap;

    ChatMemoryConfigConsumerValidator() {

        consumerMap = new ConsumerMap<>();

        // TYPE accepts only messageWindowChatMemory or tokenWindowChatMemory, and the string is
        // stored as given.
        consumerMap.put("TYPE", new ConsumerValidator<>(
                (config, value) -> config.setType(Cast._String(value)),
                Arrays.asList(new Validator[]{new EnumValidator(
                        Set.of("messageWindowChatMemory", "tokenWindowChatMemory"), "TYPE")})
        ));

        // MAXMESSAGES and MAXTOKENS must be strictly positive integers, so 0 or -1 fail
        // validation.
        consumerMap.put("MAXMESSAGES", new ConsumerValidator<>(
                (config, value) -> config.setMaxMessages(Cast._int(value)),
                Arrays.asList(new Validator[]{new CFStrictPositiveIntegerValidator("MAXMESSAGES")})
        ));

        consumerMap.put("MAXTOKENS", new ConsumerValidator<>(
                (config, value) -> config.setMaxTokens(Cast._int(value)),
                Arrays.asList(new Validator[]{new CFStrictPositiveIntegerValidator("MAXTOKENS")})
        ));

        // PERUSER takes any value that the boolean validator accepts, and Cast._boolean converts
        // it.
        consumerMap.put("PERUSER", new ConsumerValidator<>(
                (config, value) -> config.setPerUser(Cast._boolean(value)),
                Arrays.asList(new Validator[]{CFBooleanValidator.INSTANCE})
        ));

        // PERSISTENTSTORE rejects an empty string.
        consumerMap.put("PERSISTENTSTORE", new ConsumerValidator<>(
                (config, value) -> config.setPersistentStore(Cast._String(value)),
                Arrays.asList(new Validator[]{NonEmptyStringValidator.INSTANCE})
        ));
    }

    /**
     * Returns the single shared map itself rather than a copy, so any change a caller makes is
     * seen by every later caller.
     */
    public ConsumerMap<ChatMemoryConfig> getConsumerMap() {
        return consumerMap;
    }
}
