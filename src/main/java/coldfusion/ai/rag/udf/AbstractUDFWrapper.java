/*
 * Base for adapters that run a ColdFusion UDF closure from Java, either on the calling thread or
 * on the CF async Executor. It holds the closure, its name and the caller's fusion and page
 * contexts. Sync calls use these contexts directly. Async calls first clone them, so a background
 * run does not share page state with the caller. Subclasses supply a component label used for
 * logging and a wrapException that turns any failure into their own RuntimeException type.
 */
package coldfusion.ai.rag.udf;

import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.CallableUDFMethod;
import coldfusion.runtime.async.Executor;
import coldfusion.runtime.async.Future;

import java.util.function.Function;

public abstract class AbstractUDFWrapper {
    protected final UDFMethod udfClosure;
    protected final String udfName;
    protected final FusionContext fusionContext;
    protected final NeoPageContext pageContext;


    protected AbstractUDFWrapper(UDFMethod udfClosure,
            FusionContext fusionContext,
            NeoPageContext pageContext) {
        this.udfClosure = udfClosure;
        // A null closure is still accepted here and logged as "unknown". Subclasses reject it
        // later, through the parameter count.
        this.udfName = (udfClosure != null ? udfClosure.getName() : "unknown");
        this.fusionContext = fusionContext;
        this.pageContext = pageContext;

        RAGLogger.logDebug(getComponentType(), "INIT", "UDF_WRAPPER_CREATED",
                getComponentType(), udfName);
    }

    /**
     * Reads the length of the "Parameters" array from the UDF metadata. It returns 0 for a null
     * UDF, for metadata of an unexpected shape, or when reading throws, so a missing or unreadable
     * UDF never passes a nonzero arity check.
     */
    protected static int getUDFParameterCount(UDFMethod udf) {
        if (udf == null)
            return 0;

        try {
            Object meta = udf.getMetadata();
            if (!(meta instanceof AttributeCollection))
                return 0;

            Object p = ((AttributeCollection) meta).get("Parameters");
            if (!(p instanceof Object[]))
                return 0;

            return ((Object[]) p).length;
        } catch (Exception ignore) {
            return 0;
        }
    }

    protected Object executeUDFSync(Object[] args) {
        long startTime = System.currentTimeMillis();

        try {
            RAGLogger.logDebug(getComponentType(), "EXEC", "UDF_EXEC_SYNC_START",
                    getComponentType(), udfName, (args != null ? args.length : 0));

            // Runs on the caller's thread, using the page taken from fusionContext.pageContext
            // rather than the pageContext field.
            Object result =
                    CFPage._invokeUDF(udfClosure, udfName, (CFPage) this.fusionContext.pageContext.getPage(), args);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(getComponentType(), "EXEC", "UDF_EXEC_SYNC_COMPLETE",
                    getComponentType(), udfName, duration);

            return result;

        } catch (Throwable e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(getComponentType(), "EXEC", "UDF_EXEC_SYNC_ERROR",
                    getComponentType(), udfName, duration, e.getMessage());
            // Every Throwable, errors included, leaves as the subclass's RuntimeException type.
            throw wrapException(e);
        }
    }


    protected <T> Future executeUDFAsync(Object[] args,
            Function<Object, T> resultConverter) {
        long startTime = System.currentTimeMillis();

        NeoPageContext clonedPage;
        FusionContext clonedFusion;

        try {
            // The page and fusion contexts are cloned so that the background run does not mutate
            // the caller's contexts.
            clonedPage = (NeoPageContext) this.pageContext.clone();
            clonedFusion = (FusionContext) this.fusionContext.clone();


            // The hidden scope is cloned separately, and the cloned fusion context is then
            // attached to the cloned page. Without this, the copy would still point at the
            // original context and scope.
            clonedFusion.hiddenScope = ((Scope) (this.fusionContext).hiddenScope.clone());
            clonedPage.setFusionContext(clonedFusion);

            RAGLogger.logDebug(getComponentType(), "CONTEXT", "UDF_CONTEXT_CLONED",
                    getComponentType(), udfName);
        } catch (Exception cloneError) {
            RAGLogger.logWarn(getComponentType(), "CONTEXT", "UDF_CONTEXT_CLONE_FAILED",
                    getComponentType(), udfName, cloneError.getMessage());
            // If cloning fails, the run falls back to the caller's own contexts. The async call
            // then shares them with the caller.
            clonedPage = this.pageContext;
            clonedFusion = this.fusionContext;
        }

        CallableUDFMethod callable =
                new CallableUDFMethod(udfClosure, args, clonedFusion, clonedPage, null);




        RAGLogger.logDebug(getComponentType(), "EXEC", "UDF_EXEC_ASYNC_SUBMIT",
                getComponentType(), udfName, (args != null ? args.length : 0));

        // startTime was taken before submission, so the logged durations include any time spent
        // waiting in the executor queue.
        java.util.concurrent.Future<T> javaFuture =
                Executor.getInstance().submit(() -> {
                    try {
                        Object result = callable.call();
                        long duration = System.currentTimeMillis() - startTime;
                        RAGLogger.logInfo(getComponentType(), "EXEC", "UDF_EXEC_ASYNC_COMPLETE",
                                getComponentType(), udfName, duration);
                        // The converter runs on the executor thread. Its exceptions are logged and
                        // wrapped the same way as UDF failures.
                        return resultConverter.apply(result);
                    } catch (Exception e) {
                        long duration = System.currentTimeMillis() - startTime;
                        RAGLogger.logError(getComponentType(), "EXEC", "UDF_EXEC_ASYNC_ERROR",
                                getComponentType(), udfName, duration, e.getMessage());
                        throw wrapException(e);
                    }
                });


        return new Future(javaFuture);
    }

    protected abstract String getComponentType();


    protected abstract RuntimeException wrapException(Throwable e);

    public String getUDFName() {
        return udfName;
    }
}
