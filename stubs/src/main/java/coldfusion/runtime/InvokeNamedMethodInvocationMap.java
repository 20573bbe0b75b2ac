/* Stand-in for the ColdFusion server: named-argument invoke dispatch table, method names matched case-insensitively as in CFML. */
package coldfusion.runtime;

import java.util.TreeMap;

public class InvokeNamedMethodInvocationMap<T> extends TreeMap<String, NamedMethodInvoker<T>> {
    public InvokeNamedMethodInvocationMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
