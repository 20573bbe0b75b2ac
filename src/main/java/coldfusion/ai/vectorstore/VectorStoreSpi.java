package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

/**
 * Service provider of one vector store type, registered with the server's vector store service.
 */
public interface VectorStoreSpi {

    /**
     * Validates a CFML configuration struct and builds the provider's configuration from it.
     */
    VectorStoreConfiguration getConfiguration(Struct configStruct);

    /**
     * Creates a client for the given configuration.
     */
    VectorStoreClient getServiceClient(VectorStoreConfiguration configuration);
}
