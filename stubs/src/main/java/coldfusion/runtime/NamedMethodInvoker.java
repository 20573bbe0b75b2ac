/* Stand-in for the ColdFusion server: one entry of a named-argument invoke dispatch table. */
package coldfusion.runtime;

import java.util.Map;

@FunctionalInterface
public interface NamedMethodInvoker<T> {
    @SuppressWarnings("rawtypes")
    Object invoke(T instance, Map args) throws Throwable;
}
