/* Stand-in for the ColdFusion server: vector store service keeping providers, alias configurations and alias clients in memory. */
package coldfusion.vectorstore.common;

import coldfusion.ai.vectorstore.VectorStoreProvider;
import coldfusion.ai.vectorstore.VectorStoreSpi;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.config.VectorStoreConfigurationFactory;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;
import coldfusion.server.VectorStoreService;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VectorStoreServiceImpl implements VectorStoreService {

    private final Map<VectorStoreProvider, VectorStoreSpi> providers = new ConcurrentHashMap<>();
    private final Map<String, Struct> configs = new ConcurrentHashMap<>();
    private final Map<String, VectorStoreClient> clients = new ConcurrentHashMap<>();

    public VectorStoreServiceImpl() {
    }

    @Override
    public void registerServiceProvider(VectorStoreProvider provider, VectorStoreSpi spi) {
        providers.put(provider, spi);
    }

    @Override
    public void unregisterServiceProvider(VectorStoreProvider provider) {
        providers.remove(provider);
        clients.values().removeIf(c -> c.getConfiguration().getProvider() == provider);
    }

    @Override
    public VectorStoreSpi getServiceProvider(VectorStoreProvider provider) {
        return providers.get(provider);
    }

    @Override
    public void addConfig(String alias, Struct configData) {
        if (configData == null) {
            throw new IllegalArgumentException("Vector store configuration cannot be null");
        }
        VectorStoreProvider.fromString(providerName(configData));
        Struct copy = new Struct();
        copy.putAll(configData);
        configs.put(key(alias), copy);
        clients.remove(key(alias));
    }

    @Override
    public Struct getConfigData(String alias) {
        Struct config = configs.get(key(alias));
        if (config == null) {
            throw new IllegalArgumentException("Vector store alias not found: " + alias);
        }
        Struct copy = new Struct();
        copy.putAll(config);
        return copy;
    }

    @Override
    public VectorStoreClient getVectorStoreClient(Struct configData) {
        return getVectorStoreClient(VectorStoreConfigurationFactory.INSTANCE.createConfig(configData));
    }

    @Override
    public VectorStoreClient getVectorStoreClient(String alias) {
        VectorStoreClient client = clients.get(key(alias));
        return client != null ? client : getVectorStoreClient(VectorStoreConfigurationFactory.INSTANCE.createConfig(alias));
    }

    @Override
    public VectorStoreClient getVectorStoreClient(VectorStoreConfiguration configuration) {
        VectorStoreSpi spi = providers.get(configuration.getProvider());
        if (configuration.getAlias() == null) {
            return spi.getServiceClient(configuration);
        }
        return clients.computeIfAbsent(key(configuration.getAlias()), k -> spi.getServiceClient(configuration));
    }

    private static String providerName(Struct configData) {
        Object provider = configData.get("provider");
        return provider == null ? null : provider.toString();
    }

    private static String key(String alias) {
        if (alias == null || alias.trim().isEmpty()) {
            throw new IllegalArgumentException("Vector store alias cannot be empty");
        }
        return alias.trim().toLowerCase(Locale.ROOT);
    }
}
