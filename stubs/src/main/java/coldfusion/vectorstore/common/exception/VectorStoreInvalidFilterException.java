/* Stand-in for the ColdFusion server: a metadata filter struct that cannot be understood. */
package coldfusion.vectorstore.common.exception;

public class VectorStoreInvalidFilterException extends RuntimeException {

    public VectorStoreInvalidFilterException(String message) {
        super(message);
    }
}
