/*
 * Signals that loading a document failed, as a RAGException subtype that callers can catch
 * separately.
 */
package coldfusion.ai.rag.exception;

/**
 * Exception thrown when document loading fails.
 */
public class DocumentLoadingException extends RAGException {

    public DocumentLoadingException(String message) {
        super(message);
    }

    /**
     * Keeps the original failure attached as the cause.
     */
    public DocumentLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
