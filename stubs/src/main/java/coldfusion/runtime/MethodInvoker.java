/* Stand-in for the ColdFusion server: one entry of a positional invoke dispatch table. */
package coldfusion.runtime;

@FunctionalInterface
public interface MethodInvoker<T> {
    Object invoke(T instance, Object[] args) throws Throwable;
}
