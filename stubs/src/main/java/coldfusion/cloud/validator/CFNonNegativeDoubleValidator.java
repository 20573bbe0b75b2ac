/* Stand-in for the ColdFusion server: the value must be a non-negative number (absent is allowed). */
package coldfusion.cloud.validator;

public class CFNonNegativeDoubleValidator implements Validator<Object> {
    private final String field;

    public CFNonNegativeDoubleValidator(String field) {
        this.field = field;
    }

    @Override
    public boolean validate(Object value) {
        if (value != null && NumberCheck.number(field, value, false, "a non-negative number").signum() < 0) {
            throw NumberCheck.fail(field, value, "a non-negative number");
        }
        return true;
    }
}
