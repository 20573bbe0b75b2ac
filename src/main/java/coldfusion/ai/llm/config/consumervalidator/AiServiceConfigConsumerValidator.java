/*
 * Builds one shared table that maps AI-service configuration keys to handlers, each of which
 * writes a supplied value onto an AiServiceModelConfig, optionally paired with validators. Wrapper
 * objects for chat and embedding models are unwrapped into the underlying model objects, and the
 * CHATMODEL, EMBEDDINGMODEL and EMBEDDINGSTORE handlers reject values of the wrong type with
 * FieldValidationFailedException. CHATMEMORY is a nested struct: its raw keys are first checked by
 * validateChatMemoryCrossFields, then filled into a ChatMemoryConfig through
 * ChatMemoryConfigConsumerValidator's map, then given defaults. The TOOLS and guardrail keys have
 * empty handlers, so they are accepted without changing the config.
 */
package coldfusion.ai.llm.config.consumervalidator;

import coldfusion.ai.AIConstants;
import coldfusion.ai.llm.config.AiServiceModelConfig;
import coldfusion.ai.llm.config.ChatMemoryConfig;
import coldfusion.ai.llm.modelwrapper.chatmodel.CFChatModel;
import coldfusion.ai.llm.modelwrapper.embeddingmodel.CFEmbeddingModel;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.Arrays;
import java.util.Map;

/**
 * A single-constant enum, so the table is built once, when the class initialises, and INSTANCE
 * shares it with every caller.
 */
public enum AiServiceConfigConsumerValidator {

    INSTANCE;

    /**
     * Filled only in the constructor; getConsumerMap hands out this same instance.
     */
    private final ConsumerMap<AiServiceModelConfig> consumerMap;

