/*
 * Maps a CFML struct onto PropertiesParserConfig.Builder and serves as the implementation of
 * PropertiesParserConfig.fromStruct. The single enum instance registers five consumers once, keyed
 * by literal strings that match the names toStruct writes. validateAndFill creates a new builder
 * per call, lets ValidatorFiller apply the consumers, and then builds it, so any returned config
 * has passed PropertiesParserConfig.validate().
 */
package coldfusion.ai.data.parser.config;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import java.util.Collections;
import java.util.Map;

/**
 * Consumer for PropertiesParserConfig that handles CFML struct property extraction
 * and validation.
 */
public enum PropertiesParserConfigConsumer {
    INSTANCE;
    private final ConsumerMap<PropertiesParserConfig.Builder> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    PropertiesParserConfigConsumer() {
        consumerMap = new ConsumerMap<>();

        // String options are cast directly, so a non-String value, such as a number given for
        // groupSeparator, fails with ClassCastException when its consumer is applied.
        consumerMap.put("formatAs", new ConsumerValidator<>(
                (builder, obj) -> builder.formatAs((String) obj),
                Collections.emptyList()
        ));

        consumerMap.put("groupSeparator", new ConsumerValidator<>(
                (builder, obj) -> builder.groupSeparator((String) obj),
                Collections.emptyList()
        ));

        // Booleans are converted by typeCaster.getBooleanProperty instead of a cast; no per-key
        // validators are attached, so the checks left are those in validate() during build().
        consumerMap.put("sortKeys", new ConsumerValidator<>(
                (builder, obj) -> builder.sortKeys(typeCaster.getBooleanProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put("naturalLanguage", new ConsumerValidator<>(
                (builder, obj) -> builder.naturalLanguage(typeCaster.getBooleanProperty(obj)),
                Collections.emptyList()
        ));

        consumerMap.put("charset", new ConsumerValidator<>(
                (builder, obj) -> builder.charset((String) obj),
                Collections.emptyList()
        ));
    }

    /**
     * Returns the shared map itself, so any change a caller makes to it affects all later calls.
     */
    public ConsumerMap<PropertiesParserConfig.Builder> getConsumerMap() {
        return consumerMap;
    }

    public PropertiesParserConfig validateAndFill(Map config) {
        // A null struct returns the validated defaults directly, without calling the filler.
        if (config == null) {
            return PropertiesParserConfig.defaultConfig();
        }
        PropertiesParserConfig.Builder builder = PropertiesParserConfig.builder();
        ValidatorFiller.INSTANCE.fillObject(builder, config, consumerMap);
        return builder.build();
    }
}
