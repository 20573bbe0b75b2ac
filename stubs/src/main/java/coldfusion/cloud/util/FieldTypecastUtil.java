/* Stand-in for the ColdFusion server: lenient CFML value conversions for struct fields. */
package coldfusion.cloud.util;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBoolean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public enum FieldTypecastUtil {
    INSTANCE;

    public String getStringProperty(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof CFBoolean) {
            return ((CFBoolean) value).value ? "true" : "false";
        }
        if (value instanceof Double || value instanceof Float) {
            BigDecimal d = BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros();
            return d.scale() <= 0 ? d.toBigInteger().toString() : d.toPlainString();
        }
        if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            throw fail(value, "a string");
        }
        return value.toString();
    }

    public Boolean getBooleanProperty(Object value) {
        if (value == null) {
            return null;
        }
        Boolean b = toBoolean(value);
        if (b == null) {
            throw fail(value, "a boolean");
        }
        return b;
    }

    public Integer getIntegerProperty(Object value) {
        if (value == null) {
            return null;
        }
        BigDecimal d = toNumber(value);
        if (d == null) {
            throw fail(value, "an integer");
        }
        try {
            return d.setScale(0, java.math.RoundingMode.HALF_UP).intValueExact();
        } catch (ArithmeticException e) {
            throw fail(value, "an integer");
        }
    }

    public Long getLongProperty(Object value) {
        if (value == null) {
            return null;
        }
        BigDecimal d = toNumber(value);
        if (d == null) {
            throw fail(value, "a number");
        }
        try {
            return d.setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
        } catch (ArithmeticException e) {
            throw fail(value, "a number");
        }
    }

    public Double getDoubleProperty(Object value) {
        if (value == null) {
            return null;
        }
        BigDecimal d = toNumber(value);
        if (d == null) {
            throw fail(value, "a number");
        }
        return d.doubleValue();
    }

    public Map getMapProperty(Object value) {
        if (value == null || value instanceof Map) {
            return (Map) value;
        }
        throw fail(value, "a struct");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getStringObjectMapProperty(Object value) {
        return (Map<String, Object>) getMapProperty(value);
    }

    /** An Array is handed back as is; other lists and Java arrays are copied into a new Array. */
    @SuppressWarnings("unchecked")
    public List getListProperty(Object value) {
        if (value == null || value instanceof Array) {
            return (List) value;
        }
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            throw fail(value, "an array");
        }
        Array array = new Array();
        array.addAll(items);
        return array;
    }

    /** An array of values, or a comma-separated string, as a list of strings. */
    public List<String> getStringListProperty(Object value) {
        if (value == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        if (value instanceof CharSequence) {
            for (String s : value.toString().split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
            return out;
        }
        for (Object item : getListProperty(value)) {
            out.add(item == null ? null : getStringProperty(item));
        }
        return out;
    }

    public String[] getStringArrayProperty(Object value) {
        List<String> list = getStringListProperty(value);
        return list == null ? null : list.toArray(new String[0]);
    }

    /** CFML boolean: Boolean, CFBoolean, a number (non-zero is true), "true"/"false"/"yes"/"no"/numeric string; else null. */
    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof CFBoolean) {
            return ((CFBoolean) value).value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof CharSequence) {
            String s = value.toString().trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
                return Boolean.TRUE;
            }
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
                return Boolean.FALSE;
            }
            BigDecimal d = toNumber(s);
            return d == null ? null : d.signum() != 0;
        }
        return null;
    }

    /** CFML number: a Number or a numeric string (booleans count as 1/0); else null. */
    public static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            return value instanceof Double || value instanceof Float ? BigDecimal.valueOf(d)
                    : new BigDecimal(value.toString());
        }
        if (value instanceof Boolean || value instanceof CFBoolean) {
            return toBoolean(value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof CharSequence) {
            String s = value.toString().trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static FieldValidationFailedException fail(Object value, String what) {
        return new FieldValidationFailedException("Cannot convert value of type " + value.getClass().getSimpleName()
                + (value instanceof CharSequence ? " '" + value + "'" : "") + " to " + what + ".");
    }
}
