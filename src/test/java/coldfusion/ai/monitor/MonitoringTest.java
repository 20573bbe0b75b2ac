package coldfusion.ai.monitor;

import coldfusion.ai.llm.modelwrapper.aiservice.CFAiService;
import coldfusion.ai.llm.modelwrapper.chatmodel.CFChatModel;
import coldfusion.ai.mcp.client.McpClientWrapper;
import coldfusion.ai.mcp.server.McpServer;
import coldfusion.host.Cfml.PageCode;
import coldfusion.host.Host;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.GuardrailStat;
import coldfusion.monitor.ai.LLMCallStat;
import coldfusion.monitor.ai.MCPClientCallStat;
import coldfusion.monitor.ai.MCPServerCallStat;
import coldfusion.monitor.ai.RagPhaseSummary;
import coldfusion.monitor.ai.RagPipelineSummary;
import coldfusion.monitor.ai.ToolExecutionStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ServiceFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.chatModel;
import static coldfusion.host.Cfml.function;
import static coldfusion.host.Cfml.inMemoryStore;
import static coldfusion.host.Cfml.monitoredPage;
import static coldfusion.host.Cfml.settings;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks what each AI and MCP operation records in the request's monitoring data with metrics on,
 * and that nothing is recorded with metrics off.
 */
class MonitoringTest {
    /**
     * This is shared monitor configuration, so every test turns metrics on itself and metricsOff
     * resets them after each test.
     */
    static final Configuration.AdvancedMonitoring SETTINGS = Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring();
    static AIService ai;
    private static String[] allowedHosts;

    @BeforeAll
    static void start() throws Exception {
        ai = Host.start();
        // A remote getWeather with a required city argument, answering "Sunny in " plus the city.
        Host.registerComponent("mon.Weather", new TemplateProxy("mon.Weather", null,
                new UDFMethod("getWeather", new AttributeCollection("HINT", "Weather of a city"), UDFMethod.ACCESS_REMOTE,
                        new AttributeCollection[]{new AttributeCollection("NAME", "city", "TYPE", "string", "REQUIRED", true)},
                        args -> "Sunny in " + args[0])));
        // The guardrail always returns success, so both input and output checks pass.
        Host.registerComponent("mon.Guard", new TemplateProxy("mon.Guard", null,
                function("validate", args -> struct("result", "success"), "message")));
        inMemoryStore("mon_kb");
        // The MCP client calls the local host. The previous SSRF settings are kept so they can be
        // restored.
        allowedHosts = settings("ssrf.allowedHosts", "127.0.0.1");
    }

    @AfterAll
    static void restore() throws Exception {
        settings(allowedHosts);
        // mcpCall registers this server, so it is removed once all tests have run.
        ai.removeMcpServer("monserver", "1.0");
    }

    @AfterEach
    void metricsOff() {
        metrics(false);
    }

    /**
     * All three flags change together, so ingestion, input/output text and call stats are either
     * all recorded or none are.
     */
    static void metrics(boolean on) {
        SETTINGS.setAiMetrics(on);
        SETTINGS.setAiPersistInputOutput(on);
        SETTINGS.setAiRagIngestionMetrics(on);
    }

    /** Runs the body as a CFML page request and returns that request's monitoring data once it has ended. */
    static RequestMonitorData page(PageCode body) throws Exception {
        return monitoredPage("/mon/", body);
    }

    /**
     * Results written inside page bodies and read by the assertions. ragCalls overwrites
     * answers[0] with the RAG answer.
     */
    static Object[] answers = new Object[2];

    /** A chat, then an AI service call that runs a CFC tool behind an input and an output guardrail. */
    static RequestMonitorData chatAndAiServiceCall() throws Exception {
        return page(() -> {
            answers[0] = ((CFChatModel) ai.createChatModel(chatModel())).chat("hello there").get("message");
            CFAiService service = (CFAiService) ai.createAiService(struct("CHATMODEL", ai.createChatModel(chatModel()),
                    "TOOLS", array(struct("CFC", "mon.Weather", "METHODS", array(struct("METHOD", "getWeather", "DESCRIPTION", "Weather of a city")))),
                    "INPUTGUARDRAILS", array("mon.Guard"), "OUTPUTGUARDRAILS", array("mon.Guard")));
            answers[1] = service.chat("Call getWeather with {\"city\":\"Oslo\"}").get("message");
        });
    }

