/* Stand-in for the ColdFusion server: fills an object from a CFML struct through a ConsumerMap. */
package coldfusion.cloud.util;

import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.cloud.validator.Validator;

import java.util.Map;
import java.util.function.BiConsumer;

public enum ValidatorFiller {
    INSTANCE;

    /** Fills strictly: a key with no consumer is refused. */
    public void fillObject(Object target, Map source, ConsumerMap<?> consumers) {
        fillObject(target, source, consumers, true);
    }

    /**
     * For each entry of source: finds its consumer ignoring case, runs its validators on the value and hands the
     * value to its setter. Keys with no consumer are refused when strict, skipped otherwise.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void fillObject(Object target, Map source, ConsumerMap<?> consumers, boolean strict) {
        if (source == null) {
            return;
        }
        for (Object o : source.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String field = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            ConsumerValidator cv = consumers.find(field);
            if (cv == null) {
                if (strict) {
                    throw new FieldValidationFailedException("Unknown attribute '" + field + "'. Supported attributes: "
                            + String.join(", ", consumers.keySet().stream().map(String::valueOf).toList()) + ".");
                }
                continue;
            }
            for (Object v : cv.validators()) {
                if (v != null && !((Validator) v).validate(value)) {
                    throw new FieldValidationFailedException("Invalid value for attribute '" + field + "': "
                            + describe(value) + ".");
                }
            }
            ((BiConsumer) cv.setter()).accept(target, value);
        }
    }

    private static String describe(Object value) {
        if (value == null) {
            return "null";
        }
        String s = value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                ? "'" + value + "'" : value.getClass().getSimpleName();
        return s.length() > 200 ? s.substring(0, 200) + "..." : s;
    }
}
