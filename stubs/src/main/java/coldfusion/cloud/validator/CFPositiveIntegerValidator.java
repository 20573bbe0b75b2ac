/* Stand-in for the ColdFusion server: the value must be a positive integer (absent is allowed). */
package coldfusion.cloud.validator;

public class CFPositiveIntegerValidator implements Validator<Object> {
    private final String field;

    public CFPositiveIntegerValidator(String field) {
        this.field = field;
    }

    @Override
    public boolean validate(Object value) {
        if (value != null && NumberCheck.number(field, value, true, "a positive integer").signum() <= 0) {
            throw NumberCheck.fail(field, value, "a positive integer");
        }
        return true;
    }
}
