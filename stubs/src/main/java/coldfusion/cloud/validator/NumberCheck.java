/* Stand-in for the ColdFusion server: shared number parsing of the numeric validators. */
package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

import java.math.BigDecimal;

final class NumberCheck {
    private NumberCheck() {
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
