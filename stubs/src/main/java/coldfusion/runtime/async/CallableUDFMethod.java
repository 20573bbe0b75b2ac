/* Stand-in for the ColdFusion server: runs a CFML function on a worker thread with the given request context bound. */
package coldfusion.runtime.async;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.UDFMethod;

import java.util.concurrent.Callable;

public class CallableUDFMethod implements Callable<Object> {
    private final UDFMethod udf;
    private final Object[] args;
    private final FusionContext fusionContext;
    private final NeoPageContext pageContext;

    /** @param extra not used here */
    public CallableUDFMethod(UDFMethod udf, Object[] args, FusionContext fusionContext, NeoPageContext pageContext, Object extra) {
        this.udf = udf;
        this.args = args;
        this.fusionContext = fusionContext;
        this.pageContext = pageContext;
    }

    @Override
    public Object call() throws Exception {
        FusionContext previous = FusionContext.getCurrent();
        if (pageContext != null) {
            fusionContext.pageContext = pageContext;
            pageContext.setFusionContext(fusionContext);
        }
        fusionContext.setAsyncThread(true);
        FusionContext.setCurrent(fusionContext);
        try {
            return udf.invoke(null, udf.getName(), pageContext != null ? pageContext.getPage() : null, args, fusionContext);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        } finally {
            fusionContext.setAsyncThread(false);
            FusionContext.setCurrent(previous);
        }
    }
}
