package coldfusion.ai.data.parser.config;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

/**
 * Consumer for XMLParserConfig.
 *
 * Defines validation and field binding for XML parser configuration.
 */
public enum XMLParserConfigConsumer {
    INSTANCE;

    private final ConsumerMap<XMLParserConfig.Builder> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    XMLParserConfigConsumer() {
        this.consumerMap = new ConsumerMap<>();

        // formatAs: String
        consumerMap.put("formatAs", new ConsumerValidator<>(
                (b, v) -> b.formatAs((String) v),
                Collections.emptyList()
        ));

        // includeAttributes: Boolean
        consumerMap.put("includeAttributes", new ConsumerValidator<>(
                (b, v) -> b.includeAttributes(typeCaster.getBooleanProperty(v)),
                Collections.emptyList()
        ));

        // maxDepth: Integer
        consumerMap.put("maxDepth", new ConsumerValidator<>(
                (b, v) -> b.maxDepth(typeCaster.getIntegerProperty(v)),
                Collections.emptyList()
        ));

        // charset: String
        consumerMap.put("charset", new ConsumerValidator<>(
                (b, v) -> b.charset((String) v),
                Collections.emptyList()
        ));

        // maxContentSize: Long
        consumerMap.put("maxContentSize", new ConsumerValidator<>(
                (b, v) -> b.maxContentSize(typeCaster.getLongProperty(v)),
                Collections.emptyList()
        ));
    }

    /**
     * Gets the consumer map for XML parser config fields.
     */
    public ConsumerMap<XMLParserConfig.Builder> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Validates and fills XML parser config from a map.
     *
     * @param config Source configuration map
     * @return Validated XML parser configuration
     */
    public XMLParserConfig validateAndFill(Map config) {
        if (config == null) {
            return XMLParserConfig.defaultConfig();
        }

        XMLParserConfig.Builder builder = XMLParserConfig.builder();
        ValidatorFiller.INSTANCE.fillObject(builder, config, consumerMap);
        return builder.build();
    }
}
