package coldfusion.ai.rag.exception;

/**
 * Exception thrown when SimpleRAG query operations fail.
 */
public class SimpleRAGQueryException extends RuntimeException {

    /**
     * Create a query exception with a message.
     *
     * @param message Error message
     */
    public SimpleRAGQueryException(String message) {
        super(message);
    }

    /**
     * Create a query exception with a message and cause.
     *
     * @param message Error message
     * @param cause   Underlying exception
     */
    public SimpleRAGQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
