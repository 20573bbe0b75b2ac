package coldfusion.ai.rag.model;

/**
 * Batch configuration specifically for VectorStoreIngestor.
 * Extends BatchProcessingOptions to reuse its settings while being type-safe
 * for RAG ingestion operations.
 */
public class VectorStoreIngestorBatchConfig extends BatchProcessingOptions {
}
