/*
 * Snapshots the CF request running on the current thread so it can be replayed later as a
 * synthetic servlet request. captureIfAvailable reads the thread's FusionContext, clones the page
 * variable scope, takes the application scope object from the hidden scope, copies the request
 * attributes and records four request properties with fallbacks. buildCapturedRequest then turns
 * that snapshot into a DummyHttpServletRequest subclass carrying those values. Capture has to run
 * on the request thread, while a build can run later and returns a new request on every call.
 */
package coldfusion.ai.mcp.utils;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Scope;
import coldfusion.runtime.VariableScope;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Snapshot of the CF page-execution state (page scope, application scope, request attributes
 * and basic request properties).
 *
 * <p>Call {@link #buildCapturedRequest(String)} to obtain a
 * {@link DummyHttpServletRequest} pre-seeded with the captured state.
 */
public class CapturedRequestContext {

    public final VariableScope pageScope;
    public final Scope applicationScope;

    private final Map<String, Object> requestAttributes;
    private final String    serverName;
    private final int       localPort;
    private final String    remoteAddr;
    private final String    servletPath;

    CapturedRequestContext(VariableScope pageScope, Scope applicationScope,
                           Map<String, Object> requestAttributes,
                           String serverName, int localPort, String remoteAddr, String servletPath) {
        this.pageScope          = pageScope;
        this.applicationScope   = applicationScope;
        // A null map becomes an empty one, so the attribute loop in buildCapturedRequest never
        // sees null.
        this.requestAttributes  = requestAttributes != null ? requestAttributes : new HashMap<>();
        this.serverName         = serverName;
        this.localPort          = localPort;
        this.remoteAddr         = remoteAddr;
        this.servletPath        = servletPath;
    }

    // ── Capture ───────────────────────────────────────────────────────────────

    /**
     * Attempts to capture the current thread's {@link FusionContext} state.  Returns {@code null}
     * if there is no live CF request or the capture fails.
     */
    public static CapturedRequestContext captureIfAvailable() {
        try {
            FusionContext fc = FusionContext.getCurrent();
            // With no live request there is nothing to capture, so callers must handle a null
            // result.
            if (fc == null || fc.pageContext == null) {
                return null;
            }

            VariableScope clonedPageScope = null;
            VariableScope ps = fc.pageContext.getVariableScope();
            if (ps != null) {
                // The snapshot holds a separate VariableScope filled by cloneScope, not the live
                // page scope object.
                clonedPageScope = new VariableScope();
                clonedPageScope.cloneScope(ps);
            }

            Scope appScope = null;
            if (fc.hiddenScope != null) {
                // The application scope is kept as the same object found in the hidden scope and
                // is not cloned.
                appScope = (Scope) fc.hiddenScope.get("APPLICATION");
            }

            // Copy all non-null request attributes.
            Map<String, Object> reqAttrs = new HashMap<>();
            if (fc.request != null) {
                Enumeration<String> names = fc.request.getAttributeNames();
                if (names != null) {
                    while (names.hasMoreElements()) {
                        String name = names.nextElement();
                        Object val = fc.request.getAttribute(name);
                        // Attributes whose value is null are skipped, so only non-null values are
                        // replayed.
                        if (val != null) reqAttrs.put(name, val);
                    }
                }
            }

            // These defaults remain when there is no servlet request or a getter throws, for
            // example a port of -1 and a remote address of null.
            String srvName  = "none";
            int    port     = -1;
            String addr     = null;
            String srvPath  = "/";
            if (fc.request != null) {
                // Each getter has its own guard, so one failing property still leaves the others
                // captured.
                try { srvName = fc.request.getServerName(); }  catch (Exception ignored) {}
                try { port    = fc.request.getLocalPort(); }   catch (Exception ignored) {}
                try { addr    = fc.request.getRemoteAddr(); }  catch (Exception ignored) {}
                try { srvPath = fc.request.getServletPath(); } catch (Exception ignored) {}
            }

            return new CapturedRequestContext(clonedPageScope, appScope, reqAttrs, srvName, port, addr, srvPath);
        } catch (Exception e) {
            // Any other failure is logged as a warning and turns into a null result instead of
            // propagating.
            CFLogs.SERVER_LOG.warn("CapturedRequestContext: Failed to capture request context; "
                    + "method handlers may not resolve all scopes: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds a {@link DummyHttpServletRequest} reporting the captured request properties and
     * pre-seeded with the captured attributes.
     */
    public HttpServletRequest buildCapturedRequest(String cfcPath) {
        // The fields are copied into local finals so that the anonymous subclass below captures
        // fixed values.
        final String capturedServerName  = this.serverName;
        final int    capturedLocalPort   = this.localPort;
        final String capturedRemoteAddr  = this.remoteAddr;
        final String capturedServletPath = this.servletPath;
        DummyHttpServletRequest req = new DummyHttpServletRequest(cfcPath) {
            @Override
            public String getServerName()  { return capturedServerName != null ? capturedServerName : "none"; }
            @Override
            public int    getLocalPort()   { return capturedLocalPort; }
            @Override
            public String getRemoteAddr()  { return capturedRemoteAddr; }
            @Override
            public String getServletPath() { return capturedServletPath != null ? capturedServletPath : cfcPath; }
        };
        // The attributes are set on the request after construction, each copied from the
        // snapshot's map.
        for (Map.Entry<String, Object> e : requestAttributes.entrySet()) {
            req.setAttribute(e.getKey(), e.getValue());
        }
        return req;
    }
}
