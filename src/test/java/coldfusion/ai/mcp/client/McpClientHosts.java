package coldfusion.ai.mcp.client;

import coldfusion.ai.mcp.server.McpServer;
import coldfusion.filter.FusionContext;
import coldfusion.host.Host;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ServiceFactory;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.List;
import java.util.Map;

import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.function;
import static coldfusion.host.Cfml.settings;
import static coldfusion.host.Cfml.struct;

/** The two MCP servers the client talks to: the plug-in's own server on a host page, and the npm server over stdio. */
public final class McpClientHosts {
    static final String CFC = "mcpclient.Greeter";
    static final String PAGE = "/mcpclient/server.cfm";
    /**
     * Guarded by the class lock of start(). It is set only after the component and the page are
     * registered, so a failed registration is tried again on the next call.
     */
    private static boolean registered;
    /** The X-Client header of the last request the page served. */
    static volatile String clientHeader;

    private McpClientHosts() {
    }

    /** Starts the plug-in, registers the tools' CFC (remote greet(name), add(a, b)) and serves the page of server "cf-tools". */
    static synchronized AIService start() throws Exception {
        AIService ai = Host.start();
        // Host.start() runs on every call, but the component and the page are registered once per
        // JVM. This lets every test class call start().
        if (!registered) {
            Host.registerComponent(CFC, new TemplateProxy(CFC, null,
                    new UDFMethod("greet", new AttributeCollection("HINT", "Greets a person"), UDFMethod.ACCESS_REMOTE,
                            new AttributeCollection[]{new AttributeCollection("NAME", "name", "TYPE", "string", "REQUIRED", true)},
                            args -> "Hello, " + args[0]),
                    new UDFMethod("add", null, UDFMethod.ACCESS_REMOTE, new AttributeCollection[]{
                            new AttributeCollection("NAME", "a", "TYPE", "numeric", "REQUIRED", true),
                            new AttributeCollection("NAME", "b", "TYPE", "numeric", "REQUIRED", true)},
                            args -> ((Number) args[0]).doubleValue() + ((Number) args[1]).doubleValue())));
            Struct config = struct("serverInfo", struct("name", "cf-tools", "version", "1.0"),
                    "capabilities", struct("tools", true, "prompts", true, "resources", true),
                    "tools", array(struct("cfc", CFC, "method", "greet"), struct("cfc", CFC, "method", "add")),
                    "prompts", array(struct("name", "greeting", "template", "Say hello to {who}",
                            "arguments", array(struct("name", "who", "required", true)))),
                    "resources", array(struct("uri", "docs://about", "name", "about", "mimeType", "text/plain",
                            "readResourceHandler", function("about", a -> "About cf-tools"))));
            // The page asks for the server of config on each request it serves.
            Host.page(PAGE, () -> {
                // Read before the request is handled. It is volatile because the page runs on a
                // server thread, and each request overwrites it.
                clientHeader = ((HttpServletRequest) FusionContext.getCurrent().pageContext.getRequest()).getHeader("X-Client");
                ((McpServer) ServiceFactory.getAIService().createMCPServer(config)).handleRequest();
            });
            registered = true;
        }
        return ai;
    }

    static String url() throws Exception {
        return Host.httpBaseUrl() + PAGE;
    }

    /** node and the arguments that start @modelcontextprotocol/server-everything over stdio. */
    static List<String> everythingArgs() {
        // npm.prefix defaults to target/npm, relative to the working directory. The path is made
        // absolute so node finds the script whatever directory it starts in.
        return List.of(new File(System.getProperty("npm.prefix", "target/npm"),
                "node_modules/@modelcontextprotocol/server-everything/dist/index.js").getAbsolutePath(), "stdio");
    }

    /** The stdio transport that starts @modelcontextprotocol/server-everything. */
    static Struct everythingTransport() {
        return struct("type", "stdio", "command", "node", "args", array(everythingArgs().toArray()));
    }

    /** The text of the first content item of a tool result. */
    public static String text(Struct toolResult) {
        // Reads only the first item, and throws if content is missing, empty or not text.
        return (String) ((Map<?, ?>) ((List<?>) toolResult.get("content")).get(0)).get("text");
    }

    /** The names of the items (tools, prompts) of a list result. */
    static List<?> names(Struct listResult, String key) {
        return ((List<?>) listResult.get(key)).stream().map(t -> ((Map<?, ?>) t).get("name")).toList();
    }

    /** Waits up to 10 seconds for a condition that a server notification makes true. */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 300 tries of 100 ms make the 10 seconds. The condition is checked once more after the
        // loop, so a timeout returns its last value.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /** Lets the plug-in fetch from loopback servers and start node; returns the previous values for {@link #restore}. */
    static String[] allowLoopbackAndNode() throws Exception {
        // Pairs of setting name and value; the previous values come back in a form
        // settings(previous) accepts.
        return settings("ssrf.allowedHosts", "127.0.0.1", "mcp.commandWhitelist", "node");
    }

    /** Forgets the MCP servers saved and the tools cached, and restores the settings returned by {@link #allowLoopbackAndNode}. */
    static void restore(AIService ai, String[] previous) throws Exception {
        // An empty object saves no servers, so admin servers saved by a test class do not reach
        // the next one.
        ai.saveMCPServers("{}");
        ai.clearMCPToolsCache();
        settings(previous);
    }
}
