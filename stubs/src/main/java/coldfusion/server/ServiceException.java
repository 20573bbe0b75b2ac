/* Stand-in for the ColdFusion server: checked failure of a server service. */
package coldfusion.server;

public class ServiceException extends Exception {

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
