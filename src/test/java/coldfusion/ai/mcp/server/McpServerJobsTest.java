package coldfusion.ai.mcp.server;

import coldfusion.ai.mcp.client.McpClientHosts;
import coldfusion.ai.mcp.client.McpClientWrapper;
import coldfusion.ai.mcp.server.capabilities.McpServerCapabilities;
import coldfusion.ai.mcp.server.capabilities.McpServerCapabilitiesBuilder;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static coldfusion.ai.mcp.server.McpHttp.*;
import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.function;
import static coldfusion.host.Cfml.settings;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.*;

/**
 * End-to-end server jobs: building and registering servers, the HTTP handshake, and tools, prompts
 * and resources reached through raw JSON-RPC and through the MCP client.
 */
class McpServerJobsTest {
    private static AIService ai;
    private static String[] ssrf;

    @BeforeAll
    static void start() throws Exception {
        ai = McpHttp.start();
        // The MCP client calls the local host, which the SSRF host list has to allow. The previous
        // values are kept so cleanUp can restore them.
        ssrf = settings("ssrf.allowedHosts", "127.0.0.1");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        removeServers(ai);
        settings(ssrf);
    }

    @Test
    void defineServersWithTheBuildersAndManageTheRegistry() throws Exception {
        // The capabilities go through toStruct() and back through fromStruct(), so the round trip
        // must preserve tools and prompts.
        McpServerCapabilities caps = ((McpServerCapabilitiesBuilder) ai.getMCPServerCapabilitiesBuilder()).tools().prompts(true).build();
        McpServerBuilder builder = ((McpServerBuilder) ai.getMCPServerBuilder()).serverInfo("built", "1.0")
                .capabilities(new McpServerCapabilitiesBuilder().fromStruct(caps.toStruct()))
                .prompts(array(struct("name", "hello", "template", "Hello {who}"))).enableCors(true);
        // a CFML array picks the Array overload, as CFML's method call does
        McpServerBuilder.class.getMethod("corsAllowedOrigins", Array.class).invoke(builder, array("https://a.example", "https://b.example"));
        McpServer built = builder.basicAuth("user", "pw").maxRequestBodySize(1000).build();
        assertEquals("built", built.getServerInfo().get("name"));
        assertTrue(built.getCapabilities().hasPrompts() && !built.getCapabilities().hasResources());
        assertEquals(List.of("https://a.example", "https://b.example"), built.getCorsAllowedOrigins());
        assertTrue(built.hasBasicAuth());
        assertEquals(1000, built.getMaxRequestBodySize());
        assertNotNull(built.getPromptRegistry().getPromptDefinition("hello"));
        // build() only creates the server. Unlike createMCPServer it does not register it.
        assertFalse(ai.mcpServerExists("built", "1.0"));

        Struct config = struct("serverInfo", struct("name", "j21", "version", "1.0"),
                "capabilities", struct("tools", false, "resources", true),
                "resources", array(struct("uri", "docs://readme", "name", "readme", "readResourceHandler", function("read", a -> "text"))));
        McpServer first = (McpServer) ai.createMCPServer(config);
        McpServer second = (McpServer) ai.createMCPServer("j21", "2.0", struct("prompts", array(struct("name", "p", "template", "t"))));
        try {
            // The same name and version return the registered instance instead of building a new
            // one.
            assertSame(first, ai.createMCPServer(config));
            assertSame(second, ai.getMCPServer("j21", "2.0"));
            assertTrue(ai.mcpServerExists("j21", "1.0"));
            assertTrue(first.getCapabilities().hasResources() && !first.getCapabilities().hasTools());
            assertTrue(ai.listMcpServers().containsAll(List.of(first.getServerInfo(), second.getServerInfo())));
            // With reloadConfigOnPageRefresh set, the same config replaces the registered
            // instance.
            config.put("reloadConfigOnPageRefresh", true);
            assertNotSame(first, ai.createMCPServer(config));
        } finally {
            // removeMcpServer is true only when something was removed, so a second removal returns
            // false.
            assertTrue(ai.removeMcpServer("j21", "1.0"));
            assertTrue(ai.removeMcpServer("j21", "2.0"));
        }
        assertFalse(ai.mcpServerExists("j21", "1.0"));
        assertNull(ai.getMCPServer("j21", "2.0"));
        assertFalse(ai.removeMcpServer("j21", "2.0"));
    }