    /**
     * MCP client calls to the plug-in's own MCP server page (one of a tool the server lacks, one an AI service makes) and a
     * request of an unknown method; returns the client's request, then the requests served.
     */
    static List<RequestMonitorData> mcpCall() throws Exception {
        // Served requests are added from the server's request threads while the test thread reads
        // the list.
        List<RequestMonitorData> served = new CopyOnWriteArrayList<>();
        Struct config = struct("serverInfo", struct("name", "monserver", "version", "1.0"),
                "tools", array(struct("cfc", "mon.Weather", "method", "getWeather")));
        Host.page("/mon/mcp.cfm", () -> {
            // Keeps each served request's monitoring data, including the raw request sent below.
            served.add(RequestMonitorData.getCurrent());
            ((McpServer) ai.createMCPServer(config)).handleRequest();
        });
        String url = Host.httpBaseUrl() + "/mon/mcp.cfm";
        RequestMonitorData client = page(() -> {
            McpClientWrapper mcp = (McpClientWrapper) ai.createMCPClient(struct("transport", struct("type", "http", "url", url),
                    "clientInfo", struct("name", "cf-client", "version", "1.0")));
            try {
                mcp.callTool(struct("name", "getWeather", "arguments", struct("city", "Bergen")));
                try {
                    // The server has no getTide, so this call fails and must be recorded with
                    // status "error".
                    mcp.callTool(struct("name", "getTide", "arguments", struct("city", "Bergen")));
                } catch (RuntimeException expected) {
                    // no such tool
                }
                ((CFAiService) ai.createAiService(struct("CHATMODEL", ai.createChatModel(chatModel()), "TOOLS", array(struct("MCPCLIENT", array(mcp))))))
                        .chat("Call getWeather with {\"city\":\"Oslo\"}");
            } finally {
                mcp.close();
            }
        });
        // Sent outside any monitored page, so only the server side records it. The headers pass
        // request validation, so the unknown method itself is what fails, with -32601.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":9,\"method\":\"no/such\"}")).build(), HttpResponse.BodyHandlers.discarding());
        // The client's request comes first, so index 0 is the client and the rest are served
        // requests.
        List<RequestMonitorData> all = new CopyOnWriteArrayList<>(List.of(client));
        all.addAll(served);
        return all;
    }

    /** An AI service ingesting a folder into a vector store, then one answering from that store. */
    static List<RequestMonitorData> ragCalls(Path dir) throws Exception {
        Files.writeString(dir.resolve("falcon.txt"), "Falcon launches from pad 39.");
        Files.writeString(dir.resolve("eagle.txt"), "Eagle launches from pad 17.");
        Object kb = ServiceFactory.getVectorStoreService(false).getVectorStoreClient("mon_kb");
        // Each file is well under chunkSize 200, so the two files give two segments.
        RequestMonitorData ingest = page(() -> ((CFAiService) ai.createAiService(struct("CHATMODEL", ai.createChatModel(chatModel()),
                "ingestion", struct("documentLoader", struct("source", dir.toString()),
                        "documentSplitter", struct("splitterType", "recursive", "chunkSize", 200, "chunkOverlap", 0),
                        "vectorStoreIngestor", struct("vectorStore", kb))))).ingest());
        // MAXRESULTS 1 and MINSCORE 0.3 appear in the retrieval stats as topK 1 and an average
        // score of at least 0.3.
        RequestMonitorData query = page(() -> answers[0] = ((CFAiService) ai.createAiService(struct("CHATMODEL", ai.createChatModel(chatModel()),
                "vectorStore", kb, "MAXRESULTS", 1, "MINSCORE", 0.3))).chat("Where does Falcon launch from?").get("message"));
        return List.of(ingest, query);
    }

