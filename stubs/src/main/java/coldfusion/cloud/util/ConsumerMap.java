/* Stand-in for the ColdFusion server: the settable fields of a target type, by field name. */
package coldfusion.cloud.util;

import java.util.HashMap;
import java.util.Map;

public class ConsumerMap<T> extends HashMap<Object, ConsumerValidator<T, ?>> {

    public ConsumerMap() {
    }

    /** The consumer registered under the name, matched ignoring case. */
    ConsumerValidator<T, ?> find(String name) {
        ConsumerValidator<T, ?> cv = get(name);
        if (cv != null) {
            return cv;
        }
        for (Map.Entry<Object, ConsumerValidator<T, ?>> e : entrySet()) {
            if (String.valueOf(e.getKey()).equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
