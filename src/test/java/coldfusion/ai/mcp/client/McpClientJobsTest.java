package coldfusion.ai.mcp.client;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.llm.modelwrapper.aiservice.CFAiService;
import coldfusion.ai.mcp.client.capabilities.McpClientCapabilitiesBuilderWrapper;
import coldfusion.ai.mcp.client.transport.McpHttpTransportBuilderWrapper;
import coldfusion.ai.mcp.client.transport.McpStdioTransportBuilderWrapper;
import coldfusion.host.Host;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.Struct;
import com.google.gson.Gson;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static coldfusion.ai.mcp.client.McpClientHosts.*;
import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.chatModel;
import static coldfusion.host.Cfml.function;
import static coldfusion.host.Cfml.settings;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The tests share one plug-in, its settings and its admin server list. Tests that save servers
 * leave them for restore() to clear.
 */
class McpClientJobsTest {
    private static AIService ai;
    private static String[] previous;

    @BeforeAll
    static void start() throws Exception {
        ai = McpClientHosts.start();
        // The previous values are kept so that restore() can put them back after all tests have
        // run.
        previous = allowLoopbackAndNode();
    }

    @AfterAll
    static void restore() throws Exception {
        McpClientHosts.restore(ai, previous);
    }

    private static McpClientWrapper everything() {
        // Uses the host allowlist, so this throws while mcp.commandWhitelist lacks node.
        return (McpClientWrapper) ai.createMCPClient(struct("transport", everythingTransport()));
    }

    private static String servers() throws Exception {
        // The keys cf and everything are the admin names. The text is compared verbatim after a
        // reload, so its exact form matters.
        return "{\"cf\":{\"url\":\"" + url() + "\"},\"everything\":{\"command\":\"node\",\"args\":"
                + new Gson().toJson(everythingArgs()) + "}}";
    }

    @Test
    void buildClientsFluentlyOverHttpAndStdio() throws Exception {
        McpHttpTransportBuilderWrapper http = (McpHttpTransportBuilderWrapper) ai.getMCPClientTransportBuilder("http");
        // build() returns a list; one transport gives one client. The X-Client header is checked
        // on the server side through clientHeader.
        McpClientWrapper cf = ((McpClientBuilderWrapper) ai.getMCPClientBuilder(http.url(url()).header("X-Client", "j16").build()))
                .name("cf-client").version("2.0").requestTimeout(20).build().get(0);
        try {
            assertEquals("http", cf.getConnectionType());
            assertEquals("Hello, Ada", text(cf.callTool(struct("name", "greet", "arguments", struct("name", "Ada")))));
            // Holds the header of the last request the page served, so this must follow the call
            // with no other request in between.
            assertEquals("j16", clientHeader);
        } finally {
            cf.close();
        }

        McpStdioTransportBuilderWrapper stdio = (McpStdioTransportBuilderWrapper) ai.getMCPClientTransportBuilder("stdio");
        McpClientWrapper npm = ((McpClientBuilderWrapper) ai.getMCPClientBuilder(stdio.command("node").args(everythingArgs()).build()))
                .capabilities(((McpClientCapabilitiesBuilderWrapper) ai.getMCPClientCapabilitiesBuilder()).roots().build())
                .initializationTimeout(30).build().get(0);
        try {
            assertEquals("stdio", npm.getConnectionType());
            // the server offers get-roots-list only to clients with the roots capability
            assertTrue(names(npm.listTools(), "tools").containsAll(List.of("echo", "get-sum", "get-roots-list")));
        } finally {
            npm.close();
        }
    }

