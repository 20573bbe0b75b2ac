/* Stand-in for the ColdFusion server: the value must be a positive whole number (absent is allowed). */
package coldfusion.cloud.validator;

public class CFPositiveLongValidator implements Validator<Object> {
    private final String field;

    public CFPositiveLongValidator(String field) {
        this.field = field;
    }

    @Override
    public boolean validate(Object value) {
        if (value != null && NumberCheck.number(field, value, true, "a positive whole number").signum() <= 0) {
            throw NumberCheck.fail(field, value, "a positive whole number");
        }
        return true;
    }
}