    @Test
    void chatAndAiServiceCallLeaveLlmServiceToolAndGuardrailStats() throws Exception {
        metrics(true);
        RequestMonitorData rmd = chatAndAiServiceCall();

        List<LLMCallStat> llm = rmd.getLLMCallStatList();
        // Three calls: the plain chat, the service turn that ends in TOOL_EXECUTION, and the
        // service's final answer.
        assertEquals(3, llm.size());
        LLMCallStat chat = llm.get(0);
        assertEquals("OPEN_AI", chat.getProvider());
        assertEquals("gpt-4o-mini", chat.getModel());
        assertEquals("[user]: hello there", chat.getPromptText());
        assertEquals(answers[0], chat.getResponseText());
        assertEquals("success", chat.getStatus());
        assertEquals("STOP", chat.getFinishReason());
        assertEquals(chat.getPromptTokens() + chat.getCompletionTokens(), chat.getTotalTokens());
        assertTrue(chat.getTotalTokens() > 0 && chat.getEndTime() >= chat.getStartTime() && chat.getStartTime() > 0);
        // The plain chat belongs to no AI service call, so it has no service request id.
        assertNull(chat.getAiserviceRequestId());

        assertEquals(1, rmd.getAIServiceStatList().size());
        AIServiceStat service = rmd.getAIServiceStatList().get(0);
        assertEquals("chat", service.getOperation());
        assertEquals("success", service.getStatus());
        assertEquals("Call getWeather with {\"city\":\"Oslo\"}", service.getUserMessage());
        assertEquals(answers[1], service.getAssistantResponse());
        assertTrue(String.valueOf(answers[1]).contains("Sunny in Oslo"), String.valueOf(answers[1]));
        assertTrue(service.getTemplatePath().startsWith("/mon/") && rmd.hasAIServices());
        assertEquals("TOOL_EXECUTION", llm.get(1).getFinishReason());
        assertEquals(service.getAiserviceRequestId(), llm.get(1).getAiserviceRequestId());
        assertEquals(service.getAiserviceRequestId(), llm.get(2).getAiserviceRequestId());

        ToolExecutionStat tool = service.getToolExecutionList().get(0);
        assertEquals(1, service.getToolExecutionList().size());
        assertEquals("getWeather", tool.getToolName());
        // Spaces are stripped so only the JSON content is compared, not its formatting.
        assertEquals("{\"city\":\"Oslo\"}", tool.getArguments().replace(" ", ""));
        assertEquals("Sunny in Oslo", tool.getResult());
        assertEquals("success", tool.getStatus());

        List<GuardrailStat> guards = service.getGuardrailList();
        assertEquals(List.of("input", "output"), guards.stream().map(GuardrailStat::getGuardrailType).toList());
        assertTrue(guards.stream().allMatch(GuardrailStat::isPassed));
    }

    @Test
    void mcpClientCallAndServedRequestsLeaveTheirStats() throws Exception {
        metrics(true);
        List<RequestMonitorData> requests = mcpCall();

        List<MCPClientCallStat> calls = requests.get(0).getMCPClientCallStatList();
        // In order: the direct getWeather, the failed getTide, and the one the LLM initiated
        // through the AI service.
        assertEquals(3, calls.size());
        MCPClientCallStat call = calls.get(0);
        assertEquals("tool_call", call.getOperation());
        assertEquals("getWeather", call.getToolName());
        assertEquals("monserver", call.getMcpServerName());
        assertEquals(Host.httpBaseUrl() + "/mon/mcp.cfm", call.getMcpServerUrl());
        assertEquals("{\"city\":\"Bergen\"}", call.getArguments());
        assertTrue(call.getResult().contains("Sunny in Bergen") && !call.isInitiatedByLlm());
        assertEquals("success", call.getStatus());
        assertEquals("error", calls.get(1).getStatus());
        assertTrue(calls.get(1).getError().contains("getTide") && calls.get(1).getResult() == null);
        MCPClientCallStat byLlm = calls.get(2);
        assertTrue(byLlm.isInitiatedByLlm() && byLlm.getResult().contains("Sunny in Oslo"));
        assertEquals(requests.get(0).getAIServiceStatList().get(0).getAiserviceRequestId(), byLlm.getAiserviceRequestId());
        assertEquals(List.of("http", "http", "http"), calls.stream().map(MCPClientCallStat::getConnectionType).toList());

        // Skips the client's entry and gathers the stats of every request the server handled.
        List<MCPServerCallStat> served = requests.stream().skip(1).flatMap(r -> r.getMCPServerCallStatList().stream()).toList();
        assertTrue(served.stream().map(MCPServerCallStat::getOperation).toList().containsAll(List.of("initialize", "tools/call")));
        MCPServerCallStat toolCall = served.stream().filter(s -> "tools/call".equals(s.getOperation())).findFirst().orElseThrow();
        assertEquals("getWeather", toolCall.getToolName());
        assertEquals("monserver", toolCall.getServerName());
        assertEquals("success", toolCall.getStatus());
        // The client runs on the same machine, so the server sees the loopback address.
        assertEquals("127.0.0.1", toolCall.getClientIp());
        assertEquals(Host.httpBaseUrl() + "/mon/mcp.cfm", toolCall.getServerEndpoint());
        assertTrue(toolCall.getArguments().contains("\"city\":\"Bergen\"") && toolCall.getResult().contains("Sunny in Bergen"));
        MCPServerCallStat unknown = served.stream().filter(s -> "no/such".equals(s.getOperation())).findFirst().orElseThrow();
        assertEquals("error", unknown.getStatus());
        // The JSON-RPC error code is recorded as a string.
        assertEquals("-32601", unknown.getErrorCode());
    }