    @Test
    void createClientsFromAStructAndFromAConfigFile() throws Exception {
        // options given before the transport are kept
        McpClientWrapper npm = (McpClientWrapper) ai.createMCPClient(struct("clientInfo", struct("name", "j17", "version", "1.0"),
                "capabilities", struct("roots", true), "requestTimeout", 20,
                "transport", everythingTransport()));
        try {
            // The name is the one the server reports, not one given by the client.
            assertEquals("mcp-servers/everything", npm.getServerName());
            assertTrue(names(npm.listTools(), "tools").contains("get-roots-list"));
        } finally {
            npm.close();
        }

        Path file = Files.createTempFile("mcp-servers", ".json");
        Files.writeString(file, "{\"mcpServers\":" + servers() + "}");
        // With a configFile the result is a list with one client per server, in the order of the
        // file.
        List<?> clients = (List<?>) ai.createMCPClient(struct("configFile", file.toString(), "requestTimeout", 20));
        try {
            assertEquals(List.of("cf-tools", "mcp-servers/everything"),
                    clients.stream().map(c -> ((McpClientWrapper) c).getServerName()).toList());
        } finally {
            // Clients are closed before the file is deleted, even when the assertion fails.
            clients.forEach(c -> ((McpClientWrapper) c).close());
            Files.delete(file);
        }
    }

    @Test
    void useClientsOfBothServers() throws Exception {
        // Copy-on-write lists because the consumers run on client threads while the test reads
        // them.
        List<Object> logs = new CopyOnWriteArrayList<>();
        List<Object> toolChanges = new CopyOnWriteArrayList<>();
        McpClientWrapper npm = (McpClientWrapper) ai.createMCPClient(struct(
                "transport", everythingTransport(),
                "capabilities", struct("roots", true),
                "loggingConsumer", function("onLog", a -> logs.add(((Map<?, ?>) a[0]).get("data"))),
                "toolsChangeConsumer", function("onToolsChange", a -> toolChanges.add(a[0]))));
        // %d is the number of roots the server received.
        String rootsUpdated = "Roots updated: %d root(s) received from client";
        try {
            // the server asks for the roots once the client is initialized, and again on each change
            assertTrue(await(() -> logs.contains(rootsUpdated.formatted(0))), logs.toString());
            assertEquals("Echo: hi", text(npm.callTool(struct("name", "echo", "arguments", struct("message", "hi")))));
            assertEquals("The sum of 2 and 3 is 5.", text(npm.callTool(struct("name", "get-sum", "arguments", struct("a", 2, "b", 3)))));
            assertTrue(names(npm.listPrompts(), "prompts").contains("args-prompt"));
            Map<?, ?> message = (Map<?, ?>) ((List<?>) npm.getPrompt(struct("name", "args-prompt", "arguments", struct("city", "Oslo"))).get("messages")).get(0);
            assertEquals("What's weather in Oslo?", ((Map<?, ?>) message.get("content")).get("text"));
            String features = "demo://resource/static/document/features.md";
            assertTrue(((List<?>) npm.listResources().get("resources")).stream().anyMatch(r -> features.equals(((Map<?, ?>) r).get("uri"))));
            assertTrue(((String) npm.readResource(features).get("data")).startsWith("# Everything Server - Features"));
            assertTrue(npm.ping());
            assertEquals("mcp-servers/everything", npm.getServerInfo().get("name"));
            assertTrue(npm.isLoggingSupported() && npm.isPromptsSupported() && npm.isResourcesSupported() && npm.isToolsSupported());
            assertNotNull(npm.getServerCapabilities().tools());
            assertFalse(npm.serverInstructions().isEmpty());

            // Adding a root makes the server ask for the roots again, which logs a count of 1.
            npm.addRoot("file:///work/project", "project");
            assertEquals("project", npm.getRoot("file:///work/project").get("name"));
            assertTrue(await(() -> logs.contains(rootsUpdated.formatted(1))), logs.toString());
            assertTrue(text(npm.callTool(struct("name", "get-roots-list"))).contains("file:///work/project"));
            npm.removeRoot("file:///work/project");
            assertEquals(List.of(), npm.listRoots().get("roots"));
            // The third message follows the removal, with 0 roots. The extra 300 ms gives a
            // duplicate delivery time to show up before the exact comparison.
            assertTrue(await(() -> logs.size() == 3), logs.toString());
            Thread.sleep(300);
            // each message reaches the function once
            assertEquals(List.of(rootsUpdated.formatted(0), rootsUpdated.formatted(1), rootsUpdated.formatted(0)), logs);
            // Only the last tools change is checked, whatever number arrive.
            assertTrue(await(() -> !toolChanges.isEmpty()));
            assertTrue(((List<?>) ((Map<?, ?>) toolChanges.get(toolChanges.size() - 1)).get("tools")).size() > 10);
        } finally {
            npm.close();
        }
        // A closed client refuses calls instead of reconnecting.
        assertThrows(AIExceptions.MCPClientClosedException.class, npm::listTools);

        McpClientWrapper cf = (McpClientWrapper) ai.createMCPClient(struct("transport", struct("type", "http", "url", url())));
        try {
            // The config lists greet before add, but the list is expected with add first.
            assertEquals(List.of("add", "greet"), names(cf.listTools(), "tools"));
            // 3 + 4.5 = 7.5. The text is parsed as a double, so its formatting does not matter.
            assertEquals(7.5, Double.parseDouble(text(cf.callTool(struct("name", "add", "arguments", struct("a", 3, "b", 4.5))))));
            Map<?, ?> prompt = (Map<?, ?>) ((List<?>) cf.getPrompt(struct("name", "greeting", "arguments", struct("who", "Bob"))).get("messages")).get(0);
            assertEquals("Say hello to Bob", ((Map<?, ?>) prompt.get("content")).get("text"));
            assertEquals("About cf-tools", cf.readResource("docs://about").get("data"));
            assertEquals(struct("name", "cf-tools", "version", "1.0"), cf.getServerInfo());
        } finally {
            cf.close();
        }
    }

