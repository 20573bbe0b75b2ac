/* Stand-in for the ColdFusion server: the per-request CFML context, bound to the thread running the request. */
package coldfusion.filter;

import coldfusion.runtime.ApplicationSettings;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;

import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class FusionContext implements Cloneable {
    private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<>();

    public NeoPageContext pageContext;
    /** Holds the request's shared scopes (APPLICATION, SERVER, ...). */
    public Scope hiddenScope = new Scope();
    public HttpServletRequest request;
    public HttpServletResponse response;
    public Servlet servlet;
    public Object application;
    private ApplicationSettings applicationSettings;
    private String pagePath;

    public FusionContext() {
    }

    public static FusionContext getCurrent() {
        return CURRENT.get();
    }

    public static void setCurrent(FusionContext fc) {
        if (fc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(fc);
        }
    }

    /** The settings of the current request's application, or null outside a request or application. */
    public static ApplicationSettings getApplicationSettings() {
        FusionContext fc = getCurrent();
        return fc != null ? fc.applicationSettings : null;
    }

    public void setApplicationSettings(ApplicationSettings applicationSettings) {
        this.applicationSettings = applicationSettings;
    }

    public String getApplicationName() {
        return applicationSettings != null ? applicationSettings.getName() : null;
    }

    public String getPagePath() {
        return pagePath;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    public void setServletObjects(Servlet servlet, HttpServletRequest request, HttpServletResponse response) {
        this.servlet = servlet;
        this.request = request;
        this.response = response;
    }

    /** Makes the request's scopes ready; the caller fills them. */
    public void SymTab_initForRequest(boolean clientAndSession) {
    }

    public void setAsyncThread(boolean asyncThread) {
    }

    public void setUseMappings(boolean useMappings) {
    }

    /** Shallow copy: the copy shares the page context and scopes until the caller replaces them. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
