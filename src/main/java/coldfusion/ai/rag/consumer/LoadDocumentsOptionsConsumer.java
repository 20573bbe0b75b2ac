/*
 * Builds the key-to-setter map that copies loadDocuments() options from a Struct onto a
 * LoadDocumentsOptions object. recursive and reload are copied as validated booleans, pattern as a
 * string, and metadata as a Struct. The map is created once in the enum singleton and returned by
 * getConsumerMap.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.model.LoadDocumentsOptions;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.runtime.Struct;

import java.util.Collections;

/**
 * Consumer for advanced loadDocuments() options.
 */
public enum LoadDocumentsOptionsConsumer {
    INSTANCE;

    private static final String RECURSIVE_KEY = "recursive";
    private static final String PATTERN_KEY = "pattern";
    private static final String RELOAD_KEY = "reload";
    private static final String METADATA_KEY = "metadata";
    
    private final ConsumerMap<LoadDocumentsOptions> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    LoadDocumentsOptionsConsumer() {
        this.consumerMap = new ConsumerMap<>();

        consumerMap.put(RECURSIVE_KEY, new ConsumerValidator<>(
                (options, value) -> {
                    // recursive and reload follow the same pattern: CFBooleanValidator checks the
                    // value, then getBooleanProperty converts it.
                    options.setRecursive(typeCaster.getBooleanProperty(value));
                },
                Collections.singletonList(CFBooleanValidator.INSTANCE)
        ));

        consumerMap.put(PATTERN_KEY, new ConsumerValidator<>(
                (options, value) -> {
                    // pattern has no validators, so any value is converted with getStringProperty.
                    options.setPattern(typeCaster.getStringProperty(value));
                },
                Collections.emptyList()
        ));

        consumerMap.put(RELOAD_KEY, new ConsumerValidator<>(
                (options, value) -> {
                    options.setReload(typeCaster.getBooleanProperty(value));
                },
                Collections.singletonList(CFBooleanValidator.INSTANCE)
        ));

        consumerMap.put(METADATA_KEY, new ConsumerValidator<>(
            (options, value) -> {
                // A metadata value that is not a Struct is silently ignored rather than rejected,
                // because the validator list is empty and setUserMetadata is never reached.
                if (value instanceof Struct) {
                    options.setUserMetadata((Struct) value);
                }
            },
            Collections.emptyList()
        ));
    }

    public ConsumerMap<LoadDocumentsOptions> getConsumerMap() {
        return consumerMap;
    }
}
