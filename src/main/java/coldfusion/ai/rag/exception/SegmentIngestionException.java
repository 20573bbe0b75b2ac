/*
 * Signals that ingesting a segment failed, apart from the document-level loading, splitting and
 * transformation errors.
 */
package coldfusion.ai.rag.exception;

/**
 * Exception thrown when segment ingestion fails.
 */
public class SegmentIngestionException extends RAGException {

    /**
     * Message-only form, for failures with no underlying exception.
     */
    public SegmentIngestionException(String message) {
        super(message);
    }

    public SegmentIngestionException(String message, Throwable cause) {
        super(message, cause);
    }
}
