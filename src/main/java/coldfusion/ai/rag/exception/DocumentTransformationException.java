/*
 * Signals that transforming a document failed; both constructors only forward to RAGException.
 */
package coldfusion.ai.rag.exception;

/**
 * Exception thrown when document transformation fails.
 */
public class DocumentTransformationException extends RAGException {

    public DocumentTransformationException(String message) {
        super(message);
    }

    /**
     * Use this form when rethrowing a caught error, so the cause is kept.
     */
    public DocumentTransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
