package coldfusion.ai.vectorstore;

/**
 * Anchor of the vector store message bundle ({@code coldfusion/ai/vectorstore/RB.properties}).
 */
public final class VectorStoreRegistry {

    private VectorStoreRegistry() {
    }
}
