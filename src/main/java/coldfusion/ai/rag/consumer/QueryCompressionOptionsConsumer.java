/*
 * Fills QueryCompressionOptions from a Struct using the common query-transformation validators
 * registered by BaseQueryTransformationConsumer.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.model.QueryCompressionOptions;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;

public enum QueryCompressionOptionsConsumer {
    INSTANCE;

    private final ConsumerMap<QueryCompressionOptions> consumerMap;

    QueryCompressionOptionsConsumer() {
        this.consumerMap = new ConsumerMap<>();
        // The shared validators are added once, when the enum singleton is constructed.
        BaseQueryTransformationConsumer.INSTANCE.applyCommonValidators(consumerMap);
    }

    public QueryCompressionOptions validateAndExtract(Struct options) {
        QueryCompressionOptions config = new QueryCompressionOptions();
        // Null or empty options return a new QueryCompressionOptions with its default values and
        // skip validation.
        if (options == null || options.isEmpty()) {
            return config;
        }
        ValidatorFiller.INSTANCE.fillObject(config, options, consumerMap);
        return config;
    }
}
