/*
 * Builds one shared table that maps each uppercase chat-model setting name to a ConsumerValidator,
 * pairing a setter lambda for ChatModelConfig with an optional list of validators. Each lambda
 * converts the raw value through FieldTypecastUtil as a string, integer, double, boolean, list or
 * map, then calls the matching setter. Several keys are aliases that write the same field.
 * HTTPCLIENT recurses into a nested map using the HTTP client table. Callers get the table through
 * getConsumerMap on the single enum constant and pass it to code such as
 * ValidatorFiller.fillObject, as the HTTPCLIENT entry does.
 */
package coldfusion.ai.llm.config.consumervalidator;

import coldfusion.ai.AIConstants;
import coldfusion.ai.llm.config.ChatModelConfig;
import coldfusion.ai.llm.config.HttpClientBuilderConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.CFNonNegativeDoubleValidator;
import coldfusion.cloud.validator.CFPositiveIntegerValidator;
import coldfusion.cloud.validator.CFStrictPositiveIntegerValidator;
import coldfusion.cloud.validator.DoubleRangeValidator;
import coldfusion.cloud.validator.EmptyListValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.cloud.validator.IntegerRangeValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Cast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A single-constant enum, so the table is built once, when the enum class is initialised, and
 * every caller shares that one instance.
 */
public enum ChatModelConfigConsumerValidator {
    INSTANCE;

