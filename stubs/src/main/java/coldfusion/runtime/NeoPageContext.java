/* Stand-in for the ColdFusion server: the page context of a CFML request (page, variables, servlet request/response). */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

public class NeoPageContext implements Cloneable {
    private final Object application;
    private Object page;
    private final VariableScope variableScope;
    private FusionContext fusionContext;
    private ServletRequest request;
    private ServletResponse response;
    private boolean needsSession;

    public NeoPageContext(Object application, CfJspPage page, VariableScope variableScope, FusionContext fusionContext) {
        this.application = application;
        this.page = page;
        this.variableScope = variableScope;
        this.fusionContext = fusionContext;
        if (page != null && page.pageContext == null) {
            page.pageContext = this;
        }
    }

    /** Binds the servlet request and response; a FusionContext without servlet objects gets them too. */
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
            boolean needsSession, int bufferSize, boolean autoFlush) {
        this.request = request;
        this.response = response;
        this.needsSession = needsSession;
        if (fusionContext != null && fusionContext.request == null && request instanceof HttpServletRequest r) {
            fusionContext.setServletObjects(servlet, r, response instanceof HttpServletResponse s ? s : null);
        }
    }

    public Object getPage() {
        return page;
    }

    public void setPage(Object page) {
        this.page = page;
    }

    public VariableScope getVariableScope() {
        return variableScope;
    }

    public void setFusionContext(FusionContext fusionContext) {
        this.fusionContext = fusionContext;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    /** The request's session; created when the page was initialised as needing one. Null if none. */
    public HttpSession getSession() {
        try {
            return request instanceof HttpServletRequest r ? r.getSession(needsSession) : null;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** No CFML source runs here, so there is no current line. */
    public int getCurrentLineNo() {
        return 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
