/* Stand-in for the ColdFusion server: a security setting has an unacceptable value. */
package coldfusion.security.settings;

public class SecuritySettingException extends RuntimeException {
    public SecuritySettingException(String message) {
        super(message);
    }
}
