/* Stand-in for the ColdFusion server: a Java object whose methods CFML calls with named arguments. */
package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

import java.util.Map;

public interface NamedInvokable {
    @SuppressWarnings("rawtypes")
    Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable;
}
