/*
 * Turns a CFML struct of CSV parser options into a CSVParserConfig. The enum's single instance
 * builds, once, a map from each option key to a setter on CSVParserConfig.Builder that first casts
 * the raw struct value. validateAndFill hands a fresh builder, the struct and that map to
 * ValidatorFiller, then builds the config. Every entry carries an empty validator list, so value
 * checks are left to the builder's build step.
 */
package coldfusion.ai.data.parser.config;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

/**
 * Consumer for CSVParserConfig that handles CFML struct property extraction
 * and validation.
 */
public enum CSVParserConfigConsumer {
    INSTANCE;

    /**
     * Filled once in the constructor; getConsumerMap hands out this same map, not a copy.
     */
    private final ConsumerMap<CSVParserConfig.Builder> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    CSVParserConfigConsumer() {
        consumerMap = new ConsumerMap<>();

        // Each lambda gets the builder being filled and the raw struct value for its key, and
        // casts that value before calling the matching setter.
        consumerMap.put(CSVParserConfig.CONFIG_DELIMITER, new ConsumerValidator<>(
                (builder, obj) -> builder.delimiter(typeCaster.getStringProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put(CSVParserConfig.CONFIG_INCLUDE_HEADER, new ConsumerValidator<>(
                (builder, obj) -> builder.includeHeader(typeCaster.getBooleanProperty(obj)),
                Collections.emptyList()
        ));

        // Passed through with a plain cast, unlike the cast-helper keys: a value that is not a
        // String fails with ClassCastException instead of being converted.
        consumerMap.put(CSVParserConfig.CONFIG_ENCODING, new ConsumerValidator<>(
                (builder, obj) -> builder.encoding((String) obj),
                Collections.emptyList()
        ));

        // charset: the name the other parsers use for the encoding (e.g. from common parserConfigs)
        consumerMap.put("charset", new ConsumerValidator<>(
                (builder, obj) -> builder.encoding((String) obj),
                Collections.emptyList()
        ));

        consumerMap.put(CSVParserConfig.CONFIG_QUOTE_CHAR, new ConsumerValidator<>(
                (builder, obj) -> builder.quoteChar(typeCaster.getStringProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put(CSVParserConfig.CONFIG_ROW_PER_DOCUMENT, new ConsumerValidator<>(
                (builder, obj) -> builder.rowPerDocument(typeCaster.getBooleanProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put(CSVParserConfig.CONFIG_SOURCE_COLUMN, new ConsumerValidator<>(
                (builder, obj) -> builder.sourceColumn(typeCaster.getStringProperty(obj)),
                Collections.emptyList()
        ));

        // The three column options are turned into a list of strings by getStringListProperty
        // before reaching the builder.
        consumerMap.put(CSVParserConfig.CONFIG_FIELD_NAMES, new ConsumerValidator<>(
                (builder, obj) -> builder.fieldNames(typeCaster.getStringListProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put(CSVParserConfig.CONFIG_CONTENT_COLUMNS, new ConsumerValidator<>(
                (builder, obj) -> builder.contentColumns(typeCaster.getStringListProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put(CSVParserConfig.CONFIG_METADATA_COLUMNS, new ConsumerValidator<>(
                (builder, obj) -> builder.metadataColumns(typeCaster.getStringListProperty(obj)),
                Collections.emptyList()
        ));
    }

    public ConsumerMap<CSVParserConfig.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Parses and validates configuration from struct.
     *
     * @param config Map (Struct) containing configuration properties
     * @return Configured CSVParserConfig instance, or the default configuration if config is null
     * @throws IllegalArgumentException if the resulting configuration is invalid
     */
    public CSVParserConfig validateAndFill(Map config) {
        // A null struct returns the defaults directly instead of building from an empty builder.
        if (config == null) {
            return CSVParserConfig.defaultConfig();
        }
        // A new builder per call keeps configs from separate calls apart, since each setter only
        // touches the builder it is given.
        CSVParserConfig.Builder builder = CSVParserConfig.builder();
        ValidatorFiller.INSTANCE.fillObject(builder, config, consumerMap);
        return builder.build();
    }
}