    @Test
    void ragIngestionAndQueryLeavePhaseAndPipelineStats(@TempDir Path dir) throws Exception {
        metrics(true);
        List<RequestMonitorData> requests = ragCalls(dir);

        AIServiceStat ingest = requests.get(0).getAIServiceStatList().get(0);
        assertEquals("ingest", ingest.getOperation());
        assertEquals("success", ingest.getStatus());
        assertTrue(ingest.isRetrieverConfigured() && ingest.getDurationMs() > 0);
        RagPipelineSummary pipeline = ingest.getRagPipelineSummaryList().get(0);
        // The ingestion pipeline is tied to the page request that started it.
        assertEquals(requests.get(0).getRequestId(), pipeline.getAsyncContext().getRequestId());
        assertEquals(List.of("document_loading", "document_splitting", "segment_ingestion"),
                pipeline.getRagPhaseSummaryList().stream().map(RagPhaseSummary::getPhaseName).toList());
        assertEquals(2, pipeline.getRagPhaseSummaryList().get(0).getDocCount());
        // Two documents produce two segments, one each, given the chunk size above.
        assertEquals(2, pipeline.getRagPhaseSummaryList().get(2).getSegmentCountTotal());
        assertTrue(pipeline.getRagPhaseSummaryList().stream().allMatch(p -> "success".equals(p.getStatus())));
        // Sorted because the order in which the folder's files load is not fixed.
        assertEquals(List.of("eagle.txt", "falcon.txt"), pipeline.getDocumentJourneyList().stream().map(j -> j.getDocName()).sorted().toList());

        AIServiceStat query = requests.get(1).getAIServiceStatList().get(0);
        assertEquals("chat", query.getOperation());
        assertTrue(query.isRetrieverConfigured() && String.valueOf(answers[0]).contains("Falcon launches from pad 39."));
        RagPipelineSummary retrieve = query.getRagPipelineSummaryList().get(0);
        assertEquals("retrieve", retrieve.getOperation());
        RagPhaseSummary retrieval = retrieve.getRagPhaseSummaryList().stream().filter(p -> "retrieval".equals(p.getPhaseName())).findFirst().orElseThrow();
        assertEquals(1, retrieval.getTopK());
        assertEquals(1, retrieval.getResultsCount());
        assertTrue(retrieval.getAvgScore() >= 0.3f);
        assertEquals("falcon.txt", retrieve.getDocumentJourneyList().get(0).getDocName());
        assertEquals(1, retrieve.getDocumentJourneyList().get(0).getRetrieveRank());
    }

    @Test
    void switchedOffNothingIsRecorded(@TempDir Path dir) throws Exception {
        metrics(false);
        // Runs every scenario with metrics off, so each one must leave empty stat lists.
        List<RequestMonitorData> requests = new CopyOnWriteArrayList<>(List.of(chatAndAiServiceCall()));
        requests.addAll(mcpCall());
        requests.addAll(ragCalls(dir));
        for (RequestMonitorData rmd : requests) {
            assertTrue(rmd.getLLMCallStatList().isEmpty() && rmd.getAIServiceStatList().isEmpty()
                    && rmd.getMCPClientCallStatList().isEmpty() && rmd.getMCPServerCallStatList().isEmpty() && !rmd.hasAIServices());
        }
        // The operations still work with metrics off. This is the RAG answer written by ragCalls.
        assertTrue(String.valueOf(answers[0]).contains("Falcon"));
    }
}
