package coldfusion.ai.mcp.server;

import coldfusion.ai.AIExceptions;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.Struct;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static coldfusion.ai.mcp.server.McpHttp.*;
import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.function;
import static coldfusion.host.Cfml.onPage;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.*;

/** The rules tools, prompts and resources rest on: registration checks, argument checks and the errors they answer. */
class McpServerDefinitionRulesTest {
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
    void serverConfigurationIsValidated() {
        // A name of only a space counts as empty, so the name is checked after trimming.
        assertRefused("server name cannot be empty", () -> ai.createMCPServer(struct("serverInfo", struct("name", " ", "version", "1"))));
        assertRefused("serverInfo", () -> ai.createMCPServer(struct("capabilities", struct("tools", true))));
        // The builder applies the same name rule, but only when build() runs.
        assertRefused("is invalid", () -> ((McpServerBuilder) ai.getMCPServerBuilder()).serverInfo("bad name!", "1").build());
        assertRefused("maxRequestBodySize", () -> ai.createMCPServer("neg", "1", struct("maxRequestBodySize", -5)));
        // A refused definition leaves nothing in the registry under that name and version.
        assertFalse(ai.mcpServerExists("neg", "1"));
    }

    @Test
    void toolsAreRegisteredFromRemoteMethodsAndCheckTheirArguments() throws Exception {
        String url = page(ai, "/mcpserver/tools.cfm", struct("serverInfo", struct("name", "toolrules", "version", "1.0"),
                "tools", array(struct("cfc", CFC))));
        JsonObject list = rpc(url, "tools/list", null).getAsJsonObject("result");
        // Only the CFC's remote methods become tools, so the non-remote "secret" is neither
        // counted among the three nor mentioned.
        assertEquals(3, list.getAsJsonArray("tools").size(), list.toString());
        assertFalse(list.toString().contains("secret"));

        // Tool and argument names are matched without regard to case: "GETWEATHER" and "CITY"
        // reach getWeather(city).
        assertEquals("Sunny in Rome", rpc(url, "tools/call", "{\"name\":\"GETWEATHER\",\"arguments\":{\"CITY\":\"Rome\"}}")
                .getAsJsonObject("result").getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString());
        // Leaving out "b" is not refused, and the numeric result comes back as the text "2.0".
        assertEquals("2.0", rpc(url, "tools/call", "{\"name\":\"add\",\"arguments\":{\"a\":2}}")
                .getAsJsonObject("result").getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString());
        JsonObject missingTool = rpc(url, "tools/call", "{\"name\":\"snow\",\"arguments\":{}}");
        // Each failure has its own code: -32601 for an unknown tool, -32602 for bad or missing
        // arguments or name, -32603 when the tool itself fails.
        assertEquals(-32601, errorCode(missingTool));
        assertEquals("Method not found: Tool 'snow' not found", errorMessage(missingTool));
        JsonObject unexpected = rpc(url, "tools/call", "{\"name\":\"getWeather\",\"arguments\":{\"city\":\"Rome\",\"days\":3}}");
        assertEquals(-32602, errorCode(unexpected));
        assertTrue(errorMessage(unexpected).contains("Unexpected parameter 'days'"), errorMessage(unexpected));
        assertEquals(-32602, errorCode(rpc(url, "tools/call", "{\"name\":\"getWeather\",\"arguments\":{}}")));
        assertEquals(-32602, errorCode(rpc(url, "tools/call", "{\"arguments\":{}}")));
        assertEquals(-32603, errorCode(rpc(url, "tools/call", "{\"name\":\"fail\"}")));

        // Each row pairs a definition with part of the message that refuses it. Keys such as
        // METHODS and METHOD match in any case, and so do method names, which is why "add" and
        // "ADD" clash.
        for (Object[] c : new Object[][]{
                {"not remote", struct("cfc", CFC, "method", "secret")},
                {"not remote", struct("cfc", CFC, "METHODS", array(struct("METHOD", "secret")))},
                {"unexpected parameter", struct("cfc", CFC, "methd", "add")},
                {"unexpected parameter", struct("cfc", CFC, "METHODS", array(struct("METHOD", "add", "hint", "x")))},
                {"coldfusion.", struct("cfc", "coldfusion.Weather")},
                {"traversal", struct("cfc", "mcpserver..Weather")},
                {"Invalid tools configuration", struct("cfc", "mcpserver.Missing")},
                {"Duplicate tool name: ADD", struct("cfc", CFC, "METHODS", array(struct("METHOD", "add"), struct("METHOD", "ADD")))}}) {
            Struct config = struct("serverInfo", struct("name", "badtools", "version", "1.0"), "tools", array(c[1]));
            // Creation runs inside a page request, and the refusal can arrive wrapped in other
            // exceptions, which assertRefused unwraps.
            assertRefused((String) c[0], () -> onPage(() -> ai.createMCPServer(config)));
            assertFalse(ai.mcpServerExists("badtools", "1.0"));
        }
    }

