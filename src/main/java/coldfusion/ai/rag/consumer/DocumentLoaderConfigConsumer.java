/*
 * Maps a loader-settings Struct onto a DocumentLoaderConfig: the source to read from, the parser
 * to use and its settings, and URL request options. The single enum constant builds its
 * ConsumerMap once in the constructor, and getConsumerMap exposes it to callers that fill the
 * config.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.data.loader.config.URLRequestOptions;
import coldfusion.ai.rag.model.DocumentLoaderConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Struct;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Enum implementation of ConsumerMap for DocumentLoaderConfig creation and validation.
 */
public enum DocumentLoaderConfigConsumer {

    INSTANCE;

    // Field key constants
    private static final String SOURCE_TYPE_KEY = "sourceType";
    private static final String PARSER_TYPE_KEY = "parserType";
    private static final String PARSER_CONFIGS_KEY = "parserConfigs";
    private static final String REQUEST_OPTIONS_KEY = "requestOptions";

    private final ConsumerMap<DocumentLoaderConfig> consumerMap;
    private final FieldTypecastUtil typeCaster;

    DocumentLoaderConfigConsumer() {
        this.consumerMap = new ConsumerMap<>();
        this.typeCaster = FieldTypecastUtil.INSTANCE;

        // sourceType validator
        Set<String> allowedSourceTypes = new HashSet<>(Arrays.asList("filesystem", "url"));
        // sourceType must be a non-empty string that is in the allowed set of "filesystem" and
        // "url", checked by EnumValidator under the key name sourceType. By contrast, parserType
        // below has no validator, so any string is stored.
        consumerMap.put(SOURCE_TYPE_KEY, new ConsumerValidator<>(
                (config, value) -> config.setSourceType(typeCaster.getStringProperty(value)),
                Arrays.asList(new Validator[]{NonEmptyStringValidator.INSTANCE, new EnumValidator(allowedSourceTypes, SOURCE_TYPE_KEY)})
        ));

        // parserType validator
        consumerMap.put(PARSER_TYPE_KEY, new ConsumerValidator<>(
                (config, value) -> config.setParserType(typeCaster.getStringProperty(value)),
                Collections.emptyList()
        ));

        // parserConfigs validator
        consumerMap.put(PARSER_CONFIGS_KEY, new ConsumerValidator<>(
                (config, value) -> {
                    // Only a Struct is kept as parser configuration; other types are skipped.
                    if (value instanceof Struct) {
                        config.setParserConfigs((Struct) value);
                    }
                },
                Collections.emptyList()
        ));

        // requestOptions validator
        consumerMap.put(REQUEST_OPTIONS_KEY, new ConsumerValidator<>(
                (config, value) -> {
                    // Any Map is accepted here, and it is converted once into URLRequestOptions
                    // through fromStruct. Values that are not a Map leave the options unset.
                    if (value instanceof Map) {
                        config.setRequestOptions(URLRequestOptions.fromStruct((Map) value));
                    }
                },
                Collections.emptyList()
        ));
    }

    public ConsumerMap<DocumentLoaderConfig> getConsumerMap() {
        return consumerMap;
    }
}
