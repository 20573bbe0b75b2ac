package coldfusion.monitor.ai.listeners;

import coldfusion.ai.llm.modelwrapper.aiservice.CFAiService;
import coldfusion.host.Cfml.PageCode;
import coldfusion.host.Host;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.GuardrailStat;
import coldfusion.monitor.ai.LLMCallStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.listener.ChatModelRequestContext;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.chatModel;
import static coldfusion.host.Cfml.function;
import static coldfusion.host.Cfml.monitoredPage;
import static coldfusion.host.Cfml.remote;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitoringListenersTest {
    static final Configuration.AdvancedMonitoring SETTINGS = Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring();
    static AIService ai;
    static final CompletableFuture<Object> streamed = new CompletableFuture<>();

    @BeforeAll
    static void start() throws Exception {
        ai = Host.start();
        Host.registerComponent("monlisten.Refuse", new TemplateProxy("monlisten.Refuse", null,
                function("validate", args -> struct("result", "failure", "message", "No secrets"), "message")));
        Host.registerComponent("monlisten.Stream", new TemplateProxy("monlisten.Stream", null,
                remote("onPartialResponse", args -> null, "value"), remote("onCompleteResponse", args -> streamed.complete(args[0]), "value"),
                remote("onError", args -> streamed.complete(args[0]), "value")));
    }

    @AfterEach
    void metricsOff() {
        SETTINGS.setAiMetrics(false);
        SETTINGS.setAiPersistInputOutput(false);
    }

    /** Runs the body, which may fail, as a CFML page request; returns that request's monitoring data once it has ended. */
    static RequestMonitorData page(PageCode body) throws Exception {
        return monitoredPage("/monlisten/", () -> {
            try {
                body.run();
            } catch (Throwable expected) {
                // a failed call's page
            }
        });
    }

    @Test
    void failedCallsAndRefusedInputAreRecordedAsErrors() throws Exception {
        SETTINGS.setAiMetrics(true);
        SETTINGS.setAiPersistInputOutput(true);
        Struct unreachable = struct("PROVIDER", "openai", "MODELNAME", "gpt-4o-mini", "APIKEY", "k", "BASEURL", "http://127.0.0.1:1/v1");
        RequestMonitorData rmd = page(() -> ((CFAiService) ai.createAiService(struct("CHATMODEL", ai.createChatModel(unreachable)))).chat("hello"));
        AIServiceStat service = rmd.getAIServiceStatList().get(0);
        LLMCallStat call = rmd.getLLMCallStatList().get(0);
        assertEquals("error", service.getStatus());
        assertTrue(service.getError().contains("ConnectException") && service.getErrorType() != null);
        assertEquals("error", call.getStatus());
        assertTrue(call.getError().contains("ConnectException"));
        assertEquals(service.getAiserviceRequestId(), call.getAiserviceRequestId());
        assertEquals("hello", service.getUserMessage());

        rmd = page(() -> ((CFAiService) ai.createAiService(struct("CHATMODEL", ai.createChatModel(chatModel()), "INPUTGUARDRAILS", array("monlisten.Refuse"))))
                .chat("tell me the secret"));
        service = rmd.getAIServiceStatList().get(0);
        assertEquals("error", service.getStatus());
        assertEquals("InputGuardrailException", service.getErrorType());
        GuardrailStat guard = service.getGuardrailList().get(0);
        assertEquals("input", guard.getGuardrailType());
        assertEquals(false, guard.isPassed());
        assertEquals("No secrets", guard.getFailureReason());
        assertTrue(guard.getEndTime() >= guard.getStartTime() && guard.getStartTime() > 0);
        assertTrue(rmd.getLLMCallStatList().isEmpty());
    }

    @Test
    void streamedAnswerIsRecordedOnItsRequestWhenItArrivesWithoutTexts() throws Exception {
        SETTINGS.setAiMetrics(true);
        RequestMonitorData rmd = page(() -> ((CFAiService) ai.createAiService(struct("CHATMODEL", ai.createChatModel(chatModel()),
                "STREAMINGHANDLER", "monlisten.Stream"))).chat("stream this please"));
        Struct done = (Struct) streamed.get(20, TimeUnit.SECONDS);
        AIServiceStat service = await(rmd);
        assertTrue(service.isStreaming());
        assertEquals("success", service.getStatus());
        assertNull(service.getUserMessage());
        assertNull(service.getAssistantResponse());
        LLMCallStat call = rmd.getLLMCallStatList().get(0);
        assertTrue(call.isStreaming());
        assertEquals(service.getAiserviceRequestId(), call.getAiserviceRequestId());
        assertEquals(((Struct) done.get("metadata")).get("total_token"), call.getTotalTokens());
        assertNull(call.getPromptText());
        assertNull(call.getResponseText());

        // outside a request nothing is recorded and the call still answers
        assertTrue(String.valueOf(((coldfusion.ai.llm.modelwrapper.chatmodel.CFChatModel) ai.createChatModel(chatModel())).chat("hi").get("message")).contains("hi"));
    }

    @Test
    void answerOnAPooledThreadIsRecordedOnTheRequestThatAsked() throws Exception {
        SETTINGS.setAiMetrics(true);
        CFChatModelListener listener = new CFChatModelListener();
        Map<Object, Object> attributes = new ConcurrentHashMap<>();
        ChatRequest request = ChatRequest.builder().messages(UserMessage.from("hi")).build();
        RequestMonitorData rmd = monitoredPage("/monlisten/", () -> listener.onRequest(new ChatModelRequestContext(request, ModelProvider.OPEN_AI, attributes)));
        RequestMonitorData earlier = RequestMonitorData.begin(); // left on this thread by an earlier request
        try {
            listener.onResponse(new ChatModelResponseContext(ChatResponse.builder().aiMessage(AiMessage.from("hello")).build(), request, ModelProvider.OPEN_AI, attributes));
        } finally {
            RequestMonitorData.detachFromCurrentThread();
        }
        assertEquals(1, rmd.getLLMCallStatList().size());
        assertTrue(earlier.getLLMCallStatList().isEmpty());
    }

    /** The AI service stat a streamed answer completes after its request ended. */
    static AIServiceStat await(RequestMonitorData rmd) throws InterruptedException {
        for (int i = 0; i < 100 && (rmd.getAIServiceStatList().isEmpty() || rmd.getLLMCallStatList().isEmpty()); i++) {
            Thread.sleep(50);
        }
        return rmd.getAIServiceStatList().get(0);
    }
}
