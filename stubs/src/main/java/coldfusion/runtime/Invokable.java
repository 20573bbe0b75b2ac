/* Stand-in for the ColdFusion server: a Java object whose methods CFML calls with positional arguments. */
package coldfusion.runtime;

import jakarta.servlet.jsp.PageContext;

public interface Invokable {
    Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable;
}
