package coldfusion.ai.rag.exception;

/**
 * Exception thrown when SimpleRAG builder fails to construct.
 */
public class SimpleRAGBuildException extends RAGException {

    public SimpleRAGBuildException(String message) {
        super(message);
    }

    public SimpleRAGBuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
