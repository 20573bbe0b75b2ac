package coldfusion.ai.rag.model;

/**
 * Options of ingesting text segments into a vector store (batchSize, continueOnError).
 * Extends BatchProcessingOptions to reuse its settings and defaults.
 */
public class IngestSegmentsOptions extends BatchProcessingOptions {
}