    @Test
    void handshakeOverHttpWithAuthCorsAndSizeLimit() throws Exception {
        String url = page(ai, "/mcpserver/j22.cfm", struct("serverInfo", struct("name", "j22", "version", "1.0"),
                "tools", array(struct("cfc", CFC, "method", "getWeather")),
                "basicAuth", struct("username", "agent", "password", "s3cret"),
                "corsEnabled", true, "corsAllowedOrigins", array("https://app.example"), "maxRequestBodySize", 4096));
        String auth = "Basic " + Base64.getEncoder().encodeToString("agent:s3cret".getBytes());

        HttpResponse<String> init = post(url, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":"
                + "\"2025-03-26\",\"capabilities\":{},\"clientInfo\":{\"name\":\"jdk\",\"version\":\"1\"}}}",
                "Authorization", auth, "Origin", "https://app.example", "Mcp-Protocol-Version", "2025-03-26");
        assertEquals(200, init.statusCode());
        assertEquals("https://app.example", init.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        JsonObject body = JsonParser.parseString(init.body()).getAsJsonObject();
        // The response id keeps the JSON type of the request id: number 1 here, string "abc"
        // below.
        assertTrue(body.getAsJsonPrimitive("id").isNumber(), init.body());
        assertEquals(1, body.get("id").getAsInt());
        JsonObject result = body.getAsJsonObject("result");
        assertEquals("2025-03-26", result.get("protocolVersion").getAsString());
        assertEquals("j22", result.getAsJsonObject("serverInfo").get("name").getAsString());
        assertTrue(result.getAsJsonObject("capabilities").has("tools"));
        // Only tools are advertised, since the config defines tools and no prompts.
        assertFalse(result.getAsJsonObject("capabilities").has("prompts"));

        HttpResponse<String> initialized = post(url, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}", "Authorization", auth);
        // A notification is answered with 200 and an empty body.
        assertEquals(200, initialized.statusCode());
        assertEquals("", initialized.body());
        assertEquals("\"abc\"", JsonParser.parseString(post(url, "{\"jsonrpc\":\"2.0\",\"id\":\"abc\",\"method\":\"tools/list\"}",
                "Authorization", auth).body()).getAsJsonObject().get("id").toString());

        McpClientWrapper client = client(ai, url, struct("Authorization", auth));
        try {
            assertEquals("j22", client.getServerName());
            assertTrue(client.isToolsSupported());
            assertEquals("Sunny in Bergen", text(client.callTool(struct("name", "getWeather", "arguments", struct("city", "Bergen")))));
        } finally {
            client.close();
        }
    }

    @Test
    void toolsListAndCallTheMethodsOfARegisteredCfc() throws Exception {
        String url = page(ai, "/mcpserver/j23.cfm", struct("serverInfo", struct("name", "j23", "version", "1.0"),
                "tools", array(struct("cfc", CFC, "METHODS", array(struct("METHOD", "getWeather", "DESCRIPTION", "Forecast"))),
                        struct("cfc", CFC, "method", "add"))));
        McpClientWrapper client = client(ai, url, null);
        try {
            List<?> tools = (List<?>) client.listTools().get("tools");
            assertEquals(2, tools.size());
            Map<?, ?> weather = (Map<?, ?>) tools.stream().filter(t -> "getWeather".equals(((Map<?, ?>) t).get("name"))).findFirst().orElseThrow();
            assertEquals("Forecast", weather.get("description"));
            assertEquals(List.of("city"), ((Map<?, ?>) weather.get("inputSchema")).get("required"));
            assertEquals("Sunny in Oslo", text(client.callTool(struct("name", "getWeather", "arguments", struct("city", "Oslo")))));
            // Numeric arguments are added as numbers: 2 + 3.5 gives "5.5".
            assertEquals("5.5", text(client.callTool(struct("name", "add", "arguments", struct("a", 2, "b", 3.5)))));
        } finally {
            client.close();
        }
    }

    @Test
    void promptsListAndGetFillTheTemplate() throws Exception {
        String url = page(ai, "/mcpserver/j24.cfm", struct("serverInfo", struct("name", "j24", "version", "1.0"),
                "capabilities", struct("tools", false, "prompts", true),
                "prompts", array(struct("name", "greet", "description", "Greets", "template", "Hello {who}, welcome to {PLACE}.",
                        "arguments", array(struct("name", "who", "required", true), struct("name", "place"))))));
        JsonObject list = rpc(url, "prompts/list", null).getAsJsonObject("result");
        JsonObject prompt = list.getAsJsonArray("prompts").get(0).getAsJsonObject();
        assertEquals("greet", prompt.get("name").getAsString());
        assertEquals(2, prompt.getAsJsonArray("arguments").size());

        JsonObject got = rpc(url, "prompts/get", "{\"name\":\"greet\",\"arguments\":{\"who\":\"Ada\",\"place\":\"Oslo\"}}").getAsJsonObject("result");
        assertEquals("Greets", got.get("description").getAsString());
        JsonObject message = got.getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("user", message.get("role").getAsString());
        assertEquals("Hello Ada, welcome to Oslo.", message.getAsJsonObject("content").get("text").getAsString());
    }

    @Test
    void resourcesListAndReadReturnTheContent() throws Exception {
        String url = page(ai, "/mcpserver/j25.cfm", struct("serverInfo", struct("name", "j25", "version", "1.0"),
                "capabilities", struct("tools", false, "resources", true),
                "resources", array(struct("uri", "docs://readme", "name", "readme", "mimeType", "text/markdown",
                        "readResourceHandler", function("readDoc", a -> "# Contents of " + ((Map<?, ?>) a[0]).get("uri"))))));
        JsonObject listed = rpc(url, "resources/list", null).getAsJsonObject("result").getAsJsonArray("resources").get(0).getAsJsonObject();
        assertEquals("docs://readme", listed.get("uri").getAsString());
        assertEquals("readme", listed.get("name").getAsString());
        assertEquals("text/markdown", listed.get("mimeType").getAsString());

        JsonObject content = rpc(url, "resources/read", "{\"uri\":\"docs://readme\"}").getAsJsonObject("result")
                .getAsJsonArray("contents").get(0).getAsJsonObject();
        assertEquals("docs://readme", content.get("uri").getAsString());
        assertEquals("# Contents of docs://readme", content.get("text").getAsString());
        McpClientWrapper client = client(ai, url, null);
        try {
            // The client returns the resource text under "data".
            assertEquals("# Contents of docs://readme", client.readResource("docs://readme").get("data"));
        } finally {
            client.close();
        }
    }

    /**
     * Fails on an error result before extracting the tool's text.
     */
    private static String text(Struct toolResult) {
        assertEquals(false, toolResult.get("isError"));
        return McpClientHosts.text(toolResult);
    }
}