    @Test
    void saveAndLoadTheAdminServerList() throws Exception {
        String servers = servers();
        assertEquals(Boolean.TRUE, ai.saveMCPServers(servers).get("saved"));
        ai.clearMCPToolsCache();
        // Restarting the host checks that the list persists. ai is replaced, and the later tests
        // and restore() use the new one.
        Host.stop();
        ai = Host.start();
        assertEquals(servers, ai.loadMCPServers());

        // Both entries are invalid. Nothing is saved, and the list from the earlier save stays
        // (see the check below).
        Struct refused = ai.saveMCPServers("{\"ftp\":{\"url\":\"ftp://127.0.0.1/x\"},\"py\":{\"command\":\"node\",\"headers\":{\"a\":\"b\"}}}");
        assertEquals(Boolean.FALSE, refused.get("saved"));
        List<?> errors = (List<?>) refused.get("errors");
        assertEquals(2, errors.size(), errors.toString());
        // Errors follow the order of the entries, each prefixed with its server name.
        assertTrue(errors.get(0).toString().startsWith("ftp: ") && errors.get(0).toString().contains("http:// or https://"), errors.toString());
        assertTrue(errors.get(1).toString().contains("headers is not allowed"), errors.toString());
        assertEquals(servers, ai.loadMCPServers());
    }

