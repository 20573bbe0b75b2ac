/* Stand-in for the ColdFusion server: vector store service (providers, aliases, clients). */
package coldfusion.server;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

public interface VectorStoreService {

    void registerServiceProvider(VectorStoreProvider provider, VectorStoreSpi spi);

    void unregisterServiceProvider(VectorStoreProvider provider);

    /** The provider registered for a type, or null. */
    VectorStoreSpi getServiceProvider(VectorStoreProvider provider);

    /** Saves (or replaces) the configuration of an alias: a Struct with {@code provider} and the provider's keys. */
    void addConfig(String alias, Struct configData);

    /** A copy of the configuration saved under an alias; throws if the alias is unknown. */
    Struct getConfigData(String alias);

    /** A new client for a configuration Struct, as a CFML page gets one. */
    VectorStoreClient getVectorStoreClient(Struct configData);

    /** The one client of an alias (created on first use). */
    VectorStoreClient getVectorStoreClient(String alias);

    /** The client for a configuration: the alias's one client if it was made from an alias, else a new one. */
    VectorStoreClient getVectorStoreClient(VectorStoreConfiguration configuration);
}
