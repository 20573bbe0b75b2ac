/* Stand-in for the ColdFusion server: shared number parsing of the numeric validators; base of the sign validators. */
package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

import java.math.BigDecimal;

class NumberCheck implements Validator<Object> {
    final String field;
    final String expected;
    private final boolean whole;
    private final int minSign;

    /** A present value must be a number (whole when asked) whose signum is at least minSign. */
    NumberCheck(String field, boolean whole, int minSign, String expected) {
        this.field = field;
        this.whole = whole;
        this.minSign = minSign;
        this.expected = expected;
    }

    @Override
    public boolean validate(Object value) {
        if (value != null && number(field, value, whole, expected).signum() < minSign) {
            throw fail(field, value, expected);
        }
        return true;
    }

    /** The value as a number (whole when asked), or a FieldValidationFailedException naming the field. */
    static BigDecimal number(String field, Object value, boolean whole, String expected) {
        BigDecimal d = FieldTypecastUtil.toNumber(value);
        if (d == null || whole && d.stripTrailingZeros().scale() > 0) {
            throw fail(field, value, expected);
        }
        return d;
    }

    static FieldValidationFailedException fail(String field, Object value, String expected) {
        return new FieldValidationFailedException(field + " must be " + expected + ", received: " + value + ".");
    }
}
