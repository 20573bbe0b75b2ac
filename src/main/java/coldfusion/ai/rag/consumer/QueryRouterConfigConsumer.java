/*
 * Turns a user's queryRouter struct into a QueryRouterConfig. A single enum instance builds a map,
 * once, from struct keys to consumers, and each consumer checks one value and sets it on the
 * config. validateAndExtract hands a fresh config and that map to ValidatorFiller. The rules that
 * tie keys together run afterwards on the filled config: a languageModel router needs
 * routingModel, and a custom one needs implementation. Each entry of contentRetrievers is passed
 * to ContentRetrieverConfigConsumer to be checked.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.model.QueryRouterConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Consumer for validating and extracting QueryRouterConfig from user-provided CFML structs.
 */
public enum QueryRouterConfigConsumer {
    INSTANCE;

    /**
     * Built in the constructor and shared by every call. Each consumer writes only to the config
     * it is passed, so no per-call state is kept here.
     */
    private final ConsumerMap<QueryRouterConfig> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    QueryRouterConfigConsumer() {
        consumerMap = new ConsumerMap<>();

        // 1. type - validate allowed values immediately for better error messages
        Set<String> allowedTypes = new java.util.HashSet<>(Arrays.asList(
            "default", "languageModel", "custom"
        ));
        consumerMap.put("type", new ConsumerValidator<>(
            (config, value) -> {
                // A value that casts to null is accepted and stored as null, and
                // validateAndExtract then skips its type-dependent checks. contains is
                // case-sensitive, so "LanguageModel" is rejected.
                String type = typeCaster.getStringProperty(value);
                if (type != null && !allowedTypes.contains(type)) {
                    throw new IllegalArgumentException(
                        "queryRouter.type must be one of: " + allowedTypes
                    );
                }
                config.setType(type);
            },
            Collections.emptyList()
        ));

        // 2. contentRetrievers - non-empty array of content retriever structs
        consumerMap.put("contentRetrievers", new ConsumerValidator<>(
            (config, value) -> {
                // A null value leaves contentRetrievers unset. Any non-null value must be a
                // non-empty Array in which every element is a Struct.
                if (value != null) {
                    if (!(value instanceof Array)) {
                        throw new IllegalArgumentException(
                            "queryRouter.contentRetrievers must be an Array"
                        );
                    }
                    Array retrievers = (Array) value;

                    // Check not empty
                    if (retrievers.size() == 0) {
                        throw new IllegalArgumentException(
                            "queryRouter.contentRetrievers must contain at least one retriever"
                        );
                    }

                    // Validate each retriever struct
                    for (int i = 0; i < retrievers.size(); i++) {
                        Object retrieverObj = retrievers.get(i);
                        if (!(retrieverObj instanceof Struct)) {
                            // The position in the message is 1-based: if the third element is not
                            // a Struct, the message reports 3.
                            throw new IllegalArgumentException(
                                RAGException.getMessage("QUERY_ROUTER_RETRIEVER_MUST_BE_STRUCT", (i + 1))
                            );
                        }
                        
                        // Only validates the retriever; the raw Array is what gets stored
                        ContentRetrieverConfigConsumer.INSTANCE.validateAndExtract((Struct) retrieverObj);
                    }

                    config.setContentRetrievers(retrievers);
                }
            },
            Collections.emptyList()
        ));

        // 3. routingModel - Required when type='languageModel'
        consumerMap.put("routingModel", new ConsumerValidator<>(
            (config, value) -> config.setRoutingModel(value),
            Collections.emptyList()
        ));

        // 4. implementation - Required when type='custom'
        consumerMap.put("implementation", new ConsumerValidator<>(
            (config, value) -> config.setImplementation(value),
            Collections.emptyList()
        ));
    }

    /**
     * Returns a config with every field at its default when options is null or empty, so the
     * type-dependent checks apply only once something was supplied. For example, {type:"custom"}
     * with no implementation fills type and then fails the second check. {routingModel: m} on its
     * own passes, because type stays null.
     */
    public QueryRouterConfig validateAndExtract(Struct options) {
        QueryRouterConfig config = new QueryRouterConfig();

        if (options != null && !options.isEmpty()) {
            ValidatorFiller.INSTANCE.fillObject(config, options, consumerMap);

            // Additional validation: if type is specified, ensure required fields are present
            String type = config.getType();
            if (type != null) {
                if ("languageModel".equals(type) && config.getRoutingModel() == null) {
                    throw new IllegalArgumentException(
                        "queryRouter.routingModel is required when type='languageModel'"
                    );
                }
                if ("custom".equals(type) && config.getImplementation() == null) {
                    throw new IllegalArgumentException(
                        "queryRouter.implementation is required when type='custom'"
                    );
                }
            }
        }

        return config;
    }
}
