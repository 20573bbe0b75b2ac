package coldfusion.ai.mcp.client;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.mcp.client.transport.McpStdioTransportBuilderWrapper;
import coldfusion.ai.mcp.client.util.McpArgumentNormalizer;
import coldfusion.host.Host;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.Struct;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static coldfusion.ai.mcp.client.McpClientHosts.*;
import static coldfusion.host.Cfml.settings;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.*;

class McpClientRulesTest {
    private static AIService ai;
    private static String[] previous;

    @BeforeAll
    static void start() throws Exception {
        ai = McpClientHosts.start();
        previous = allowLoopbackAndNode();
    }

    @AfterAll
    static void restore() throws Exception {
        McpClientHosts.restore(ai, previous);
    }

    private static String error(Class<? extends Throwable> type, org.junit.jupiter.api.function.Executable call) {
        return assertThrows(type, call).getMessage();
    }

    @Test
    void callsAreCheckedAndServerArgumentErrorsNormalised() throws Exception {
        McpClientWrapper cf = (McpClientWrapper) ai.createMCPClient(struct("transport", struct("type", "http", "url", url())));
        try {
            AIExceptions.MCPCallToolException missing = assertThrows(AIExceptions.MCPCallToolException.class,
                    () -> cf.callTool(struct("name", "greet", "arguments", struct())));
            assertTrue(missing.error.startsWith("Invalid params: ") && missing.error.contains("name"), missing.error);
            assertThrows(AIExceptions.MCPToolNotAvailableException.class, () -> cf.callTool(struct("name", "shout")));
            assertThrows(AIExceptions.MCPToolArgumentsInvalidException.class, () -> cf.callTool(struct("name", "greet", "arguments", "Ada")));
            assertTrue(error(AIExceptions.MCPPromptArgumentsInvalidException.class, () -> cf.getPrompt(struct("name", "greeting",
                    "arguments", struct("whom", "Bob")))).contains("whom"));
            assertThrows(AIExceptions.MCPResourceNotAvailableException.class, () -> cf.readResource("docs://missing"));
            assertThrows(AIExceptions.MCPRootPathTraversalException.class, () -> cf.addRoot("file:///work/%2e%2e/etc", "up"));
        } finally {
            cf.close();
        }

        String zod = "MCP error -32602: Invalid arguments for tool get-sum: [{\"code\":\"invalid_type\",\"expected\":\"number\","
                + "\"received\":\"string\",\"path\":[\"a\"],\"message\":\"Expected number, received string\"}]";
        assertTrue(McpArgumentNormalizer.formatMcpValidationError(zod).startsWith("MCP argument validation failed for 'get-sum': "
                + "argument 'a': expected number, received string (expected: number, received: string). Tip: "));
        assertTrue(McpArgumentNormalizer.formatMcpValidationError("MCP error -32602: Tool echo: bad\u0007input")
                .startsWith("MCP error -32602: Tool echo: bad?input Tip: ColdFusion treats unquoted struct keys as case-insensitive"));
        assertEquals("MCP error -32601: Method not found", McpArgumentNormalizer.formatMcpValidationError("MCP error -32601: Method not found"));
    }

