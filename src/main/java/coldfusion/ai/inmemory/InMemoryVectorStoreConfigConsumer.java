/*
 * Adds a handler for the embeddingModel key when configuring an in-memory store. The value is
 * checked by CFStructValidator, resolved through EmbeddingModelFactory into an EmbeddingModel, and
 * set on the configuration.
 */
package coldfusion.ai.inmemory;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.consumer.VectorStoreConfigConsumer;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.validator.CFStructValidator;
import coldfusion.embedding.common.EmbeddingModelFactory;

import java.util.Collections;

public class InMemoryVectorStoreConfigConsumer extends VectorStoreConfigConsumer<InMemoryConfiguration> {
    public InMemoryVectorStoreConfigConsumer() {
        // Registering in the constructor means each new consumer carries the entry before it is
        // handed to a filler.
        intializeCustomConfigs();
    }

    private void intializeCustomConfigs() {
        put(
                "embeddingModel", new ConsumerValidator<>(
                (config, value) -> {
                    // The factory result is cast directly, so any non-EmbeddingModel result raises
                    // ClassCastException here.
                    EmbeddingModel embeddingModel = (EmbeddingModel) EmbeddingModelFactory.getInstance().get(value);
                    config.setEmbeddingModel(embeddingModel);
                },
                Collections.singletonList(CFStructValidator.INSTANCE)
        )
        );
    }
}
