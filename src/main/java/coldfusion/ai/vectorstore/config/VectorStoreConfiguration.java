package coldfusion.ai.vectorstore.config;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.VectorStoreProvider;

/**
 * Settings common to every vector store type; each provider extends it with its own.
 */
public abstract class VectorStoreConfiguration {

    private VectorStoreProvider provider;
    private EmbeddingModel embeddingModel;
    private String alias;

    /**
     * Identifies the collection (index, table...) the store keeps its vectors in.
     */
    public abstract String getCollectionIdentifier();

    public VectorStoreProvider getProvider() {
        return provider;
    }

    public void setProvider(VectorStoreProvider provider) {
        this.provider = provider;
    }

    public EmbeddingModel getEmbeddingModel() {
        return embeddingModel;
    }

    public void setEmbeddingModel(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    /**
     * The server-configured alias this configuration was made from, or null.
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "VectorStoreConfiguration{provider=" + provider + ", alias=" + alias
                + ", embeddingModel=" + embeddingModel + "}";
    }
}
