package coldfusion.ai.vectorstore.consumer;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;

import java.util.Collections;

/**
 * Consumers of the configuration keys every vector store type accepts;
 * providers add their own keys in subclasses.
 */
public class VectorStoreConfigConsumer<T extends VectorStoreConfiguration> extends ConsumerMap<T> {

    public VectorStoreConfigConsumer() {
        put("provider", new ConsumerValidator<T, Object>(
                (config, value) -> config.setProvider(VectorStoreProvider.fromString(value == null ? null : value.toString())),
                Collections.emptyList()
        ));
    }
}
