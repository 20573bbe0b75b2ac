/* Stand-in for the ColdFusion server: the value must be a whole number greater than 0, booleans refused (absent is allowed). */
package coldfusion.cloud.validator;

public class CFStrictPositiveIntegerValidator extends NumberCheck {
    public CFStrictPositiveIntegerValidator(String field) {
        super(field, true, 1, "a whole number greater than 0");
    }

    @Override
    public boolean validate(Object value) {
        if (value instanceof Boolean || value instanceof coldfusion.runtime.CFBoolean) {
            throw fail(field, value, expected);
        }
        return super.validate(value);
    }
}
