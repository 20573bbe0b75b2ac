package coldfusion.ai.mcp.server;

import coldfusion.ai.mcp.client.McpClientWrapper;
import coldfusion.host.Host;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import static coldfusion.host.Cfml.struct;

/** MCP server pages served by the host, and the requests an MCP client sends to them. */
final class McpHttp {
    static final String CFC = "mcpserver.Weather";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Name and version of each server a page was created for, so that removeServers() can remove
     * them.
     */
    private static final List<String[]> SERVERS = new ArrayList<>();
    private static boolean registered;

    private McpHttp() {
    }

    /** Starts the plug-in and registers the CFC the tools run: remote getWeather(city), add(a, b), fail(); public secret(). */
    static synchronized AIService start() throws Exception {
        AIService ai = Host.start();
        // The CFC is registered once per JVM; later calls only start the host.
        if (!registered) {
            Host.registerComponent(CFC, new TemplateProxy(CFC, null,
                    new UDFMethod("getWeather", new AttributeCollection("HINT", "Weather of a city", "RETURN", "a forecast"),
                            UDFMethod.ACCESS_REMOTE, new AttributeCollection[]{
                            new AttributeCollection("NAME", "city", "TYPE", "string", "REQUIRED", true, "HINT", "The city")},
                            args -> "Sunny in " + args[0]),
                    new UDFMethod("add", null, UDFMethod.ACCESS_REMOTE, new AttributeCollection[]{
                            new AttributeCollection("NAME", "a", "TYPE", "numeric", "REQUIRED", true),
                            new AttributeCollection("NAME", "b", "TYPE", "numeric")},
                            args -> ((Number) args[0]).doubleValue() + (args[1] == null ? 0 : ((Number) args[1]).doubleValue())),
                    new UDFMethod("fail", null, UDFMethod.ACCESS_REMOTE, null, args -> {
                        // Gives a tool whose call always throws.
                        throw new IllegalStateException("weather station offline");
                    }),
                    new UDFMethod("secret", null, UDFMethod.ACCESS_PUBLIC, null, args -> "hidden")));
            registered = true;
        }
        return ai;
    }

    /** Serves path as a page that finds or creates the server of config and lets it handle the request; returns its URL. */
    static String page(AIService ai, String path, Struct config) throws Exception {
        Struct info = (Struct) config.get("serverInfo");
        // Recorded when the page is served, not when the server is made. serverInfo must hold a
        // string name and a string version.
        SERVERS.add(new String[]{(String) info.get("name"), (String) info.get("version")});
        // The server of config is asked for on every request the page serves.
        Host.page(path, () -> ((McpServer) ai.createMCPServer(config)).handleRequest());
        return Host.httpBaseUrl() + path;
    }

    /** Removes the servers the pages created. */
    static void removeServers(AIService ai) {
        for (String[] s : SERVERS) {
            ai.removeMcpServer(s[0], s[1]);
        }
        // Cleared so that a second call does not remove the same servers again.
        SERVERS.clear();
    }

    static HttpResponse<String> send(String method, String url, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers come as name and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POSTs a JSON-RPC message as an MCP client does; extra headers are added. */
    static HttpResponse<String> post(String url, String json, String... extraHeaders) throws Exception {
        String[] headers = new String[4 + extraHeaders.length];
        // The Accept header lists both JSON and an event stream. Extra headers come after the
        // defaults, and header() adds to a name rather than replacing it.
        System.arraycopy(new String[]{"Content-Type", "application/json", "Accept", "application/json, text/event-stream"}, 0, headers, 0, 4);
        System.arraycopy(extraHeaders, 0, headers, 4, extraHeaders.length);
        return send("POST", url, json, headers);
    }

    /** A JSON-RPC request with a numeric id; returns the parsed response. */
    static JsonObject rpc(String url, String method, String params, String... extraHeaders) throws Exception {
        // The id is always 7. method goes in unescaped, and params must be JSON text or null.
        String json = "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\"" + (params == null ? "" : ",\"params\":" + params) + "}";
        return JsonParser.parseString(post(url, json, extraHeaders).body()).getAsJsonObject();
    }

    static int errorCode(JsonObject response) {
        // Throws if the response has no error object.
        return response.getAsJsonObject("error").get("code").getAsInt();
    }

    static String errorMessage(JsonObject response) {
        return response.getAsJsonObject("error").get("message").getAsString();
    }

    /** The plug-in's own MCP client over its HTTP transport. */
    static McpClientWrapper client(AIService ai, String url, Struct headers) {
        Struct transport = struct("type", "http", "url", url);
        if (headers != null) {
            transport.put("headers", headers);
        }
        return (McpClientWrapper) ai.createMCPClient(struct("transport", transport, "clientInfo", struct("name", "cf-client", "version", "1.0")));
    }
}
