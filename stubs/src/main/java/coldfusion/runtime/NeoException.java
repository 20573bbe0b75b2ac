/* Stand-in for the ColdFusion server: base of the server's unchecked CFML exceptions. */
package coldfusion.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

public class NeoException extends RuntimeException {
    protected String msg;

    public NeoException() {
    }

    public NeoException(Throwable cause) {
        super(cause);
    }

    /** The message set on the exception, else its type with the public fields it carries (e.g. "error=..."). */
    @Override
    public String getMessage() {
        if (msg != null || super.getMessage() != null) {
            return msg != null ? msg : super.getMessage();
        }
        StringJoiner fields = new StringJoiner(", ", getClass().getSimpleName() + ": ", "").setEmptyValue(getClass().getSimpleName());
        for (Field field : getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getDeclaringClass() != NeoException.class) {
                try {
                    fields.add(field.getName() + "=" + field.get(this));
                } catch (IllegalAccessException ignored) {
                    // public fields are readable
                }
            }
        }
        return fields.toString();
    }
}