    AiServiceConfigConsumerValidator() {

        consumerMap = new ConsumerMap<>();

        // CHATMODEL validator
        consumerMap.put("CHATMODEL", new ConsumerValidator<>(
                (config, value) -> {
                    // instanceof is false for null as well, so a null value also lands here and
                    // the message reports "null".
                    if (!(value instanceof CFChatModel)) {
                        throw new FieldValidationFailedException(
                                "CHATMODEL must be a ChatModel() instance, received: " +
                                (value == null ? "null" : value.getClass().getSimpleName()));
                    }
                    // The chat model is always copied; the estimator and streaming model are
                    // copied only when non-null, so a null in the wrapper leaves any value already
                    // on the config untouched.
                    CFChatModel cfChatModel = (CFChatModel) value;
                    // Extract ChatModel from the wrapper
                    config.setChatModel(cfChatModel.getChatModel());
                    // Extract TokenCountEstimator if provided
                    if (cfChatModel.getTokenCountEstimator() != null) {
                        config.setTokenCountEstimator(cfChatModel.getTokenCountEstimator());
                    }
                    // Extract StreamingChatModel if provided
                    if (cfChatModel.getStreamingChatModel() != null) {
                        config.setStreamingChatModel(cfChatModel.getStreamingChatModel());
                    }
                },
                Arrays.asList(new Validator[]{NotNullValidator.INSTANCE})
        ));

        // STREAMINGHANDLER validator - CFC path of the streaming handler
        consumerMap.put("STREAMINGHANDLER", new ConsumerValidator<>(
                (config, value) -> config.setStreamingHandlerCfc(Cast._String(value)),
                Arrays.asList(new Validator[]{NonEmptyStringValidator.INSTANCE})
        ));

        // vectorStore validator - stores the value as-is
        consumerMap.put("vectorStore", new ConsumerValidator<>(
                (config, value) -> config.setVectorStoreClient(value),
                null
        ));

        // EMBEDDINGMODEL validator - stores the model wrapped by the EmbeddingModel object
        consumerMap.put("EMBEDDINGMODEL", new ConsumerValidator<>(
                (config, value) -> {
                    // Same type gate as CHATMODEL: null or any other class raises the error with
                    // its simple class name.
                    if (!(value instanceof CFEmbeddingModel)) {
                        throw new FieldValidationFailedException(
                                "EMBEDDINGMODEL must be an EmbeddingModel() instance, received: " +
                                (value == null ? "null" : value.getClass().getSimpleName()));
                    }
                    // Only the model inside the wrapper is stored, not the wrapper itself.
                    config.setEmbeddingModel(((CFEmbeddingModel) value).getEmeddingModel());
                },
                null
        ));

        // EMBEDDINGSTORE validator - stores EmbeddingStore object
        ConsumerValidator<AiServiceModelConfig, Object> embeddingStoreConsumer = new ConsumerValidator<>(
                (config, value) -> {
                    // Accepts any EmbeddingStore implementation; the raw type is kept, so no
                    // element type is checked.
                    if (!(value instanceof EmbeddingStore)) {
                        throw new FieldValidationFailedException(
                                "EMBEDDINGSTORE must be an EmbeddingStore instance, received: " +
                                (value == null ? "null" : value.getClass().getSimpleName()));
                    }
                    config.setEmbeddingStore((EmbeddingStore) value);
                },
                null
        );
        consumerMap.put("EMBEDDINGSTORE", embeddingStoreConsumer);

        // CHATMEMORY validator - nested struct with cross-field rules
        consumerMap.put("CHATMEMORY", new ConsumerValidator<>(
                (config, value) -> {
                    // Converts the struct value into a String-to-Object map so both the
                    // cross-field check and the filler work on plain map keys.
                    Map<String, Object> nestedMap = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(value);

                    // Cross-field validation using raw map keys
                    validateChatMemoryCrossFields(nestedMap);

                    // Fill and validate individual fields
                    ChatMemoryConfig chatMemoryConfig = new ChatMemoryConfig();
                    // Each nested key is applied through the chat-memory handler table; keys the
                    // struct lacks leave their fields null, which the defaults below rely on.
                    ValidatorFiller.INSTANCE.fillObject(chatMemoryConfig, nestedMap, ChatMemoryConfigConsumerValidator.INSTANCE.getConsumerMap());

                    // Apply defaults for missing fields
                    if (chatMemoryConfig.getType() == null) {
                        // This default matches the effective type assumed by
                        // validateChatMemoryCrossFields, so validation and the stored config agree
                        // when TYPE is omitted.
                        chatMemoryConfig.setType("messageWindowChatMemory");
                    }
                    if (chatMemoryConfig.getMaxMessages() == null) {
                        chatMemoryConfig.setMaxMessages(AIConstants.CHAT_MEMORY_MAX_MESSAGES_DEFAULT);
                    }
                    if (chatMemoryConfig.getPerUser() == null) {
                        chatMemoryConfig.setPerUser(false);
                    }

                    // Reached only after validation, filling and defaults succeed; if any step
                    // throws, the config's chat memory is not replaced.
                    config.setChatMemory(chatMemoryConfig);
                },
                null
        ));

        // queryCompression validator - optional struct
        consumerMap.put("queryCompression", new ConsumerValidator<>(
                (config, value) -> config.setQueryCompression((Struct) value),
                null
        ));


        // TOOLS validator - accepted but not stored here
        consumerMap.put("TOOLS", new ConsumerValidator<>(
                (config, value) -> {
                },
                null
        ));

        // INPUTGUARDRAILS validator - accepted but not stored here
        consumerMap.put("INPUTGUARDRAILS", new ConsumerValidator<>(
                (config, value) -> {
                },
                null
        ));

        // OUTPUTGUARDRAILS validator - accepted but not stored here
        consumerMap.put("OUTPUTGUARDRAILS", new ConsumerValidator<>(
                (config, value) -> {
                },
                null
        ));

        // The validator is built with the key name so its error can name MAXRESULTS; Cast._int
        // then turns the value into an int.
        consumerMap.put("MAXRESULTS", new ConsumerValidator<>(
                (config, value) -> config.setMaxResults(Cast._int(value)),
                Arrays.asList(new Validator[]{new CFPositiveIntegerValidator("MAXRESULTS")})
        ));

        // minScore is converted to a Double
        consumerMap.put("MINSCORE", new ConsumerValidator<>(
                (config, value) -> {
                    // Example: Integer 3 becomes 3.0, Double 0.8 is stored as is, and the string
                    // "0.75" is parsed through toString to 0.75; a non-numeric string makes
                    // Double.parseDouble throw NumberFormatException.
                    if (value instanceof Integer) {
                        config.setMinScore(((Integer) value).doubleValue());
                    } else if (value instanceof Double) {
                        config.setMinScore((Double) value);
                    } else {
                        config.setMinScore(Double.parseDouble(value.toString()));
                    }
                },
                null
        ));

        consumerMap.put("METADATAFILTER", new ConsumerValidator<>(
                (config, value) -> {
                    // Map is tested first, so a value that is both a Map and a Struct is stored
                    // directly without conversion; a value of any other type matches neither
                    // branch and leaves the filter unchanged.
                    if (value instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> filterMap = (Map<String, Object>) value;
                        config.setMetadataFilter(filterMap);
                    } else if (value instanceof Struct) {
                        Map<String, Object> filterMap = CFTypeConverter.structToMap((Struct) value);
                        config.setMetadataFilter(filterMap);
                    }
                },
                null
        ));

        // ingestion validator - optional struct
        consumerMap.put("ingestion", new ConsumerValidator<>(
                (config, value) -> config.setIngestion((Struct) value),
                null
        ));

        // retrievalAugmentor validator - optional struct
        consumerMap.put("retrievalAugmentor", new ConsumerValidator<>(
                (config, value) -> config.setRetrievalAugmentor((Struct) value),
                null
        ));
    }

