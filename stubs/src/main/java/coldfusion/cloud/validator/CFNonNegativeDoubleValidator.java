/* Stand-in for the ColdFusion server: the value must be a non-negative number (absent is allowed). */
package coldfusion.cloud.validator;

public class CFNonNegativeDoubleValidator extends NumberCheck {
    public CFNonNegativeDoubleValidator(String field) {
        super(field, false, 0, "a non-negative number");
    }
}
