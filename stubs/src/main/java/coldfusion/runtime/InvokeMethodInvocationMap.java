/* Stand-in for the ColdFusion server: positional invoke dispatch table, method names matched case-insensitively as in CFML. */
package coldfusion.runtime;

import java.util.TreeMap;

public class InvokeMethodInvocationMap<T> extends TreeMap<String, MethodInvoker<T>> {
    public InvokeMethodInvocationMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
