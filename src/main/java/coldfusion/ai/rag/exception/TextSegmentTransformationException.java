/*
 * Signals that transforming a TextSegment failed, apart from the document-level
 * DocumentTransformationException.
 */
package coldfusion.ai.rag.exception;

/**
 * Exception thrown when TextSegment transformation fails.
 */
public class TextSegmentTransformationException extends RAGException {

    public TextSegmentTransformationException(String message) {
        super(message);
    }

    /**
     * Passes the message and cause unchanged to RAGException.
     */
    public TextSegmentTransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