    @Test
    void clientConfigurationIsValidated() throws Exception {
        Path file = Files.createTempFile("mcp-both", ".json");
        Files.writeString(file, "{\"mcpServers\":{\"both\":{\"url\":\"" + url() + "\",\"command\":\"node\"}}}");
        try {
            assertTrue(error(AIExceptions.MCPClientConfigurationException.class,
                    () -> ai.createMCPClient(struct("configFile", file.toString(), "retries", 3))).endsWith("Unknown Field : RETRIES"));
            assertTrue(error(AIExceptions.MCPServerConfigurationException.class,
                    () -> ai.createMCPClient(struct("configFile", file.toString()))).contains("has both a url and a command"));
        } finally {
            Files.delete(file);
        }
        assertTrue(error(AIExceptions.MCPServerConfigurationException.class,
                () -> ai.createMCPClient(struct("configFile", "/tmp/servers.txt"))).contains("must be a .json file"));
        assertThrows(AIExceptions.MCPServerConfigurationException.class, () -> ai.createMCPClient(struct("configFile", "/tmp/../etc/servers.json")));
        assertTrue(error(AIExceptions.MCPClientConfigurationException.class,
                () -> ai.createMCPClient(struct("clientInfo", struct("name", "c", "version", "1")))).contains("must contain a transport"));
        assertTrue(error(AIExceptions.MCPClientConfigurationException.class,
                () -> ai.createMCPClient(struct("transport", struct("type", "sse", "url", url())))).contains("Unsupported transport type \"sse\""));
        assertTrue(error(AIExceptions.MCPClientConfigurationException.class, () -> ai.createMCPClient(struct("transport",
                struct("type", "http", "url", url(), "command", "node")))).contains("Allowed attributes for transport type HTTP: type, url, headers."));

        Function<String, List<?>> saveErrors = json -> (List<?>) ai.saveMCPServers(json).get("errors");
        assertTrue(saveErrors.apply("{\"both\":{\"url\":\"" + url() + "\",\"command\":\"node\"}}").toString().contains("has both a url and a command"));
        assertEquals(List.of("py: MCP client configuration failed: configure transport - The command \"python3\" is not in the MCP command allowlist."),
                saveErrors.apply("{\"py\":{\"command\":\"python3\"}}"));
        assertTrue(saveErrors.apply("{\"py\":").get(0).toString().contains("not valid JSON"));
        assertFalse(saveErrors.apply(null).isEmpty());
        // disabled servers and servers with their own allowlist pass
        assertEquals(List.of(), saveErrors.apply("{\"py\":{\"command\":\"python3\",\"disabled\":true},"
                + "\"uv\":{\"command\":\"uvx\",\"commandWhitelist\":[\"uvx\"]}}"));
    }

    @Test
    void allowlistMatchesNamesPathsAndPathEndings() throws Exception {
        String[] before = settings("mcp.commandWhitelist", "python3,bin/uvx,/opt/tools/srv");
        try {
            for (String command : List.of("python3", "/usr/bin/python3", "/usr/local/bin/uvx", "/opt/tools/srv")) {
                assertTrue(allowed(command, null), command);
            }
            for (String command : List.of("python", "mypython3", "uvx", "/opt/other/srv", "/usr/bin/python3.11")) {
                assertFalse(allowed(command, null), command);
            }
            // an inline allowlist replaces the host's
            assertTrue(allowed("/usr/bin/node", List.of("node")));
            assertFalse(allowed("python3", List.of("node")));
            settings("mcp.commandWhitelist", "");
            assertFalse(allowed("python3", null));
        } finally {
            settings(before);
        }
    }

    private static boolean allowed(String command, List<String> inline) {
        McpStdioTransportBuilderWrapper builder = ((McpStdioTransportBuilderWrapper) ai.getMCPClientTransportBuilder("stdio")).command(command);
        try {
            builder.commandWhitelist(inline).build();
            return true;
        } catch (AIExceptions.MCPStdioCommandSecurityException e) {
            assertTrue(e.getMessage().contains("\"" + command + "\" is not in the MCP command allowlist"), e.getMessage());
            return false;
        }
    }

    @Test
    void adminServersThatFailOrAreDisabledAreReported() throws Exception {
        ai.clearMCPToolsCache();
        ai.saveMCPServers("{\"down\":{\"url\":\"" + Host.httpBaseUrl() + "/mcpclient/missing.cfm\"},"
                + "\"off\":{\"url\":\"" + url() + "\",\"disabled\":true}}");
        Struct all = ai.getMCPServersWithTools();
        Map<?, ?> down = (Map<?, ?>) all.get("down");
        assertEquals(true, down.get("isError"));
        assertEquals(List.of(), down.get("tools"));
        assertEquals(List.of(), ((Map<?, ?>) all.get("off")).get("tools"));
        assertEquals(down.get("error"), ((Map<?, ?>) ai.getMCPServersWithToolsFromCacheOnly().get("down")).get("error"));
        assertTrue(error(AIExceptions.MCPServerConfigurationException.class, () -> ai.getMCPClientWrapper("down")).contains("failed to initialize"));
        assertTrue(error(AIExceptions.MCPServerConfigurationException.class, () -> ai.getMCPClientWrapper("gone")).contains("not found in configuration"));
        assertTrue(error(AIExceptions.MCPServerConfigurationException.class, () -> ai.getMCPServersWithTools(true)).contains("'off' is disabled"));
        ai.saveMCPServers("{\"down\":{\"url\":\"" + Host.httpBaseUrl() + "/mcpclient/missing.cfm\"}}");
        assertTrue(error(AIExceptions.MCPServerConfigurationException.class, () -> ai.getMCPServersWithTools(true)).contains("'down' failed to initialize"));
        assertEquals(new Struct(), ai.getMCPServerWithTools("gone"));
    }
}
