package coldfusion.ai.data.document;

/**
 * Exception for blank/empty documents.
 */
public class BlankDocumentException extends RuntimeException {
    public BlankDocumentException() {
        super("The document is blank");
    }
}
