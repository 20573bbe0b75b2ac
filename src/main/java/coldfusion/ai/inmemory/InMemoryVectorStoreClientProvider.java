/*
 * Plugs the in-memory store into the vector store service interface. getConfiguration turns a CFML
 * struct into an InMemoryConfiguration, and getServiceClient wraps a given configuration in a new
 * client. Each call creates fresh objects, so the provider itself keeps no state between calls.
 */
package coldfusion.ai.inmemory;

import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

public class InMemoryVectorStoreClientProvider implements VectorStoreSpi {

    @Override
    public VectorStoreClient getServiceClient(VectorStoreConfiguration vectorStoreConfiguration) {
        return new InMemoryVectorStoreClient(vectorStoreConfiguration);
    }

    @Override
    public VectorStoreConfiguration getConfiguration(Struct configStruct) {
        InMemoryVectorStoreConfigConsumer consumer = new InMemoryVectorStoreConfigConsumer();
        InMemoryConfiguration config = new InMemoryConfiguration();
        // fillObject fills config in place through the consumer's per-key handlers, which is why
        // the same object is returned afterwards.
        ValidatorFiller.INSTANCE.fillObject(config, configStruct, consumer, false);
        return config;
    }
}
