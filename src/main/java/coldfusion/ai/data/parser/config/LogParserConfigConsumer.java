package coldfusion.ai.data.parser.config;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

/** Consumer for fillObject support for LogParserConfig. */
@Deprecated
public enum LogParserConfigConsumer {

    INSTANCE;

    /**
     * Shared by every validateAndFill call, because the enum constructor runs only once for the
     * single INSTANCE.
     */
    private final ConsumerMap<LogParserConfig.Builder> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    LogParserConfigConsumer() {
        // Four of the six entries cast the raw value straight to String, so a number or boolean
        // supplied for logFormat, pattern, filterLevel or charset throws ClassCastException; only
        // maxLines and includeThreadId are converted through FieldTypecastUtil.
        consumerMap = new ConsumerMap<>();

        // String: logFormat
        consumerMap.put(
                "logFormat",
                new ConsumerValidator<>(
                        (builder, value) -> builder.logFormat((String) value),
                        Collections.emptyList()));

        // String: pattern
        consumerMap.put(
                "pattern",
                new ConsumerValidator<>(
                        (builder, value) -> builder.pattern((String) value),
                        Collections.emptyList()));

        // String: filterLevel
        consumerMap.put(
                "filterLevel",
                new ConsumerValidator<>(
                        (builder, value) -> builder.filterLevel((String) value),
                        Collections.emptyList()));

        // Integer: maxLines
        consumerMap.put(
                "maxLines",
                new ConsumerValidator<>(
                        (builder, value) ->
                                builder.maxLines(typeCaster.getIntegerProperty(value)),
                        Collections.emptyList()));

        // Boolean: includeThreadId
        consumerMap.put(
                "includeThreadId",
                new ConsumerValidator<>(
                        (builder, value) ->
                                builder.includeThreadId(typeCaster.getBooleanProperty(value)),
                        Collections.emptyList()));

        // String: charset
        consumerMap.put(
                "charset",
                new ConsumerValidator<>(
                        (builder, value) -> builder.charset((String) value),
                        Collections.emptyList()));
    }

    /** Returns the ConsumerMap for this config type. */
    public ConsumerMap<LogParserConfig.Builder> getConsumerMap() {
        return consumerMap;
    }

    /** Fills a LogParserConfig from a Map, coercing values to Java types; a null map yields the default config. */
    @SuppressWarnings("unchecked")
    public LogParserConfig validateAndFill(Map config) {
        // A null map short-circuits to defaultConfig, so the builder and the consumer table are
        // never consulted for it.
        if (config == null) {
            return LogParserConfig.defaultConfig();
        }

        // The builder is fresh for each call, so values from one map never carry over into a
        // config built from another.
        LogParserConfig.Builder builder = LogParserConfig.builder();
        ValidatorFiller.INSTANCE.fillObject(builder, config, consumerMap);
        return builder.build();
    }
}
