/* Stand-in for the ColdFusion server: the CFCATCH struct describing a caught exception. */
package coldfusion.runtime;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionScope extends Struct {
    public ExceptionScope(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        Throwable cause = t.getCause();
        put("Type", t.getClass().getName());
        put("Message", t.getMessage() != null ? t.getMessage() : "");
        put("Detail", cause != null && cause.getMessage() != null ? cause.getMessage() : "");
        put("StackTrace", trace.toString());
    }
}
