/* Stand-in for the ColdFusion server: the value must be a non-negative integer (absent is allowed). */
package coldfusion.cloud.validator;

public class CFNonNegativeIntegerValidator implements Validator<Object> {
    private final String field;

    public CFNonNegativeIntegerValidator(String field) {
        this.field = field;
    }

    @Override
    public boolean validate(Object value) {
        if (value != null && NumberCheck.number(field, value, true, "a non-negative integer").signum() < 0) {
            throw NumberCheck.fail(field, value, "a non-negative integer");
        }
        return true;
    }
}
