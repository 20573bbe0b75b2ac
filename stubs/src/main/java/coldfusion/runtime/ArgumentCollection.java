/* Stand-in for the ColdFusion server: ARGUMENTS scope of a function call. */
package coldfusion.runtime;

import java.util.Map;

public class ArgumentCollection extends Struct {
    /** Binds named arguments (any case) or positional ones (keys "1", "2", ...) to the given parameter names. */
    @SuppressWarnings("rawtypes")
    public ArgumentCollection(String[] paramNames, Map args) {
        Struct given = new Struct();
        if (args != null) {
            given.putAll(args);
        }
        for (int i = 0; i < paramNames.length; i++) {
            String pos = String.valueOf(i + 1);
            if (given.containsKey(paramNames[i])) {
                put(paramNames[i], given.remove(paramNames[i]));
            } else if (given.containsKey(pos)) {
                put(paramNames[i], given.remove(pos));
            }
        }
        putAll(given);
    }
}
