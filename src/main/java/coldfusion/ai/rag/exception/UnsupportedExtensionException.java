package coldfusion.ai.rag.exception;

/**
 * Exception thrown when an unsupported document file extension is encountered.
 */
public class UnsupportedExtensionException extends RAGException {
    
    public UnsupportedExtensionException(String extension) {
        super(getMessage("UNSUPPORTED_EXTENSION", extension != null ? extension : "unknown"));
    }
}
