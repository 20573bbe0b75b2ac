package coldfusion.ai.rag.exception;

/**
 * Exception thrown when SimpleRAG ingestion operations fail.
 */
public class SimpleRAGIngestionException extends RuntimeException {

    /**
     * Create an ingestion exception with a message.
     *
     * @param message Error message
     */
    public SimpleRAGIngestionException(String message) {
        super(message);
    }

    /**
     * Create an ingestion exception with a message and cause.
     *
     * @param message Error message
     * @param cause   Underlying exception
     */
    public SimpleRAGIngestionException(String message, Throwable cause) {
        super(message, cause);
    }
}
