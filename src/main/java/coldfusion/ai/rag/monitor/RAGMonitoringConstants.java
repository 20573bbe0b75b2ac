package coldfusion.ai.rag.monitor;

/**
 * Constants for RAG monitoring.
 * Defines phase names, error types, statuses, and other constants.
 */
public final class RAGMonitoringConstants {

    // ==================== Phase Names ====================

    // Ingestion phases (5)
    public static final String PHASE_DOCUMENT_LOADING = "document_loading";
    public static final String PHASE_DOCUMENT_TRANSFORMATION = "document_transformation";
    public static final String PHASE_DOCUMENT_SPLITTING = "document_splitting";
    public static final String PHASE_SEGMENT_TRANSFORMATION = "segment_transformation";
    public static final String PHASE_SEGMENT_INGESTION = "segment_ingestion";

    // Retrieval phases (5)
    public static final String PHASE_QUERY_ROUTING = "query_routing";
    public static final String PHASE_QUERY_TRANSFORMATION = "query_transformation";
    public static final String PHASE_RETRIEVAL = "retrieval";
    public static final String PHASE_CONTENT_AGGREGATION = "content_aggregation";
    public static final String PHASE_CONTENT_INJECTION = "content_injection";

    // ==================== Error Types ====================

    public static final String ERROR_DOCUMENT_LOADING = "DocumentLoadingError";
    public static final String ERROR_DOCUMENT_TRANSFORMATION = "DocumentTransformationError";
    public static final String ERROR_DOCUMENT_SPLITTING = "DocumentSplittingError";
    public static final String ERROR_SEGMENT_TRANSFORMATION = "SegmentTransformationError";
    public static final String ERROR_SEGMENT_INGESTION = "SegmentIngestionError";
    public static final String ERROR_QUERY_ROUTING = "QueryRoutingError";
    public static final String ERROR_QUERY_TRANSFORMATION = "QueryTransformationError";
    public static final String ERROR_RETRIEVAL = "RetrievalError";
    public static final String ERROR_CONTENT_AGGREGATION = "ContentAggregationError";
    public static final String ERROR_CONTENT_INJECTION = "ContentInjectionError";

    // Special error types for partial failure scenarios
    public static final String ERROR_TYPE_SEGMENT_FAILURE = "SegmentIngestionFailure";
    public static final String ERROR_TYPE_PARTIAL_SEGMENT_FAILURE = "PartialSegmentIngestionFailure";

    // ==================== Operation Types ====================

    public static final String OPERATION_INGEST = "ingest";
    public static final String OPERATION_RETRIEVE = "retrieve";

    // ==================== Async Statuses ====================

    public static final String ASYNC_STATUS_SUBMITTED = "submitted";
    public static final String ASYNC_STATUS_PROCESSING = "processing";
    public static final String ASYNC_STATUS_COMPLETED = "completed";
    public static final String ASYNC_STATUS_FAILED = "failed";

    // ==================== Limits ====================

    /**
     * Maximum length for error messages.
     */
    public static final int MAX_ERROR_MESSAGE_LENGTH = 500;

    /**
     * Maximum number of error samples to retain.
     */
    public static final int MAX_ERROR_SAMPLES = 3;

    // ==================== Score Embedding ====================

    /**
     * Metadata key for embedding segment relevance scores into Content objects.
     */
    public static final String INTERNAL_SCORE_KEY = "__cf_internal_score__";

    /** Metadata key for embedding segment ID into Content objects for cross-ref tracking. */
    public static final String INTERNAL_ID_KEY = "__cf_internal_id__";

    // ==================== Component Names ====================

    /** Base component prefix for AI Monitor error logging */
    public static final String COMPONENT = "RAGMonitoring";

    // Private constructor - this is a constants class
    private RAGMonitoringConstants() {
    }
}
