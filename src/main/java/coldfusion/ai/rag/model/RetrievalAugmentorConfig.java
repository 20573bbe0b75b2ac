package coldfusion.ai.rag.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Retrieval augmentor settings; each part is optional and replaces the default one when set.
 */
@Getter
@Setter
public class RetrievalAugmentorConfig {
    private QueryTransformerOptions queryTransformer;
    private QueryRouterConfig queryRouter;
    private ContentRetrieverConfig contentRetriever;
    private ContentAggregatorConfig contentAggregator;
    private ContentInjectorConfig contentInjector;
}
