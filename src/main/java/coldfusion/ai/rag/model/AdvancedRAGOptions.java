package coldfusion.ai.rag.model;

/**
 * Advanced (optional) configuration for the ingestion and retrieval pipelines.
 * Sub-objects should be populated only when you plan to override the defaults.
 */
public class AdvancedRAGOptions {

    private IngestionConfig ingestion;
    private RetrievalAugmentorConfig retrievalAugmentor;

    public IngestionConfig getIngestion() {
        return ingestion;
    }

    public void setIngestion(IngestionConfig ingestion) {
        this.ingestion = ingestion;
    }

    public RetrievalAugmentorConfig getRetrievalAugmentor() {
        return retrievalAugmentor;
    }

    public void setRetrievalAugmentor(RetrievalAugmentorConfig retrievalAugmentor) {
        this.retrievalAugmentor = retrievalAugmentor;
    }
}