    /**
     * Returns the shared table itself rather than a copy.
     */
    public ConsumerMap<AiServiceModelConfig> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Validates cross-field rules for ChatMemory configuration.
     * Matches the raw map keys case-insensitively.
     */
    static void validateChatMemoryCrossFields(Map<String, Object> chatMemoryMap) {
        // The last TYPE key seen wins if the map holds several spellings of it, since keys are
        // compared only after uppercasing.
        String typeValue = null;
        boolean hasMaxMessages = false;
        boolean hasMaxTokens = false;

        for (String key : chatMemoryMap.keySet()) {
            String upper = key.toUpperCase();
            if (upper.equals("TYPE".toUpperCase())) {
                Object v = chatMemoryMap.get(key);
                typeValue = v != null ? v.toString() : null;
            } else if (upper.equals("MAXMESSAGES".toUpperCase())) {
                // Only the key's presence counts here, so a MAXMESSAGES key with a null value
                // still triggers the rule below.
                hasMaxMessages = true;
            } else if (upper.equals("MAXTOKENS".toUpperCase())) {
                hasMaxTokens = true;
            }
        }

        // A missing, null or blank TYPE is treated as messageWindowChatMemory. Example:
        // {maxTokens: 500} with no type fails rule 1, {type: "tokenWindowChatMemory", maxMessages:
        // 10} fails rule 2, and any other type passes both rules.
        String effectiveType = (typeValue != null && !typeValue.isBlank()) ? typeValue : "messageWindowChatMemory";

        // 1. messageWindowChatMemory must not have maxTokens
        if (effectiveType.equalsIgnoreCase("messageWindowChatMemory") && hasMaxTokens) {
            throw new FieldValidationFailedException(
                    "MAXTOKENS is not valid for messageWindowChatMemory. Use MAXMESSAGES instead.");
        }

        // 2. tokenWindowChatMemory must not have maxMessages
        if (effectiveType.equalsIgnoreCase("tokenWindowChatMemory") && hasMaxMessages) {
            throw new FieldValidationFailedException(
                    "MAXMESSAGES is not valid for tokenWindowChatMemory. Use MAXTOKENS instead.");
        }
    }
}
