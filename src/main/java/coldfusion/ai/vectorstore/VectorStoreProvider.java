package coldfusion.ai.vectorstore;

/**
 * Vector store types a provider can be registered for with the vector store service.
 * The CFML name ({@code provider} key of a vector store configuration) is the lower-case constant name.
 */
public enum VectorStoreProvider {
    INMEMORY;

    /**
     * Resolves a provider from its CFML name, ignoring case.
     *
     * @throws IllegalArgumentException if the name is empty or not a known provider
     */
    public static VectorStoreProvider fromString(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Vector store provider is required");
        }
        for (VectorStoreProvider provider : values()) {
            if (provider.name().equalsIgnoreCase(name.trim())) {
                return provider;
            }
        }
        throw new IllegalArgumentException("Unsupported vector store provider: " + name);
    }

    public String getName() {
        return name().toLowerCase();
    }
}
