/* Stand-in for the ColdFusion server: a CFML function value. */
package coldfusion.runtime;

public abstract class CFMethod {
    public abstract String getName();

    /** Calls the function with the current request context left as it is. */
    public abstract Object invoke(Object instance, String name, Object page, Object[] args) throws Throwable;
}
