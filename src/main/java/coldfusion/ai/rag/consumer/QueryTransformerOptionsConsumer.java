/*
 * Builds a QueryTransformerOptions from a user struct through one shared map of per-key consumers.
 * The common fields come from BaseQueryTransformationConsumer, and this enum adds a type consumer
 * that accepts only 'compressing'. validateAndExtract creates a fresh options object and hands it,
 * with the map, to ValidatorFiller.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.model.QueryTransformerOptions;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;

import java.util.Collections;

/**
 * Consumer for validating and extracting QueryTransformerOptions from user-provided CFML structs.
 */
public enum QueryTransformerOptionsConsumer {
    INSTANCE;

    private final ConsumerMap<QueryTransformerOptions> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    QueryTransformerOptionsConsumer() {
        consumerMap = new ConsumerMap<>();

        // Apply common fields
        BaseQueryTransformationConsumer.INSTANCE.applyCommonValidators(consumerMap);

        // type: optional String: 'compressing', 'expanding', or 'rewriting'
        // Note: Only 'compressing' is currently implemented.
        consumerMap.put("type", new ConsumerValidator<>(
            (config, value) -> {
                // A null value, or one that casts to null, leaves type unset instead of failing.
                if (value != null) {
                    String type = typeCaster.getStringProperty(value);
                    if (type != null) {
                        // The check runs in two stages so each gives its own message. A name
                        // outside the three known values fails here. 'expanding' and 'rewriting'
                        // pass this check and fail the next one. Matching is case-sensitive, so
                        // 'Compressing' fails at this stage.
                        if (!type.equals("compressing") && !type.equals("expanding") && !type.equals("rewriting")) {
                            throw new IllegalArgumentException(
                                "queryTransformer.type must be 'compressing', 'expanding', or 'rewriting'. " +
                                "Note: Only 'compressing' is currently implemented. 'expanding' and 'rewriting' are planned for future releases. " +
                                "Current value: '" + type + "'"
                            );
                        }
                        // Reject types that are not yet implemented
                        if (!type.equals("compressing")) {
                            throw new IllegalArgumentException(
                                "queryTransformer.type '" + type + "' is not yet implemented. " +
                                "Only 'compressing' is currently supported. This feature is planned for a future release."
                            );
                        }
                        config.setType(type);
                    }
                }
            },
            Collections.emptyList()
        ));
    }

    /**
     * Null or empty input returns an options object with all fields at their defaults, and no
     * cross-field checks follow.
     */
    public QueryTransformerOptions validateAndExtract(Struct options) {
        QueryTransformerOptions config = new QueryTransformerOptions();

        if (options != null && !options.isEmpty()) {
            ValidatorFiller.INSTANCE.fillObject(config, options, consumerMap);
        }

        return config;
    }
}
