/* Stand-in for the ColdFusion server: a struct field failed validation. */
package coldfusion.cloud.validator;

public class FieldValidationFailedException extends RuntimeException {
    public FieldValidationFailedException(String message) {
        super(message);
    }
}
