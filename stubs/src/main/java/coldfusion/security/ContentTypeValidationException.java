/* Stand-in for the ColdFusion server: a file's content does not match what its name says it is. */
package coldfusion.security;

public class ContentTypeValidationException extends RuntimeException {
    public ContentTypeValidationException(String path, String reason) {
        super("Content type validation failed for " + path + ": " + reason);
    }
}
