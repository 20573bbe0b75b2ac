/*
 * Signals that splitting a document failed, as its own RAGException subtype.
 */
package coldfusion.ai.rag.exception;

/**
 * Exception thrown when document splitting fails.
 */
public class DocumentSplittingException extends RAGException {

    public DocumentSplittingException(String message) {
        super(message);
    }

    /**
     * Wraps the underlying error so its stack trace stays attached.
     */
    public DocumentSplittingException(String message, Throwable cause) {
        super(message, cause);
    }
}
