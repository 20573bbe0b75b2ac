/* Stand-in for the ColdFusion server: the value must be a positive whole number (absent is allowed). */
package coldfusion.cloud.validator;

public class CFPositiveLongValidator extends NumberCheck {
    public CFPositiveLongValidator(String field) {
        super(field, true, 1, "a positive whole number");
    }
}
