/* Stand-in for the ColdFusion server: loads the AI plug-in in Apache Felix, serves CFML-page stand-ins and the LLM stand-in. */
package coldfusion.host;

import coldfusion.ai.AIActivator;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.CFPageDummy;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.VariableScope;
import coldfusion.server.CFService;
import coldfusion.server.ServiceFactory;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.felix.framework.Felix;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's part: boots an embedded Felix framework and starts the plug-in's activator with the system bundle
 * context, as ColdFusion does; serves the pages registered with {@link #page} over HTTP on 127.0.0.1, each request run
 * with {@code FusionContext.getCurrent()} giving its page context; and runs the LLM stand-in. The server's lib dir
 * holds its Tika configuration for document parsing.
 * Settings (system properties): {@code cf.host.root} (configuration root, default target/cfhost),
 * {@code cf.host.http.port} and {@code cf.host.llm.port} (default 0: a free port).
 */
public final class Host {
    private static final Map<String, Runnable> pages = new ConcurrentHashMap<>();
    private static Felix framework;
    private static AIActivator activator;
    private static AIService service;
    private static LlmServer llm;
    private static Server http;

    private Host() {
    }

    /** Starts the plug-in (once) and returns the AIService found in the OSGi service registry. */
    public static synchronized AIService start() throws Exception {
        if (service != null) {
            return service;
        }
        File tikaConfig = CFService.getFile("tika-config-ai.xml");
        if (!tikaConfig.isFile()) {
            tikaConfig.getParentFile().mkdirs();
            try (InputStream in = Host.class.getResourceAsStream("tika-config-ai.xml")) {
                Files.copy(in, tikaConfig.toPath());
            }
        }
        framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, ServiceFactory.getRuntimeService().getRootDir() + "/felix-cache",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        BundleContext context = framework.getBundleContext();
        ServiceFactory.setBundleContext(context);
        activator = new AIActivator();
        activator.start(context);
        service = ServiceFactory.getAIService();
        return service;
    }

    /** Stops the plug-in, then the framework. */
    public static synchronized void stop() throws Exception {
        if (framework == null) {
            return;
        }
        activator.stop(framework.getBundleContext());
        framework.stop();
        framework.waitForStop(10000);
        framework = null;
        service = null;
    }

    /** The LLM stand-in's base URL (http://127.0.0.1:PORT/v1), started on first use. */
    public static synchronized String llmBaseUrl() throws IOException {
        if (llm == null) {
            llm = LlmServer.start(Integer.getInteger("cf.host.llm.port", 0));
        }
        return llm.baseUrl();
    }

    /** The base URL of the pages served by the host (http://127.0.0.1:PORT), started on first use. */
    public static synchronized String httpBaseUrl() throws Exception {
        if (http == null) {
            http = new Server();
            ServerConnector connector = new ServerConnector(http);
            connector.setHost("127.0.0.1");
            connector.setPort(Integer.getInteger("cf.host.http.port", 0));
            http.addConnector(connector);
            ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
            handler.addServlet(new ServletHolder(new PageServlet()), "/*");
            http.setHandler(handler);
            http.start();
        }
        return "http://127.0.0.1:" + ((ServerConnector) http.getConnectors()[0]).getLocalPort();
    }

    /** Serves a CFML-page stand-in: a request to the path runs the body. */
    public static void page(String path, Runnable body) {
        pages.put(path, body);
    }

    /** Registers a CFC the host resolves by dotted path or file. */
    public static void registerComponent(String path, TemplateProxy cfc) {
        TemplateProxyFactory.register(path, cfc);
    }

    public static void main(String[] args) throws Exception {
        AIService ai = start();
        System.out.println("AIService: " + ai.getClass().getName() + " (from the OSGi service registry)");
        System.out.println("LLM stand-in: " + llmBaseUrl());
        System.out.println("Pages: " + httpBaseUrl());
        System.out.println("Configuration root: " + ServiceFactory.getRuntimeService().getRootDir());
        http.join();
    }

    private static final class PageServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Runnable body = pages.get(request.getRequestURI());
            if (body == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            FusionContext fc = new FusionContext();
            NeoPageContext pageContext = new NeoPageContext(null, new CFPageDummy(), new VariableScope(), fc);
            pageContext.initialize(this, request, response, null, true, 8192, true);
            fc.pageContext = pageContext;
            fc.setPagePath(request.getRequestURI());
            RequestMonitorData monitorData = RequestMonitorData.begin();
            FusionContext.setCurrent(fc);
            try {
                body.run();
            } finally {
                FusionContext.setCurrent(null);
                monitorData.end();
            }
        }
    }
}
