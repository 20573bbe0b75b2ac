package coldfusion.ai.mcp.utils;

import coldfusion.ai.AIExceptions;
import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.CFPageDummy;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.VariableScope;
import coldfusion.server.ServiceFactory;
import coldfusion.xml.rpc.CFCServlet;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;

/**
 * Utility class to invoke UDF methods (CFML functions).
 */
public class UdfInvocationUtil {
    private static final String ERROR_FAILED_TO_INVOKE_UDF = "Failed to invoke UDFMethod: ";
    private static final String ERROR_UDF_NULL = "UDFMethod cannot be null";

    /**
     * Private constructor for utility class.
     */
    private UdfInvocationUtil() {
    }

    /**
     * Invokes a UDFMethod using the current FusionContext if available,
     * or a dummy context otherwise.
     * This method automatically detects the available FusionContext and uses
     * the most efficient invocation path.
     *
     * @param udfMethod The UDFMethod to invoke
     * @param arguments The arguments to pass to the UDF method
     * @return The result of the function invocation
     * @throws AIExceptions.MCPCfcMethodExecutionException if the UDF invocation fails
     * @throws IllegalArgumentException if udfMethod is null
     */
    public static Object invokeUdfMethod(UDFMethod udfMethod, Object... arguments) throws AIExceptions.MCPCfcMethodExecutionException {
        // The cast selects the overload that takes a captured context, so this call cannot resolve
        // back to itself with null passed as a UDF argument.
        return invokeUdfMethod(udfMethod, (CapturedRequestContext) null, arguments);
    }

    /**
     * Invokes a UDF using the provided CFC page (must be a CFPage instance).
     * Temporarily swaps the page binding on the current page context so _invokeUDF
     * executes with the CFC as the current page.
     *
     * @param udfMethod The UDFMethod to invoke
     * @param ownerPage The CFC page that owns this UDF
     * @param arguments The arguments to pass to the UDF
     * @return The result of the invocation
     */
    public static Object invokeUdfOnPage(UDFMethod udfMethod, CfJspPage ownerPage, Object... arguments)
            throws AIExceptions.MCPCfcMethodExecutionException {
        // Checked before the try block, so a null method surfaces as IllegalArgumentException and
        // never reaches the handler that calls udfMethod.getName().
        if (udfMethod == null) {
            throw new IllegalArgumentException(ERROR_UDF_NULL);
        }
        try {
            // The cast runs inside the task, so an ownerPage that is not a CFPage fails here and
            // is reported as MCPCfcMethodExecutionException like any other failure.
            return withPage(ownerPage, () ->
                CfJspPage._invokeUDF(udfMethod, udfMethod.getName(), (CFPage) ownerPage, arguments));
        } catch (Throwable e) {
            CFLogs.SERVER_LOG.error("UDF Invocation Util: " + ERROR_FAILED_TO_INVOKE_UDF + e.getMessage(), e);
            throw new AIExceptions.MCPCfcMethodExecutionException(
                udfMethod.getName(), udfMethod.getPagePath(), e.getMessage());
        }
    }

    /**
     * Run a supplier task with the given CfJspPage bound to the current PageContext.
     * Restores the previous page after completion to preserve existing context.
     * If no PageContext is available, runs the task without page binding.
     */
    public static <T> T withPage(CfJspPage page, ThrowingSupplier<T> task) throws Throwable {
        FusionContext fc = FusionContext.getCurrent();
        if (fc != null && fc.pageContext != null) {
            NeoPageContext npc = fc.pageContext;
            Object saved = npc.getPage();
            npc.setPage(page);
            try {
                return task.get();
            } finally {
                // Restored in finally so that a failing task never leaves the CFC bound as the
                // current page of the ongoing request.
                npc.setPage(saved);
            }
        }
        // With no page context there is nothing to bind, so the task runs as is. Callers still
        // pass the page to _invokeUDF themselves.
        return task.get();
    }

    /**
     * Invokes a UDFMethod using the current FusionContext if available,
     * or creates a per-request context using captured scopes when provided (caching disabled with snapshots).
     *
     * @param udfMethod The UDFMethod to invoke
     * @param capturedCtx The captured request context, or null
     * @param arguments The arguments to pass to the UDF method
     * @return The result of the function invocation
     * @throws AIExceptions.MCPCfcMethodExecutionException if the UDF invocation fails
     * @throws IllegalArgumentException if udfMethod is null
     */
    public static Object invokeUdfMethod(UDFMethod udfMethod, CapturedRequestContext capturedCtx, Object... arguments) throws AIExceptions.MCPCfcMethodExecutionException {
        if (udfMethod == null) {
            CFLogs.SERVER_LOG.error("UDF Invocation Util: " + ERROR_UDF_NULL);
            throw new IllegalArgumentException(ERROR_UDF_NULL);
        }
        FusionContext fusionContext = FusionContext.getCurrent();
        Object result = null;
        try {
            // A live page context takes priority. capturedCtx is only consulted when no such
            // context exists on this thread.
            if (fusionContext != null && fusionContext.pageContext != null) {
                Object page = fusionContext.pageContext.getPage();
                if (page instanceof CFPage) {
                    result = CfJspPage._invokeUDF(udfMethod, udfMethod.getName(), (CFPage) page, arguments);
                } else {
                    // The current page is not a CFPage, so the UDF is invoked without a parent
                    // page.
                    result = udfMethod.invoke(null, udfMethod.getName(), null, arguments, fusionContext);
                }
            } else {
                result = invokeInDummyContext(udfMethod, capturedCtx, arguments);
            }
            return result;
        } catch (Throwable e) {
            // Every Throwable is logged with its stack here, because the rethrown exception
            // carries only the message.
            CFLogs.SERVER_LOG.error("UDF Invocation Util: " + ERROR_FAILED_TO_INVOKE_UDF + e.getMessage(), e);
            throw new AIExceptions.MCPCfcMethodExecutionException(udfMethod.getName(), udfMethod.getPagePath(), e.getMessage());
        }
    }

