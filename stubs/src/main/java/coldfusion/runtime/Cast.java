/* Stand-in for the ColdFusion server: CFML value coercions. */
package coldfusion.runtime;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class Cast {
    private Cast() {
    }

    /** true/false, yes/no, numbers (non-zero is true), Boolean and CFBoolean. */
    public static boolean _boolean(Object o) {
        if (o instanceof Boolean b) {
            return b;
        }
        if (o instanceof CFBoolean b) {
            return b.value;
        }
        if (o instanceof Number n) {
            return n.doubleValue() != 0;
        }
        if (o instanceof CharSequence) {
            String s = o.toString().trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
                return true;
            }
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
                return false;
            }
            BigDecimal d = parseNumber(s);
            if (d != null) {
                return d.doubleValue() != 0;
            }
        }
        throw cantCast(o, "boolean");
    }

    public static boolean _boolean(Object o, boolean defaultValue) {
        if (o == null) {
            return defaultValue;
        }
        try {
            return _boolean(o);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public static double _double(Object o) {
        if (o instanceof Number n) {
            return n.doubleValue();
        }
        if (o instanceof Boolean || o instanceof CFBoolean) {
            return _boolean(o) ? 1 : 0;
        }
        if (o instanceof CharSequence) {
            BigDecimal d = parseNumber(o.toString().trim());
            if (d != null) {
                return d.doubleValue();
            }
            String s = o.toString().trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
                return 1;
            }
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
                return 0;
            }
        }
        throw cantCast(o, "number");
    }

    /** Numbers with a fraction are truncated toward zero. */
    public static int _int(Object o) {
        if (o instanceof Integer i) {
            return i;
        }
        double d = _double(o);
        if (d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) {
            throw cantCast(o, "integer");
        }
        return (int) d;
    }

    /** Simple values as CFML prints them; null is the empty string. */
    public static String _String(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof String s) {
            return s;
        }
        if (o instanceof Double || o instanceof Float) {
            return BigDecimal.valueOf(((Number) o).doubleValue()).stripTrailingZeros().toPlainString();
        }
        if (o instanceof Map || o instanceof List || o instanceof Object[]) {
            throw cantCast(o, "string");
        }
        return o.toString();
    }

    public static Map _Map(Object o) {
        if (o instanceof Map m) {
            return m;
        }
        throw cantCast(o, "struct");
    }

    public static List _List(Object o) {
        if (o instanceof List l) {
            return l;
        }
        if (o instanceof Object[] a) {
            Array array = new Array();
            array.addAll(Arrays.asList(a));
            return array;
        }
        throw cantCast(o, "array");
    }

    /** Converts an argument to the Java parameter type of the method being invoked from CFML. */
    public static Object _castForInvokeGen(Object o, Class<?> type) {
        if (o == null || type.isInstance(o)) {
            return o;
        }
        if (type == Struct.class && o instanceof Map m) {
            Struct s = new Struct();
            s.putAll(m);
            return s;
        }
        if (type == Array.class && (o instanceof List || o instanceof Object[])) {
            Array a = new Array();
            a.addAll(_List(o));
            return a;
        }
        throw cantCast(o, type.getSimpleName());
    }

    /** A trimmed numeric string (sign, digits, optional fraction and exponent) as a number; else null. */
    public static BigDecimal parseNumber(String s) {
        if (s.isEmpty() || !s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static IllegalArgumentException cantCast(Object o, String type) {
        String value = o == null ? "null" : o instanceof Map || o instanceof List || o instanceof Object[]
                ? "of type " + o.getClass().getSimpleName() : "'" + o + "'";
        return new IllegalArgumentException("The value " + value + " cannot be converted to a " + type + ".");
    }
}
