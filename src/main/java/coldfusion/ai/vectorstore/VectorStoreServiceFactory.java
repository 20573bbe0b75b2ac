package coldfusion.ai.vectorstore;

import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.server.ServiceFactory;

/**
 * Gives vector store clients for configurations, through the server's vector store service
 * and the provider registered with it for the configuration's type.
 */
public final class VectorStoreServiceFactory {

    private static final VectorStoreServiceFactory INSTANCE = new VectorStoreServiceFactory();

    private VectorStoreServiceFactory() {
    }

    public static VectorStoreServiceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return the {@link coldfusion.osgi.services.VectorStoreClient} for the configuration
     *         (for a configuration made from an alias, the one client of that alias)
     */
    public Object get(VectorStoreConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Vector store configuration cannot be null");
        }
        return ServiceFactory.getVectorStoreService(true).getVectorStoreClient(configuration);
    }
}