    /**
     * Invokes a UDF method using a dummy FusionContext.
     * Uses captured scopes if provided; otherwise creates a fresh minimal context per call.
     */
    private static Object invokeInDummyContext(UDFMethod udfMethod, CapturedRequestContext capturedCtx, Object... arguments) throws Throwable {
        String sourceCFC = udfMethod.getPagePath();
        FusionContext originalContext = FusionContext.getCurrent();
        try {
            // One captured request is built per call and shared by the FusionContext and the dummy
            // page's initialization, so both see the same request.
            HttpServletRequest capturedReq = capturedCtx != null ? capturedCtx.buildCapturedRequest(sourceCFC) : null;
            FusionContext invocationContext = capturedCtx != null
                ? createFusionContextWithCapturedScopes(sourceCFC, capturedCtx, capturedReq)
                : createFusionContext(sourceCFC);
            // Set before the dummy page is built and the UDF runs, so any getCurrent() call made
            // during either one sees the invocation context rather than the original.
            FusionContext.setCurrent(invocationContext);
            VariableScope pageScope = capturedCtx != null ? capturedCtx.pageScope : null;
            CFPageDummy dummyPage = createDummyPage(invocationContext, sourceCFC, pageScope, capturedReq);
            return udfMethod.invoke(null, udfMethod.getName(), dummyPage, arguments, invocationContext);
        } finally {
            // Runs even when the UDF throws, so the thread's earlier context comes back. That
            // context may be null, or one without a page context, since this path is taken only in
            // those cases.
            FusionContext.setCurrent(originalContext);
        }
    }

    /**
     * Create a FusionContext with the captured request and the captured APPLICATION scope.
     */
    private static FusionContext createFusionContextWithCapturedScopes(String cfcPath, CapturedRequestContext capturedCtx, HttpServletRequest capturedReq) throws Throwable {
        FusionContext ctx = new FusionContext();
        ctx.setUseMappings(true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DummyHttpServletResponse resp = new DummyHttpServletResponse(baos);
        Servlet servlet = CFCServlet.getCFCServlet();
        ctx.setServletObjects(servlet, capturedReq, resp);
        ctx.setPagePath(cfcPath);
        ctx.SymTab_initForRequest(true);
        // Provide only APPLICATION
        if (capturedCtx.applicationScope != null) {
            ctx.hiddenScope.put("APPLICATION", capturedCtx.applicationScope);
        }
        return ctx;
    }

    /**
     * Creates a minimal FusionContext.
     * Only initializes what's strictly necessary.
     */
    private static FusionContext createFusionContext(String cfcPath) throws Throwable {
        FusionContext minimalContext = new FusionContext();
        minimalContext.setUseMappings(true);

        // Create minimal servlet objects
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DummyHttpServletRequest req = new DummyHttpServletRequest(cfcPath);
        DummyHttpServletResponse resp = new DummyHttpServletResponse(baos);
        Servlet servlet = CFCServlet.getCFCServlet();

        minimalContext.setServletObjects(servlet, req, resp);
        minimalContext.setPagePath(cfcPath);
        minimalContext.SymTab_initForRequest(true);

        // SERVER is bound only when the runtime service is up and returns a scope. Otherwise the
        // context has no SERVER scope.
        if (ServiceFactory.isRuntimeServiceInitialized()) {
            Scope serverScope = ServiceFactory.getRuntimeService().getServerScope();
            if (serverScope != null) {
                minimalContext.hiddenScope.put("SERVER", serverScope);
            }
        }

        return minimalContext;
    }

    /**
     * Creates a dummy CFPage instance optimized for UDF execution.
     * Uses captured page scope to share state with the main request, and
     * an optional, prepared HttpServletRequest (e.g., a snapshot reflecting captured scopes).
     */
    private static CFPageDummy createDummyPage(FusionContext fusionContext, String cfcPath, VariableScope capturedPageScope, HttpServletRequest requestForInit) throws Throwable {
        CFPageDummy dummyPage = new CFPageDummy();
        // Fall back to a fresh VariableScope when no page scope was captured
        VariableScope variableScope = (capturedPageScope != null)
                ? capturedPageScope
                : new VariableScope();

        NeoPageContext pageContext = new NeoPageContext(
                fusionContext.application, dummyPage, variableScope,
                fusionContext);

        // Anything the UDF writes to the response goes into this local buffer and is discarded.
        // Only the return value reaches the caller.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        HttpServletRequest req = requestForInit != null ? requestForInit : new DummyHttpServletRequest(cfcPath);
        DummyHttpServletResponse resp = new DummyHttpServletResponse(baos);

        pageContext.initialize(CFCServlet.getCFCServlet(), req, resp, null, false, 8192, true);
        dummyPage.pageContext = pageContext;
        return dummyPage;
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Throwable;
    }
}
