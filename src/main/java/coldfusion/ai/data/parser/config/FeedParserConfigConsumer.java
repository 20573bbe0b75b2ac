/*
 * Turns a loosely typed Map of settings into a FeedParserConfig by way of its builder. A single
 * enum instance builds a table once. The table links the four keys includeMetadata, maxEntries,
 * formatAs and charset to lambdas that convert each raw value and pass it to the matching builder
 * setter. validateAndFill makes a fresh builder for each call and hands it, with the map and the
 * table, to ValidatorFiller before building, so the table is shared across calls but builder state
 * is not.
 */
package coldfusion.ai.data.parser.config;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

/** Consumer for fillObject support for FeedParserConfig. */
public enum FeedParserConfigConsumer {

    INSTANCE;

    /**
     * Built once in the constructor and reused by every call; each entry's lambda gets the builder
     * for the current call and the raw map value.
     */
    private final ConsumerMap<FeedParserConfig.Builder> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    FeedParserConfigConsumer() {
        // Booleans and integers go through FieldTypecastUtil, while strings are cast directly, so
        // a non-String formatAs or charset value fails with ClassCastException.
        consumerMap = new ConsumerMap<>();

        // Boolean: includeMetadata
        consumerMap.put(
                "includeMetadata",
                new ConsumerValidator<>(
                        (builder, value) ->
                                builder.includeMetadata(typeCaster.getBooleanProperty(value)),
                        Collections.emptyList()));

        // Integer: maxEntries
        consumerMap.put(
                "maxEntries",
                new ConsumerValidator<>(
                        (builder, value) ->
                                builder.maxEntries(typeCaster.getIntegerProperty(value)),
                        Collections.emptyList()));

        // String: formatAs - validation happens in config.validate()
        consumerMap.put(
                "formatAs",
                new ConsumerValidator<>(
                        (builder, value) -> builder.formatAs((String) value),
                        Collections.emptyList()));

        // String: charset
        consumerMap.put(
                "charset",
                new ConsumerValidator<>(
                        (builder, value) -> builder.charset((String) value),
                        Collections.emptyList()));
    }

    /** Returns the ConsumerMap for this config type. */
    public ConsumerMap<FeedParserConfig.Builder> getConsumerMap() {
        return consumerMap;
    }

    /** Fills a FeedParserConfig from a Map, coercing values to Java types; a null map yields the default config. */
    @SuppressWarnings("unchecked")
    public FeedParserConfig validateAndFill(Map config) {
        // A null map returns defaultConfig without creating a builder, whereas an empty map still
        // goes through builder() and build().
        if (config == null) {
            return FeedParserConfig.defaultConfig();
        }

        FeedParserConfig.Builder builder = FeedParserConfig.builder();
        ValidatorFiller.INSTANCE.fillObject(builder, config, consumerMap);
        return builder.build();
    }
}
