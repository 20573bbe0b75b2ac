/*
 * Builds a RetrievalAugmentorConfig by passing each nested section (queryTransformer, queryRouter,
 * contentRetriever, contentAggregator) to that section's own consumer enum, so one call validates
 * the whole tree. Each per-key consumer first rejects any non-null value that is not a Struct,
 * then delegates and stores the returned model object. contentInjector is type-checked only.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.model.ContentAggregatorConfig;
import coldfusion.ai.rag.model.ContentInjectorConfig;
import coldfusion.ai.rag.model.ContentRetrieverConfig;
import coldfusion.ai.rag.model.QueryRouterConfig;
import coldfusion.ai.rag.model.QueryTransformerOptions;
import coldfusion.ai.rag.model.RetrievalAugmentorConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;

import java.util.Collections;

/**
 * Consumer for validating and extracting RetrievalAugmentorConfig from user-provided CFML structs.
 */
public enum RetrievalAugmentorConfigConsumer {
    INSTANCE;

    private final ConsumerMap<RetrievalAugmentorConfig> consumerMap;

    RetrievalAugmentorConfigConsumer() {
        consumerMap = new ConsumerMap<>();

        // 1. queryTransformer - optional Struct
        consumerMap.put("queryTransformer", new ConsumerValidator<>(
            (config, value) -> {
                // A null value is not rejected here. It is cast to a null Struct and handed on,
                // and QueryTransformerOptionsConsumer returns a default options object for null,
                // so the config gets defaults instead of null.
                if (value != null && !(value instanceof Struct)) {
                    throw new IllegalArgumentException(
                        "retrievalAugmentor.queryTransformer must be a Struct"
                    );
                }
                QueryTransformerOptions qtOptions = QueryTransformerOptionsConsumer.INSTANCE.validateAndExtract((Struct) value);
                config.setQueryTransformer(qtOptions);
            },
            Collections.emptyList()
        ));

        // 2. queryRouter - optional Struct
        consumerMap.put("queryRouter", new ConsumerValidator<>(
            (config, value) -> {
                if (value != null && !(value instanceof Struct)) {
                    throw new IllegalArgumentException(
                        "retrievalAugmentor.queryRouter must be a Struct"
                    );
                }
                // As with queryTransformer, a null value gets a default QueryRouterConfig back.
                // Because its type is null, that consumer's type-dependent checks do not run.
                QueryRouterConfig routerConfig = QueryRouterConfigConsumer.INSTANCE.validateAndExtract((Struct) value);
                config.setQueryRouter(routerConfig);
            },
            Collections.emptyList()
        ));

        // 3. contentRetriever - optional Struct
        consumerMap.put("contentRetriever", new ConsumerValidator<>(
            (config, value) -> {
                // value.getClass() is reached only when value is non-null, so building the message
                // that names the received class cannot fail on null.
                if (value != null && !(value instanceof Struct)) {
                    throw new IllegalArgumentException(
                        RAGException.getMessage("CONTENT_RETRIEVER_CONFIG_MUST_BE_STRUCT",
                            value.getClass().getName())
                    );
                }
                // ContentRetrieverConfigConsumer also validates each entry of
                // queryRouter.contentRetrievers, so a retriever struct is held to the same rules
                // in either place.
                ContentRetrieverConfig retrieverConfig = ContentRetrieverConfigConsumer.INSTANCE.validateAndExtract((Struct) value);
                config.setContentRetriever(retrieverConfig);
            },
            Collections.emptyList()
        ));

        // 4. contentAggregator - optional Struct
        consumerMap.put("contentAggregator", new ConsumerValidator<>(
            (config, value) -> {
                if (value != null && !(value instanceof Struct)) {
                    throw new IllegalArgumentException(
                        "retrievalAugmentor.contentAggregator must be a Struct"
                    );
                }
                ContentAggregatorConfig aggConfig = ContentAggregatorConfigConsumer.INSTANCE.validateAndExtract((Struct) value);
                config.setContentAggregator(aggConfig);
            },
            Collections.emptyList()
        ));

        // 5. contentInjector - optional Struct
        consumerMap.put("contentInjector", new ConsumerValidator<>(
            (config, value) -> {
                if (value != null && !(value instanceof Struct)) {
                    throw new IllegalArgumentException(
                        "retrievalAugmentor.contentInjector must be a Struct"
                    );
                }
                // Only the value's type is checked. The struct's entries are not read, and a new
                // ContentInjectorConfig is stored.
                ContentInjectorConfig injectorConfig = new ContentInjectorConfig();
                config.setContentInjector(injectorConfig);
            },
            Collections.emptyList()
        ));
    }

    /**
     * Null or empty options skip filling, so the returned config has no sections set.
     */
    public RetrievalAugmentorConfig validateAndExtract(Struct options) {
        RetrievalAugmentorConfig config = new RetrievalAugmentorConfig();

        if (options != null && !options.isEmpty()) {
            ValidatorFiller.INSTANCE.fillObject(config, options, consumerMap);
        }

        return config;
    }
}
