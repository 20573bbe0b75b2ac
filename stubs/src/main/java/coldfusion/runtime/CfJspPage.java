/* Stand-in for the ColdFusion server: base of a CFML page (a template or a component's page). */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

public abstract class CfJspPage {
    public NeoPageContext pageContext;

    /** The functions this page declares (for a component: its methods), by name, case-insensitive. */
    final Struct functions = new Struct();

    /** Calls a function as the given page would: with the current request context left as the caller set it. */
    public static Object _invokeUDF(UDFMethod udf, String name, CFPage page, Object[] args) throws Throwable {
        return udf.invoke(null, name, page, args, FusionContext.getCurrent());
    }

    /** Calls a function the target page declares. */
    public Object _invoke(Object target, String method, Object[] args) throws Throwable {
        Object f = target instanceof CfJspPage p ? p.functions.get(method) : null;
        if (!(f instanceof UDFMethod udf)) {
            throw new UnsupportedBaseTypeException(method, target);
        }
        return udf.invoke(target, udf.getName(), this, args, FusionContext.getCurrent());
    }

    public static class UnsupportedBaseTypeException extends RuntimeException {
        public UnsupportedBaseTypeException(String methodName, Object target) {
            super("The method " + methodName + " was not found in "
                    + (target == null ? "null" : target instanceof TemplateProxy t ? "component " + t.getName()
                    : target.getClass().getName()) + ".");
        }
    }
}
