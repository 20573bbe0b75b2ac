package coldfusion.ai.rag.exception;

/**
 * Exception thrown when content injection into tokenized chunks fails.
 */
public class ContentInjectionException extends RAGException {

    public ContentInjectionException(String message) {
        super(message);
    }

    public ContentInjectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
