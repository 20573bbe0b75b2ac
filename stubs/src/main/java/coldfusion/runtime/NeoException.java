/* Stand-in for the ColdFusion server: base of the server's unchecked CFML exceptions. */
package coldfusion.runtime;

public class NeoException extends RuntimeException {
    protected String msg;

    public NeoException() {
    }

    public NeoException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return msg != null ? msg : super.getMessage();
    }
}
