/*
 * Builds a provider-specific VectorStoreConfiguration from a CFML struct. The struct's provider
 * key picks the VectorStoreProvider, the server's vector store service gives the SPI registered
 * for it, and that SPI parses the struct. The alias overload first fetches the struct saved for
 * the alias.
 */
package coldfusion.ai.vectorstore.config;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.server.VectorStoreService;

/**
 * Builds vector store configurations from CFML structs or server-configured aliases,
 * through the provider registered for the struct's {@code provider}.
 */
public enum VectorStoreConfigurationFactory {
    INSTANCE;

    public VectorStoreConfiguration createConfig(Struct configStruct) {
        if (configStruct == null) {
            throw new IllegalArgumentException("Vector store configuration cannot be null");
        }
        Object providerName = configStruct.get("provider");
        // A missing provider key passes null, which fromString rejects as a required value.
        VectorStoreProvider provider = VectorStoreProvider.fromString(providerName == null ? null : providerName.toString());
        VectorStoreSpi spi = ServiceFactory.getVectorStoreService(true).getServiceProvider(provider);
        if (spi == null) {
            throw new IllegalArgumentException("No vector store provider registered for: " + provider.getName());
        }
        VectorStoreConfiguration configuration = spi.getConfiguration(configStruct);
        // The resolved enum is set on the configuration after the SPI has parsed the struct.
        configuration.setProvider(provider);
        return configuration;
    }

    /**
     * Builds the configuration saved on the server under {@code alias}.
     */
    public VectorStoreConfiguration createConfig(String alias) {
        VectorStoreService service = ServiceFactory.getVectorStoreService(true);
        VectorStoreConfiguration configuration = createConfig(service.getConfigData(alias));
        // This is set last, so the returned configuration records the alias it was built from.
        configuration.setAlias(alias);
        return configuration;
    }
}
