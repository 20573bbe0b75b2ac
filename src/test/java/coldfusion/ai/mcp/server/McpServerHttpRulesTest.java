package coldfusion.ai.mcp.server;

import coldfusion.host.Host;
import coldfusion.osgi.services.AIService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.Base64;

import static coldfusion.ai.mcp.server.McpHttp.*;
import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.*;

/** The HTTP transport's rules: request validation, Basic auth, body size limit, CORS, the command registry. */
class McpServerHttpRulesTest {
    /**
     * A minimal initialize request, used as the body wherever only the transport's answer matters.
     */
    private static final String INIT = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{}}";
    private static AIService ai;

    @BeforeAll
    static void start() throws Exception {
        ai = McpHttp.start();
    }

    @AfterAll
    static void cleanUp() {
        removeServers(ai);
    }

    @Test
    void refusesWhatTheTransportRulesReject() throws Exception {
        String url = page(ai, "/mcpserver/rules.cfm", struct("serverInfo", struct("name", "rules", "version", "1.0"),
                "tools", array(struct("cfc", CFC, "method", "getWeather")),
                "basicAuth", struct("username", "agent", "password", "s3cret"), "maxRequestBodySize", 300));
        String auth = "Basic " + Base64.getEncoder().encodeToString("agent:s3cret".getBytes());

        // No header, a wrong password and a non-Basic scheme are treated alike: 401, the Basic
        // challenge, and a JSON-RPC -32600 body.
        for (String badAuth : new String[]{null, "Basic " + Base64.getEncoder().encodeToString("agent:wrong".getBytes()), "Bearer x"}) {
            HttpResponse<String> r = badAuth == null ? post(url, INIT) : post(url, INIT, "Authorization", badAuth);
            assertEquals(401, r.statusCode());
            assertEquals("Basic realm=\"MCP Server\"", r.headers().firstValue("WWW-Authenticate").orElse(null));
            assertEquals(-32600, errorCode(JsonParser.parseString(r.body()).getAsJsonObject()));
        }
        // The padding alone is 300 bytes, so the body is over the 300-byte limit and is refused
        // with 413.
        HttpResponse<String> tooLarge = post(url, INIT.replace("{}}", "{\"pad\":\"" + "x".repeat(300) + "\"}}"), "Authorization", auth);
        assertEquals(413, tooLarge.statusCode());
        assertTrue(tooLarge.body().contains("Request body too large. Maximum allowed: 300 bytes"), tooLarge.body());

        // Each row holds the HTTP method followed by header name/value pairs. All rows carry valid
        // credentials, so the refusal comes from request validation and not from auth.
        String[][] refused = {
                {"POST", "Content-Type", "text/plain", "Accept", "application/json"},
                {"POST", "Content-Type", "application/json", "Accept", "text/html"},
                {"POST", "Content-Type", "application/json", "Accept", "application/json", "Mcp-Protocol-Version", "1999-01-01"},
                {"PUT", "Content-Type", "application/json", "Accept", "application/json"}};
        for (String[] req : refused) {
            // The row minus its method, plus the two Authorization entries, gives length + 1. For
            // example, a 5-entry row gives 6 headers.
            String[] headers = new String[req.length + 1];
            System.arraycopy(req, 1, headers, 0, req.length - 1);
            headers[req.length - 1] = "Authorization";
            headers[req.length] = auth;
            JsonObject r = JsonParser.parseString(send(req[0], url, INIT, headers).body()).getAsJsonObject();
            assertEquals(-32600, errorCode(r), String.join(" ", req));
            assertTrue(errorMessage(r).startsWith("Request validation failed"));
        }
        // Both listed protocol versions are accepted, while "1999-01-01" above is refused.
        for (String version : new String[]{"2024-11-05", "2025-06-18"}) {
            assertEquals("rules", rpc(url, "initialize", "{}", "Authorization", auth, "Mcp-Protocol-Version", version)
                    .getAsJsonObject("result").getAsJsonObject("serverInfo").get("name").getAsString(), version);
        }
        assertTrue(errorMessage(JsonParser.parseString(post(url, "{not json", "Authorization", auth).body()).getAsJsonObject())
                .startsWith("Invalid Request"));

        // the command registry: unknown methods, capability gate, notifications without a reply
        JsonObject ping = rpc(url, "ping", null, "Authorization", auth);
        // ping is not a registered command, so it gets method-not-found like any unknown method.
        assertEquals(-32601, errorCode(ping));
        assertEquals("Method not found: ping", errorMessage(ping));
        // The prompts capability is off for this server, so its commands are gated with -32601.
        JsonObject gated = rpc(url, "prompts/list", null, "Authorization", auth);
        assertEquals(-32601, errorCode(gated));
        assertTrue(errorMessage(gated).contains("not allowed"));
        // A notification has no id, so even an unknown one gets an empty body instead of an error.
        assertEquals("", post(url, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/unknown\"}", "Authorization", auth).body());

        // The GET info answer needs no credentials, even though this server requires Basic auth
        // for POST.
        HttpResponse<String> info = send("GET", url, null);
        assertEquals(200, info.statusCode());
        JsonObject registered = JsonParser.parseString(info.body()).getAsJsonObject().getAsJsonObject("registered");
        assertEquals(1, registered.get("tools").getAsInt());
    }

    @Test
    void corsAllowsOnlyTheConfiguredOrigins() throws Exception {
        String patterned = page(ai, "/mcpserver/cors1.cfm", struct("serverInfo", struct("name", "cors", "version", "1.0"),
                "corsEnabled", true, "corsAllowedOrigins", array("https://exact.test", "*.example.com")));
        String open = page(ai, "/mcpserver/cors2.cfm", struct("serverInfo", struct("name", "cors", "version", "2.0"), "corsEnabled", true));
        String closed = page(ai, "/mcpserver/cors3.cfm", struct("serverInfo", struct("name", "cors", "version", "3.0")));

        // An exact origin and a "*." subdomain pattern both match. The origin itself is echoed
        // back, so Vary: Origin is set.
        for (String origin : new String[]{"https://exact.test", "https://app.example.com"}) {
            HttpResponse<String> preflight = send("OPTIONS", patterned, null, "Origin", origin);
            assertEquals(200, preflight.statusCode(), origin);
            assertEquals(origin, preflight.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
            assertEquals("Origin", preflight.headers().firstValue("Vary").orElse(null));
        }
        // "*.example.com" must match at the end of the host, so "example.com.evil.test" is
        // refused.
        for (String origin : new String[]{"https://evil.test", "https://example.com.evil.test"}) {
            assertEquals(403, send("OPTIONS", patterned, null, "Origin", origin).statusCode(), origin);
            // the POST itself is answered, without CORS headers
            HttpResponse<String> post = post(patterned, INIT, "Origin", origin);
            assertTrue(post.body().contains("\"result\""));
            assertTrue(post.headers().firstValue("Access-Control-Allow-Origin").isEmpty());
        }
        // CORS enabled with no origin list allows any origin and answers "*".
        HttpResponse<String> any = send("OPTIONS", open, null, "Origin", "https://whoever.test");
        assertEquals(200, any.statusCode());
        assertEquals("*", any.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // With CORS off, every preflight is refused and no CORS header is ever sent.
        assertEquals(403, send("OPTIONS", closed, null, "Origin", "https://exact.test").statusCode());
        assertTrue(post(closed, INIT, "Origin", "https://exact.test").headers().firstValue("Access-Control-Allow-Origin").isEmpty());
    }

    @Test
    void onlyOneHandleRequestPerRequest() throws Exception {
        McpServer server = (McpServer) ai.createMCPServer(struct("serverInfo", struct("name", "twice", "version", "1.0")));
        try {
            // The first call answers the request. The second one adds its error to the same body
            // instead of answering again.
            Host.page("/mcpserver/twice.cfm", () -> {
                server.handleRequest();
                server.handleRequest();
            });
            String body = post(Host.httpBaseUrl() + "/mcpserver/twice.cfm", INIT).body();
            assertTrue(body.contains("\"serverInfo\""), body);
            assertTrue(body.contains("Only one handleRequest() call is allowed per request."), body);
        } finally {
            ai.removeMcpServer("twice", "1.0");
        }
    }
}
