/* Stand-in for the ColdFusion server: unchecked failure of a server service. */
package coldfusion.server;

public class ServiceRuntimeException extends RuntimeException {

    public ServiceRuntimeException(String message) {
        super(message);
    }

    public ServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
