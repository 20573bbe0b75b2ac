package coldfusion.ai.rag.monitor;

import coldfusion.monitor.ai.RagDocumentJourney;
import coldfusion.monitor.ai.RagPipelineSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-document journey tracker.
 * Records the journey of individual documents through the RAG pipeline.
 *
 * Thread-safe: uses ConcurrentHashMap for multi-threaded access.
 */
public class DocumentJourneyTracker {

    private final Map<String, RagDocumentJourney> journeys = new ConcurrentHashMap<>();

    /**
     * Generate a stable document ID from the file path.
     * Uses hash code for compact, deterministic IDs.
     */
    public static String generateDocId(String path) {
        return "doc_" + String.format("%08x", path.hashCode() & 0x7fffffff);
    }

    /**
     * Start tracking a document.
     *
     * @param docId    Unique document identifier
     * @param docName  Display name (usually filename)
     * @param fileSize File size in bytes (may be null)
     * @param fileType File type/extension (may be null)
     * @return The created journey record (for further updates)
     */
    public RagDocumentJourney trackDocument(String docId, String docName, Long fileSize, String fileType) {
        return journeys.computeIfAbsent(docId, id -> {
            RagDocumentJourney journey = new RagDocumentJourney(id, docName);
            journey.setFileSize(fileSize);
            journey.setFileType(fileType);
            return journey;
        });
    }

    /**
     * Record successful ingestion for a document.
     * Clears any previous error and sets status to "success".
     *
     * @param docId The document ID
     */
    public void updateIngestionSuccess(String docId) {
        RagDocumentJourney journey = journeys.get(docId);
        if (journey != null) {
            journey.setIngestStatus("success");
            journey.setHasError(false);
            journey.setIngestSegmentsFailed(0);
        }
    }

    /**
     * Update the source node (loader type) for a document.
     *
     * @param docId      The document ID
     * @param sourceNode The loader type
     */
    public void updateSourceNode(String docId, String sourceNode) {
        RagDocumentJourney journey = journeys.get(docId);
        if (journey != null) {
            journey.setSourceNode(sourceNode);
        }
    }

    /**
     * Record an error during ingestion for a document.
     *
     * @param docId The document ID
     * @param error The exception (error message will be truncated to 500 chars)
     */
    public void updateIngestionError(String docId, Exception error) {
        RagDocumentJourney journey = journeys.get(docId);
        if (journey != null) {
            journey.setIngestStatus("error");
            journey.setHasError(true);
            journey.setErrorMessage(truncateError(error != null ? error.getMessage() : "Unknown error"));
        }
    }

    /**
     * Record partial ingestion failure for a document.
     * Some segments succeeded, some failed.
     *
     * @param docId          The document ID
     * @param totalSegments  Total segments attempted
     * @param failedSegments Number of failed segments
     * @param errorSample    Sample error message (may be null)
     */
    public void updatePartialIngestionFailure(String docId, int totalSegments, int failedSegments, String errorSample) {
        RagDocumentJourney journey = journeys.get(docId);
        if (journey != null) {
            journey.setIngestSegmentsFailed(failedSegments);
            if (failedSegments >= totalSegments) {
                journey.setIngestStatus("error");
            } else {
                journey.setIngestStatus("partial_failure");
            }
            journey.setHasError(failedSegments > 0);
            if (errorSample != null) {
                journey.setErrorMessage(truncateError(errorSample));
            }
        }
    }

    /**
     * Update segment statistics for a document (from splitter).
     *
     * @param docId           The document ID
     * @param totalCount      Total segments created
     * @param avgSizeChars    Average segment size in characters
     * @param minSizeChars    Minimum segment size
     * @param maxSizeChars    Maximum segment size
     * @param overlapChars    Overlap between segments
     */
    public void updateSegmentStats(String docId, int totalCount, int avgSizeChars,
                                   int minSizeChars, int maxSizeChars, int overlapChars) {
        RagDocumentJourney journey = journeys.get(docId);
        if (journey != null) {
            RagDocumentJourney.SegmentStats stats = new RagDocumentJourney.SegmentStats();
            stats.setTotalCount(totalCount);
            stats.setAvgSizeChars(avgSizeChars);
            stats.setMinSizeChars(minSizeChars);
            stats.setMaxSizeChars(maxSizeChars);
            stats.setOverlapChars(overlapChars);
            journey.setSegmentStats(stats);
        }
    }

    /**
     * Update segment statistics for retrieval (simpler than ingestion).
     *
     * @param docId        The document ID
     * @param totalCount   Total segments retrieved for this document
     * @param avgSizeChars Average size of retrieved segments
     */
    public void updateRetrievalSegmentStats(String docId, int totalCount, int avgSizeChars) {
        RagDocumentJourney journey = journeys.get(docId);
        if (journey != null) {
            RagDocumentJourney.SegmentStats stats = new RagDocumentJourney.SegmentStats();
            stats.setTotalCount(totalCount);
            stats.setAvgSizeChars(avgSizeChars);
            journey.setSegmentStats(stats);
        }
    }

    /**
     * Update retrieval results for a document.
     *
     * @param docId      The document ID
     * @param score      Best score for this document
     * @param rank       Position in results
     * @param sourceNode The store type
     */
    public void updateRetrievalResult(String docId, float score, int rank, String sourceNode) {
        RagDocumentJourney journey = journeys.get(docId);
        if (journey != null) {
            journey.setRetrieveScore(score);
            journey.setRetrieveRank(rank);
            journey.setSourceNode(sourceNode); // May override ingestion source with store info
        }
    }

    /**
     * Get all tracked journeys.
     *
     * @return List of all document journeys
     */
    public List<RagDocumentJourney> getJourneys() {
        return new ArrayList<>(journeys.values());
    }

    /**
     * Flush all journeys to the pipeline summary and clear internal state.
     *
     * @param summary The pipeline summary to flush to
     */
    public void flushTo(RagPipelineSummary summary) {
        for (RagDocumentJourney journey : journeys.values()) {
            summary.addDocumentJourney(journey);
        }
        journeys.clear();
    }

    /**
     * Truncate error message to max length.
     */
    private static String truncateError(String error) {
        if (error == null) return null;
        return error.length() > RAGMonitoringConstants.MAX_ERROR_MESSAGE_LENGTH
                ? error.substring(0, RAGMonitoringConstants.MAX_ERROR_MESSAGE_LENGTH) + "..."
                : error;
    }
}
