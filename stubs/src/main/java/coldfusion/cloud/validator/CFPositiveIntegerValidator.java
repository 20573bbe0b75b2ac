/* Stand-in for the ColdFusion server: the value must be a positive integer (absent is allowed). */
package coldfusion.cloud.validator;

public class CFPositiveIntegerValidator extends NumberCheck {
    public CFPositiveIntegerValidator(String field) {
        super(field, true, 1, "a positive integer");
    }
}
