/* Stand-in for the ColdFusion server: the value must be a non-negative integer (absent is allowed). */
package coldfusion.cloud.validator;

public class CFNonNegativeIntegerValidator extends NumberCheck {
    public CFNonNegativeIntegerValidator(String field) {
        super(field, true, 0, "a non-negative integer");
    }
}
