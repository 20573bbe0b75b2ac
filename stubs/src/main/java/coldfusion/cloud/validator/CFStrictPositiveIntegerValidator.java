/* Stand-in for the ColdFusion server: the value must be a whole number greater than 0, booleans refused (absent is allowed). */
package coldfusion.cloud.validator;

public class CFStrictPositiveIntegerValidator implements Validator<Object> {
    private final String field;

    public CFStrictPositiveIntegerValidator(String field) {
        this.field = field;
    }

    @Override
    public boolean validate(Object value) {
        if (value instanceof Boolean || value instanceof coldfusion.runtime.CFBoolean
                || value != null && NumberCheck.number(field, value, true, "a whole number greater than 0").signum() <= 0) {
            throw NumberCheck.fail(field, value, "a whole number greater than 0");
        }
        return true;
    }
}
