package coldfusion.ai.vectorstore.consumer;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.cloud.util.ConsumerMap;

/**
 * Consumers of a vector store configuration's keys; providers add their own keys in subclasses.
 * The {@code provider} key is read by {@link coldfusion.ai.vectorstore.config.VectorStoreConfigurationFactory}.
 */
public class VectorStoreConfigConsumer<T extends VectorStoreConfiguration> extends ConsumerMap<T> {
}
