/* Stand-in for the ColdFusion server: the servlet that serves components remotely. */
package coldfusion.xml.rpc;

import jakarta.servlet.Servlet;

public final class CFCServlet {
    private CFCServlet() {
    }

    /** There is no component web-service servlet here: requests are served by the host's own endpoint. */
    public static Servlet getCFCServlet() {
        return null;
    }
}
