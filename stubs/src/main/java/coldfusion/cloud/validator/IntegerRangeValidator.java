/* Stand-in for the ColdFusion server: the value must be an integer within the bounds; a null bound is open. */
package coldfusion.cloud.validator;

import java.math.BigDecimal;

public class IntegerRangeValidator implements Validator<Object> {
    private final String field;
    private final Integer min;
    private final Integer max;

    public IntegerRangeValidator(String field, Integer min, Integer max) {
        this.field = field;
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean validate(Object value) {
        String expected = min != null && max != null ? "an integer between " + min + " and " + max
                : min != null ? "an integer greater than or equal to " + min
                : max != null ? "an integer less than or equal to " + max : "an integer";
        if (value != null) {
            BigDecimal d = NumberCheck.number(field, value, true, expected);
            if (min != null && d.compareTo(BigDecimal.valueOf(min)) < 0 || max != null && d.compareTo(BigDecimal.valueOf(max)) > 0) {
                throw NumberCheck.fail(field, value, expected);
            }
        }
        return true;
    }
}
