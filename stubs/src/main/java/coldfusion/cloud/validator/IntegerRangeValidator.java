/* Stand-in for the ColdFusion server: the value must be an integer within the bounds; a null bound is open. */
package coldfusion.cloud.validator;

import java.math.BigDecimal;

public class IntegerRangeValidator implements Validator<Object> {
    private final String field;
    private final int min;
    private final Integer max;

    public IntegerRangeValidator(String field, Integer min, Integer max) {
        this.field = field;
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean validate(Object value) {
        String expected = max != null ? "an integer between " + min + " and " + max
                : "an integer greater than or equal to " + min;
        if (value != null) {
            BigDecimal d = NumberCheck.number(field, value, true, expected);
            if (d.compareTo(BigDecimal.valueOf(min)) < 0 || max != null && d.compareTo(BigDecimal.valueOf(max)) > 0) {
                throw NumberCheck.fail(field, value, expected);
            }
        }
        return true;
    }
}