    @Test
    void promptArgumentsAreChecked() throws Exception {
        String url = page(ai, "/mcpserver/prompts.cfm", struct("serverInfo", struct("name", "promptrules", "version", "1.0"),
                "capabilities", struct("prompts", true),
                "prompts", array(struct("name", "greet", "template", "Hi {who}",
                        "arguments", array(struct("name", "who", "required", "true"), struct("name", "suffix"))))));
        // "WHO" fills {who} regardless of case. The value "$1\" is inserted literally, so
        // replacement-pattern characters in an argument are never interpreted. A "required" flag
        // given as the string "true" is accepted.
        assertEquals("Hi $1\\", rpc(url, "prompts/get", "{\"name\":\"greet\",\"arguments\":{\"WHO\":\"$1\\\\\"}}")
                .getAsJsonObject("result").getAsJsonArray("messages").get(0).getAsJsonObject().getAsJsonObject("content")
                .get("text").getAsString());
        String[][] refused = {
                {"{\"name\":\"greet\",\"arguments\":{\"suffix\":\"!\"}}", "Missing required parameter 'who'"},
                {"{\"name\":\"greet\"}", "Missing required parameter 'who'"},
                {"{\"name\":\"greet\",\"arguments\":{\"who\":\"a\",\"tone\":\"b\"}}", "Unexpected parameter 'tone'"},
                {"{\"name\":\"greet\",\"arguments\":{\"who\":{\"x\":1}}}", "must be a string, not object"},
                {"{\"arguments\":{}}", "Missing prompt name"}};
        for (String[] r : refused) {
            JsonObject response = rpc(url, "prompts/get", r[0]);
            assertEquals(-32602, errorCode(response), r[0]);
            assertTrue(errorMessage(response).contains(r[1]), errorMessage(response));
        }
        JsonObject unknown = rpc(url, "prompts/get", "{\"name\":\"farewell\"}");
        // An unknown prompt answers -32002, not the -32601 that an unknown tool gets.
        assertEquals(-32002, errorCode(unknown));
        assertEquals("Prompt not found: farewell", errorMessage(unknown));

        for (Object[] c : new Object[][]{
                {"Invalid prompt name", struct("name", "bad name", "template", "t")},
                {"missing required 'template'", struct("name", "p")},
                {"duplicate argument", struct("name", "p", "template", "t", "arguments", array(struct("name", "a"), struct("name", "a")))},
                {"unexpected parameter", struct("name", "p", "template", "t", "tmpl", "x")}}) {
            assertRefused((String) c[0], () -> ai.createMCPServer("badprompts", "1.0", struct("prompts", array(c[1]))));
        }
        assertFalse(ai.mcpServerExists("badprompts", "1.0"));
    }

    @Test
    void resourcesAreReadThroughTheirHandler() throws Exception {
        String url = page(ai, "/mcpserver/resources.cfm", struct("serverInfo", struct("name", "resourcerules", "version", "1.0"),
                "capabilities", struct("resources", true),
                "resources", array(struct("uri", "docs://static", "name", "static", "readResourceHandler", "fixed text"),
                        struct("uri", "docs://broken", "name", "broken", "readResourceHandler", function("broken", a -> {
                            throw new IllegalStateException("disk gone");
                        })))));
        assertEquals("fixed text", rpc(url, "resources/read", "{\"uri\":\"docs://static\"}").getAsJsonObject("result")
                .getAsJsonArray("contents").get(0).getAsJsonObject().get("text").getAsString());
        // A missing uri is a parameter error. An unknown uri and a handler that throws both
        // surface as internal errors.
        assertEquals(-32602, errorCode(rpc(url, "resources/read", "{}")));
        assertEquals(-32603, errorCode(rpc(url, "resources/read", "{\"uri\":\"docs://none\"}")));
        assertEquals(-32603, errorCode(rpc(url, "resources/read", "{\"uri\":\"docs://broken\"}")));

        Object handler = function("h", a -> "x");
        for (Object[] c : new Object[][]{
                {"Duplicate URI 'docs://a'", array(struct("uri", "docs://a", "name", "a", "readResourceHandler", handler),
                        struct("uri", "docs://a", "name", "b", "readResourceHandler", handler))},
                {"missing required 'readResourceHandler'", array(struct("uri", "docs://a", "name", "a"))},
                {"missing required 'name'", array(struct("uri", "docs://a", "readResourceHandler", handler))},
                {"unexpected parameter", array(struct("uri", "docs://a", "name", "a", "readResourceHandler", handler, "mime", "x"))}}) {
            assertRefused((String) c[0], () -> ai.createMCPServer("badresources", "1.0", struct("resources", c[1])));
        }
    }

    /**
     * Passes when the definition throws and an MCPServerConfigurationException somewhere in its
     * cause chain carries the expected text.
     */
    private static void assertRefused(String expected, org.junit.jupiter.api.function.Executable definition) {
        Throwable e = assertThrows(Exception.class, definition);
        // The walk stops at the first configuration exception or at the root cause. If it reaches
        // the root without finding one, the instance check below fails.
        while (e.getCause() != null && !(e instanceof AIExceptions.MCPServerConfigurationException)) {
            e = e.getCause();
        }
        assertInstanceOf(AIExceptions.MCPServerConfigurationException.class, e);
        assertTrue(e.getMessage().contains(expected), e.getMessage());
    }
}
