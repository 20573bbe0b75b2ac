package coldfusion.ai.rag.model;

import coldfusion.osgi.services.VectorStoreClient;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;
import lombok.Getter;
import lombok.Setter;

/**
 * Ingestor settings: either a ColdFusion vector store client, or a LangChain4j
 * embedding model together with an embedding store; plus batching.
 */
@Getter
@Setter
public class IngestorConfig {
    private VectorStoreClient vectorStoreClient;
    private EmbeddingModel embeddingModel;
    private EmbeddingStore<TextSegment> embeddingStore;
    private int batchSize = BatchProcessingOptions.DEFAULT_BATCH_SIZE;
    private boolean continueOnError = BatchProcessingOptions.DEFAULT_CONTINUE_ON_ERROR;

    /**
     * @return true when segments go to a ColdFusion vector store client
     */
    public boolean hasVectorStoreClient() {
        return vectorStoreClient != null;
    }
}