    @Test
    void adminServersTheirToolsAndTheCache() throws Exception {
        ai.clearMCPToolsCache();
        assertEquals(Boolean.TRUE, ai.saveMCPServers(servers()).get("saved"));
        // The cache-only lookup does not connect, so no tools are listed before
        // getMCPServersWithTools().
        assertFalse(((Map<?, ?>) ai.getMCPServersWithToolsFromCacheOnly().get("cf")).containsKey("tools"));

        Struct all = ai.getMCPServersWithTools();
        // Keys follow the order of the saved list.
        assertEquals(List.of("cf", "everything"), List.copyOf(all.keySet()));
        assertEquals(2, ((List<?>) ((Map<?, ?>) all.get("cf")).get("tools")).size());
        assertTrue(((List<?>) ((Map<?, ?>) all.get("everything")).get("tools")).size() > 10);
        assertEquals(2, ((List<?>) ((Map<?, ?>) ai.getMCPServersWithToolsFromCacheOnly().get("cf")).get("tools")).size());

        McpClientWrapper npm = (McpClientWrapper) ai.getMCPClientWrapper("everything");
        // While cached, the same wrapper is returned for a name.
        assertSame(npm, ai.getMCPClientWrapper("everything"));
        assertEquals("Echo: admin", text(npm.callTool(struct("name", "echo", "arguments", struct("message", "admin")))));
        assertEquals(2, ((List<?>) ai.getMCPServerWithTools("cf").get("tools")).size());
        // a client may name an admin server as its transport
        McpClientWrapper byName = (McpClientWrapper) ai.createMCPClient(struct("transport", "cf"));
        assertEquals("Hello, Eve", text(byName.callTool(struct("name", "greet", "arguments", struct("name", "Eve")))));

        // saving clears the cache of changed servers only
        ai.saveMCPServers(servers().replace("{\"url\"", "{\"disabled\":false,\"url\""));
        assertFalse(((Map<?, ?>) ai.getMCPServersWithToolsFromCacheOnly().get("cf")).containsKey("tools"));
        assertSame(npm, ai.getMCPClientWrapper("everything"));

        ai.clearMCPToolsCache();
        // Clearing the cache closes the cached wrappers.
        assertThrows(AIExceptions.MCPClientClosedException.class, npm::listTools);
        assertFalse(((Map<?, ?>) ai.getMCPServersWithToolsFromCacheOnly().get("everything")).containsKey("tools"));
    }

    @Test
    void stdioCommandsMustBeOnTheAllowlist() throws Exception {
        // The host allowlist lacks node here; the old value is restored in finally.
        String[] before = settings("mcp.commandWhitelist", "python3,uvx");
        try {
            AIExceptions.MCPClientConfigurationException refused = assertThrows(AIExceptions.MCPClientConfigurationException.class,
                    McpClientJobsTest::everything);
            assertTrue(refused.getMessage().contains("The command \"node\" is not in the MCP command allowlist"), refused.getMessage());
            // an inline allowlist is used instead of the host's
            Struct inline = everythingTransport();
            // An inline list takes the place of the host allowlist, so node is allowed here.
            inline.put("commandWhitelist", array("node"));
            McpClientWrapper allowed = (McpClientWrapper) ai.createMCPClient(struct("transport", inline));
            try {
                assertTrue(allowed.ping());
            } finally {
                allowed.close();
            }
            // The inline list binds builders too; python3 is not on it.
            assertThrows(AIExceptions.MCPStdioCommandSecurityException.class, () -> ((McpStdioTransportBuilderWrapper)
                    ai.getMCPClientTransportBuilder("stdio")).command("python3").commandWhitelist(List.of("node")).build());
        } finally {
            settings(before);
        }
        // With the host allowlist restored, node starts again.
        McpClientWrapper started = everything();
        try {
            assertEquals("mcp-servers/everything", started.getServerName());
        } finally {
            started.close();
        }
    }

    @Test
    void anAiServiceCallsTheToolsOfAnMcpClient() throws Exception {
        McpClientWrapper npm = everything();
        try {
            CFAiService service = (CFAiService) ai.createAiService(struct("CHATMODEL", ai.createChatModel(chatModel()),
                    "TOOLS", array(struct("MCPCLIENT", array(npm)))));
            // The answer must carry the text the server returned for get-sum: 4 + 5 = 9.
            String answer = (String) service.chat("Please call get-sum with {\"a\": 4, \"b\": 5}").get("message");
            assertTrue(answer.startsWith("Tool get-sum returned: The sum of 4 and 5 is 9. | "), answer);
        } finally {
            npm.close();
        }
    }
}
