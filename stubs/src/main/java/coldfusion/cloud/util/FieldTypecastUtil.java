/* Stand-in for the ColdFusion server: lenient CFML value conversions for struct fields. */
package coldfusion.cloud.util;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.Cast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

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
            return Cast._String(value);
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
        return number(value, "an integer", d -> d.setScale(0, RoundingMode.HALF_UP).intValueExact());
    }

    public Long getLongProperty(Object value) {
        return number(value, "a number", d -> d.setScale(0, RoundingMode.HALF_UP).longValueExact());
    }

    public Double getDoubleProperty(Object value) {
        return number(value, "a number", BigDecimal::doubleValue);
    }

    /** Null for null; else the number as converted, or a FieldValidationFailedException when it is none or does not fit. */
    private static <T> T number(Object value, String what, Function<BigDecimal, T> convert) {
        if (value == null) {
            return null;
        }
        BigDecimal d = toNumber(value);
        if (d == null) {
            throw fail(value, what);
        }
        try {
            return convert.apply(d);
        } catch (ArithmeticException e) {
            throw fail(value, what);
        }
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
        try {
            return Cast._boolean(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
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
            return Cast.parseNumber(value.toString().trim());
        }
        return null;
    }

    private static FieldValidationFailedException fail(Object value, String what) {
        return new FieldValidationFailedException("Cannot convert value of type " + value.getClass().getSimpleName()
                + (value instanceof CharSequence ? " '" + value + "'" : "") + " to " + what + ".");
    }
}