    /**
     * Filled only in the constructor and handed out as-is, so it holds every key this enum
     * recognises.
     */
    private final ConsumerMap<ChatModelConfig> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    /**
     * Registration order has no effect on lookup; each key is put once, and the aliases below are
     * separate keys that reach the same setter.
     */
    ChatModelConfigConsumerValidator() {
        this.consumerMap = new ConsumerMap<>();

        // PROVIDER and MODELNAME are the only keys listing NotNullValidator; the other keys do not
        // include it in their lists.
        consumerMap.put("PROVIDER", new ConsumerValidator<>(
                (cfg, val) -> cfg.setProvider(typeCaster.getStringProperty(val)),
                Arrays.<Validator>asList(NotNullValidator.INSTANCE, NonEmptyStringValidator.INSTANCE)));

        // APIKEY passes null instead of a validator list, so nothing in this table checks it;
        // LOGITBIAS, METADATA and HTTPCLIENT do the same.
        consumerMap.put("APIKEY", new ConsumerValidator<>(
                (cfg, val) -> cfg.setApiKey(typeCaster.getStringProperty(val)),
                null));

        consumerMap.put("MODELNAME", new ConsumerValidator<>(
                (cfg, val) -> cfg.setModelName(typeCaster.getStringProperty(val)),
                Arrays.<Validator>asList(NotNullValidator.INSTANCE, NonEmptyStringValidator.INSTANCE)));

        consumerMap.put("BASEURL", new ConsumerValidator<>(
                (cfg, val) -> cfg.setBaseUrl(typeCaster.getStringProperty(val)),
                Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));

        // TOPK, SEED, MAXRETRIES and TIMEOUT use CFPositiveIntegerValidator, while MAXTOKENS and
        // NUMCTX use CFStrictPositiveIntegerValidator.
        consumerMap.put("TOPK", new ConsumerValidator<>(
                (cfg, val) -> cfg.setTopK(typeCaster.getIntegerProperty(val)),
                Arrays.<Validator>asList(new CFPositiveIntegerValidator("TOPK"))));

        consumerMap.put("TOPP", new ConsumerValidator<>(
                (cfg, val) -> cfg.setTopP(typeCaster.getDoubleProperty(val)),
                Arrays.<Validator>asList(new DoubleRangeValidator("TOPP", AIConstants.TOP_P_MIN, AIConstants.TOP_P_MAX))));

        consumerMap.put("TEMPERATURE", new ConsumerValidator<>(
                (cfg, val) -> cfg.setTemperature(typeCaster.getDoubleProperty(val)),
                Arrays.<Validator>asList(new CFNonNegativeDoubleValidator("TEMPERATURE"))));

        consumerMap.put("REPEATPENALTY", new ConsumerValidator<>(
                (cfg, val) -> cfg.setRepeatPenalty(typeCaster.getDoubleProperty(val)),
                Arrays.<Validator>asList(new DoubleRangeValidator("REPEATPENALTY", AIConstants.PENALTY_MIN, AIConstants.PENALTY_MAX))));

        consumerMap.put("RESPONSEFORMAT", new ConsumerValidator<>(
                (cfg, val) -> cfg.setResponseFormat(typeCaster.getStringProperty(val)),
                Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));

        consumerMap.put("SEED", new ConsumerValidator<>(
                (cfg, val) -> cfg.setSeed(typeCaster.getIntegerProperty(val)),
                Arrays.<Validator>asList(new CFPositiveIntegerValidator("SEED"))));

        consumerMap.put("PRESENCEPENALTY", new ConsumerValidator<>(
                (cfg, val) -> cfg.setPresencePenalty(typeCaster.getDoubleProperty(val)),
                Arrays.<Validator>asList(new DoubleRangeValidator("PRESENCEPENALTY", AIConstants.PENALTY_MIN, AIConstants.PENALTY_MAX))));

        consumerMap.put("MAXTOKENS", new ConsumerValidator<>(
                (cfg, val) -> cfg.setMaxTokens(typeCaster.getIntegerProperty(val)),
                Arrays.<Validator>asList(new CFStrictPositiveIntegerValidator("MAXTOKENS"))));

        consumerMap.put("MAXRETRIES", new ConsumerValidator<>(
                (cfg, val) -> cfg.setMaxRetries(typeCaster.getIntegerProperty(val)),
                Arrays.<Validator>asList(new CFPositiveIntegerValidator("MAXRETRIES"))));

        consumerMap.put("TIMEOUT", new ConsumerValidator<>(
                (cfg, val) -> cfg.setTimeout(typeCaster.getIntegerProperty(val)),
                Arrays.<Validator>asList(new CFPositiveIntegerValidator("TIMEOUT"))));

        consumerMap.put("LOGREQUESTS", new ConsumerValidator<>(
                (cfg, val) -> cfg.setLogRequests(typeCaster.getBooleanProperty(val)),
                Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));

        consumerMap.put("LOGRESPONSES", new ConsumerValidator<>(
                (cfg, val) -> cfg.setLogResponses(typeCaster.getBooleanProperty(val)),
                Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));

        // STOP carries two validators: an inline type check on the raw value, then
        // EmptyListValidator.
        consumerMap.put("STOP", new ConsumerValidator<>(
                (cfg, val) -> cfg.setStop(typeCaster.getListProperty(val)),
                Arrays.<Validator>asList(obj -> {
                    // A null value passes this check, but any non-null value that is not a List is
                    // rejected. For example, a single string "END" fails here with the class name
                    // String in the message.
                    if (obj != null && !(obj instanceof List)) {
                        throw new FieldValidationFailedException("STOP must be an array of strings, but received: " + obj.getClass().getSimpleName());
                    }
                    // Each element must be a String or null. For example, ["a", 3] fails on the
                    // second item, and the message names Integer.
                    if (obj instanceof List) {
                        for (Object item : (List<?>) obj) {
                            if (item != null && !(item instanceof String)) {
                                throw new FieldValidationFailedException("STOP array must contain only strings, found: " + item.getClass().getSimpleName());
                            }
                        }
                    }
                    // Reached only when the value is null or a List with no non-String items; any
                    // other value has already thrown.
                    return true;
                }, new EmptyListValidator("STOP"))));

        consumerMap.put("LOGITBIAS", new ConsumerValidator<>(
                (cfg, val) -> cfg.setLogitbias(typeCaster.getMapProperty(val)),
                null));

        consumerMap.put("METADATA", new ConsumerValidator<>(
                (cfg, val) -> cfg.setMetaData(typeCaster.getMapProperty(val)),
                null));

        consumerMap.put("SERVICEVERSION", new ConsumerValidator<>(
                (cfg, val) -> cfg.setServiceVersion(typeCaster.getStringProperty(val)),
                Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));

        consumerMap.put("USER", new ConsumerValidator<>(
                (cfg, val) -> cfg.setUser(typeCaster.getStringProperty(val)),
                Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));

        consumerMap.put("ORGANIZATIONID", new ConsumerValidator<>(
                (cfg, val) -> cfg.setOrganizationId(typeCaster.getStringProperty(val)),
                Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));

        consumerMap.put("PROJECTID", new ConsumerValidator<>(
                (cfg, val) -> cfg.setProjectId(typeCaster.getStringProperty(val)),
                Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));

        consumerMap.put("PARALLELTOOLCALLS", new ConsumerValidator<>(
                (cfg, val) -> cfg.setParallelToolCalls(typeCaster.getBooleanProperty(val)),
                Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));

        consumerMap.put("STRICTTOOLS", new ConsumerValidator<>(
                (cfg, val) -> cfg.setStrictTools(typeCaster.getBooleanProperty(val)),
                Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));

        consumerMap.put("STRICTJSONSCHEMA", new ConsumerValidator<>(
                (cfg, val) -> cfg.setStrictJsonSchema(typeCaster.getBooleanProperty(val)),
                Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));

        consumerMap.put("APIVERSION", new ConsumerValidator<>(
                (cfg, val) -> cfg.setApiVersion(typeCaster.getStringProperty(val)),
                Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));

        consumerMap.put("BETA", new ConsumerValidator<>(
                (cfg, val) -> cfg.setBeta(typeCaster.getStringProperty(val)),
                Arrays.<Validator>asList(NonEmptyStringValidator.INSTANCE)));

        // CACHESYSTEMMESSAGES and CACHESYSTEMPROMPT both call setCacheSystemMessages, so either
        // key sets the same flag.
        consumerMap.put("CACHESYSTEMMESSAGES", new ConsumerValidator<>(
                (cfg, val) -> cfg.setCacheSystemMessages(typeCaster.getBooleanProperty(val)),
                Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));

        consumerMap.put("CACHESYSTEMPROMPT", new ConsumerValidator<>(
                (cfg, val) -> cfg.setCacheSystemMessages(typeCaster.getBooleanProperty(val)),
                Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));

        consumerMap.put("CACHETOOLS", new ConsumerValidator<>(
                (cfg, val) -> cfg.setCacheTools(typeCaster.getBooleanProperty(val)),
                Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));

        // The value is lower-cased before it is stored, so "ENABLED" and "enabled" end up as the
        // same stored string; EnumValidator checks against THINKING_TYPE_ALLOWED_VALUES.
        consumerMap.put("THINKINGTYPE", new ConsumerValidator<>(
                (cfg, val) -> cfg.setThinkingType(typeCaster.getStringProperty(val).toLowerCase()),
                Arrays.<Validator>asList(new EnumValidator(
                        AIConstants.THINKING_TYPE_ALLOWED_VALUES, "THINKINGTYPE"))));

        // THINKINGBUDGETTOKENS and THINKINGBUDGET both write setThinkingBudgetTokens. The range
        // has a minimum and a null maximum, which leaves no upper limit in this entry.
        consumerMap.put("THINKINGBUDGETTOKENS", new ConsumerValidator<>(
                (cfg, val) -> cfg.setThinkingBudgetTokens(typeCaster.getIntegerProperty(val)),
                Arrays.<Validator>asList(new IntegerRangeValidator(
                        "THINKINGBUDGETTOKENS",
                        AIConstants.THINKING_BUDGET_TOKENS_MIN,
                        null))));

        consumerMap.put("THINKINGBUDGET", new ConsumerValidator<>(
                (cfg, val) -> cfg.setThinkingBudgetTokens(typeCaster.getIntegerProperty(val)),
                Arrays.<Validator>asList(new IntegerRangeValidator(
                        "THINKINGBUDGET",
                        AIConstants.THINKING_BUDGET_TOKENS_MIN,
                        null))));

        // STOPSEQUENCES writes the same field as STOP, but it lists only EmptyListValidator,
        // without the String-element check that STOP adds.
        consumerMap.put("STOPSEQUENCES", new ConsumerValidator<>(
                (cfg, val) -> cfg.setStop(typeCaster.getListProperty(val)),
                Arrays.<Validator>asList(new EmptyListValidator("STOPSEQUENCES"))));

        consumerMap.put("SAFEPROMPT", new ConsumerValidator<>(
                (cfg, val) -> cfg.setSafePrompt(typeCaster.getBooleanProperty(val)),
                Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));

        consumerMap.put("ALLOWCODEEXECUTION", new ConsumerValidator<>(
                (cfg, val) -> cfg.setAllowCodeExecution(typeCaster.getBooleanProperty(val)),
                Arrays.<Validator>asList(CFBooleanValidator.INSTANCE)));

        // NUMPREDICT writes maxTokens, the same field as MAXTOKENS, but uses different validators:
        // a lower bound from NUM_PREDICT_MIN with no upper bound, plus a separate rule against
        // zero.
        consumerMap.put("NUMPREDICT", new ConsumerValidator<>(
                (cfg, val) -> cfg.setMaxTokens(typeCaster.getIntegerProperty(val)),
                Arrays.<Validator>asList(
                        new IntegerRangeValidator("NUMPREDICT", AIConstants.NUM_PREDICT_MIN, null),
                        obj -> {
                            // Cast._int converts the raw value before the comparison, so 0 is
                            // rejected here even when NUM_PREDICT_MIN is at or below zero. The
                            // message names -1 and -2 as the special values.
                            if (obj != null && Cast._int(obj) == 0) {
                                throw new FieldValidationFailedException(
                                        "NUMPREDICT cannot be 0. Use -1 for unlimited, -2 for fill context, or a positive integer.");
                            }
                            return true;
                        })));

        consumerMap.put("NUMCTX", new ConsumerValidator<>(
                (cfg, val) -> cfg.setNumCtx(typeCaster.getIntegerProperty(val)),
                Arrays.<Validator>asList(new CFStrictPositiveIntegerValidator("NUMCTX"))));

        // MINP's bounds of 0.0 and 1.0 are written inline rather than taken from AIConstants as
        // TOPP's are.
        consumerMap.put("MINP", new ConsumerValidator<>(
                (cfg, val) -> cfg.setMinP(typeCaster.getDoubleProperty(val)),
                Arrays.<Validator>asList(new DoubleRangeValidator("MINP", 0.0, 1.0))));

        consumerMap.put("REPEATLASTN", new ConsumerValidator<>(
                (cfg, val) -> cfg.setRepeatLastN(typeCaster.getIntegerProperty(val)),
                Arrays.<Validator>asList(new IntegerRangeValidator("REPEATLASTN", AIConstants.REPEAT_LAST_N_MIN, null))));

        // ======================================================================================
        // == Nested Configs
        // ======================================================================================
        consumerMap.put("HTTPCLIENT", new ConsumerValidator<>((config, value) -> {
            // The raw value is converted into a String-keyed map that holds the nested HTTP client
            // settings.
            Map<String, Object> nestedMap = FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(value);
            // A new HttpClientBuilderConfig is set before filling, so settings from any earlier
            // HTTPCLIENT value are discarded rather than merged.
            config.setHttpClientBuilderConfig(new HttpClientBuilderConfig());
            // The target is read back through the getter, which is why the new object must be set
            // first. The nested keys are applied using the HTTP client table, not this table.
            ValidatorFiller.INSTANCE.fillObject(config.getHttpClientBuilderConfig(), nestedMap, HttpClientConfigConsumerValidator.INSTANCE.getConsumerMap());
        }, null));
    }

    /**
     * Returns the map built in the constructor itself, not a copy.
     */
    public ConsumerMap<ChatModelConfig> getConsumerMap() {
        return this.consumerMap;
    }
}
