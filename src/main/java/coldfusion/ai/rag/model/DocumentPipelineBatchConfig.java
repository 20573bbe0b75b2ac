package coldfusion.ai.rag.model;

/**
 * Batch configuration of the load-split-ingest document pipeline.
 * Extends BatchProcessingOptions to reuse its settings.
 */
public class DocumentPipelineBatchConfig extends BatchProcessingOptions {
}
