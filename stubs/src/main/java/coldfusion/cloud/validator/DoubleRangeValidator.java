/* Stand-in for the ColdFusion server: the value must be a number within [min, max] (absent is allowed). */
package coldfusion.cloud.validator;

import java.math.BigDecimal;

public class DoubleRangeValidator implements Validator<Object> {
    private final String field;
    private final double min;
    private final double max;

    public DoubleRangeValidator(String field, double min, double max) {
        this.field = field;
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean validate(Object value) {
        String expected = "a number between " + BigDecimal.valueOf(min).toPlainString() + " and "
                + BigDecimal.valueOf(max).toPlainString();
        if (value != null) {
            double d = NumberCheck.number(field, value, false, expected).doubleValue();
            if (d < min || d > max) {
                throw NumberCheck.fail(field, value, expected);
            }
        }
        return true;
    }
}
