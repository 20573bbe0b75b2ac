package coldfusion.ai.data.parser.config;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

/**
 * Consumer for JSONParserConfig that handles CFML struct property extraction
 * and validation.
 */
public enum JSONParserConfigConsumer {
    INSTANCE;

    private final ConsumerMap<JSONParserConfig.Builder> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    JSONParserConfigConsumer() {
        consumerMap = new ConsumerMap<>();

        // formatAs: String - validation happens in config.validate()
        consumerMap.put("formatAs", new ConsumerValidator<>(
                (builder, obj) -> builder.formatAs((String) obj),
                Collections.emptyList()
        ));

        consumerMap.put("includeTypes", new ConsumerValidator<>(
                (builder, obj) -> builder.includeTypes(typeCaster.getBooleanProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put("maxDepth", new ConsumerValidator<>(
                (builder, obj) -> builder.maxDepth(typeCaster.getIntegerProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put("charset", new ConsumerValidator<>(
                (builder, obj) -> builder.charset((String) obj),
                Collections.emptyList()
        ));

        // encoding: the name the CSV parser uses for the charset (e.g. from common parserConfigs)
        consumerMap.put("encoding", new ConsumerValidator<>(
                (builder, obj) -> builder.charset((String) obj),
                Collections.emptyList()
        ));

        consumerMap.put("jsonPath", new ConsumerValidator<>(
                (builder, obj) -> builder.jsonPath(typeCaster.getStringProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put("contentKey", new ConsumerValidator<>(
                (builder, obj) -> builder.contentKey(typeCaster.getStringProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put("jsonLines", new ConsumerValidator<>(
                (builder, obj) -> builder.jsonLines(typeCaster.getBooleanProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put("metadataKeys", new ConsumerValidator<>(
                (builder, obj) -> builder.metadataKeys(typeCaster.getStringListProperty(obj)),
                Collections.emptyList()
        ));
    }

    public ConsumerMap<JSONParserConfig.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Parses and validates configuration from struct.
     *
     * @param config Map (Struct) containing configuration properties
     * @return Configured JSONParserConfig instance, or the default configuration if config is null
     * @throws IllegalArgumentException if the resulting configuration is invalid
     */
    public JSONParserConfig validateAndFill(Map config) {
        if (config == null) {
            return JSONParserConfig.defaultConfig();
        }
        JSONParserConfig.Builder builder = JSONParserConfig.builder();
        ValidatorFiller.INSTANCE.fillObject(builder, config, consumerMap);
        return builder.build();
    }
}
