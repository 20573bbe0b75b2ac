package coldfusion.ai.llm;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.llm.modelwrapper.aiservice.CFAiService;
import coldfusion.host.Host;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static coldfusion.ai.llm.AiServiceJobsTest.ai;
import static coldfusion.ai.llm.AiServiceJobsTest.model;
import static coldfusion.ai.llm.AiServiceJobsTest.text;
import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.chatModel;
import static coldfusion.host.Cfml.onPage;
import static coldfusion.host.Cfml.remote;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Checks memory limits, config validation messages, tool argument mapping, streaming errors and
 * guardrail outcomes. It uses the host started by AiServiceJobsTest.
 */
class AiServiceRulesTest {

    @BeforeAll
    static void start() throws Exception {
        // ai lives in AiServiceJobsTest and would be null if this class ran first without this
        // call.
        AiServiceJobsTest.start();
    }

    /** The number of earlier user turns the model saw on the last of the questions. */
    static String lastTurn(Struct chatMemory, int questions) throws Exception {
        // questions must be at least 1; with 0 the answer stays null and substring throws.
        return onPage(() -> {
            CFAiService service = (CFAiService) ai.createAiService(struct("CHATMODEL", model(), "CHATMEMORY", chatMemory));
            String answer = null;
            for (int i = 1; i <= questions; i++) {
                answer = text(service.chat("question " + i));
            }
            return answer.substring(answer.lastIndexOf("earlier user turns: "));
        });
    }

    @Test
    void memoryWindowsEvictTheOldestMessages() throws Exception {
        // The default memory keeps both earlier exchanges (four messages) while the third question
        // is asked.
        assertEquals("earlier user turns: 2", lastTurn(struct(), 3));
        // the model sees the kept history and the new question: two messages are the last exchange only
        assertEquals("earlier user turns: 1", lastTurn(struct("MAXMESSAGES", 2), 3));
        // 2000 tokens hold the first exchange. 300 do not, so the second question arrives without
        // history.
        assertEquals("earlier user turns: 1", lastTurn(struct("TYPE", "tokenWindowChatMemory", "MAXTOKENS", 2000), 2));
        assertEquals("earlier user turns: 0", lastTurn(struct("TYPE", "tokenWindowChatMemory", "MAXTOKENS", 300), 2));
    }

    @Test
    void configValidatorsRefuse() throws Exception {
        // An empty config and a config lacking CHATMODEL fail with different exceptions. The
        // latter names the missing key.
        assertThrows(AIExceptions.AIServiceConfigEmptyException.class, () -> ai.createAiService(struct()));
        assertEquals("CHATMODEL", assertThrows(AIExceptions.AIServiceConfigNotFoundException.class,
                () -> ai.createAiService(struct("CHATMEMORY", struct()))).configKey);
        // This CFC has no validate method, so loading it as a guardrail fails.
        Host.registerComponent("app.aisvc.NoValidate", new TemplateProxy("app.aisvc.NoValidate", null, remote("check", a -> null, "message")));
        Object model = model();
        Object[][] refusals = {
                {struct("CHATMODEL", "gpt-4o-mini"), "CHATMODEL must be a ChatModel() instance, received: String"},
                {struct("CHATMODEL", model, "CHATMEMORY", struct("MAXTOKENS", 100)), "MAXTOKENS is not valid for messageWindowChatMemory. Use MAXMESSAGES instead."},
                {struct("CHATMODEL", model, "CHATMEMORY", struct("TYPE", "tokenWindowChatMemory", "MAXMESSAGES", 5)), "MAXMESSAGES is not valid for tokenWindowChatMemory. Use MAXTOKENS instead."},
                {struct("CHATMODEL", model, "CHATMEMORY", struct("TYPE", "tokenWindowChatMemory")), "Agent configuration error: tokenWindowChatMemory requires MAXTOKENS with a positive integer value."},
                {struct("CHATMODEL", model, "CHATMEMORY", struct("TYPE", "summaryMemory")), "Invalid value for TYPE: summaryMemory."},
                {struct("CHATMODEL", model, "CHATMEMORY", struct("MAXMESSAGES", 0)), "MAXMESSAGES must be a whole number greater than 0, received: 0."},
                {struct("CHATMODEL", model, "STREAMINGHANDLER", " "), "Invalid value for attribute 'STREAMINGHANDLER': ' '."},
                {struct("CHATMODEL", model, "INPUTGUARDRAILS", array("app.aisvc.NoValidate")), "Agent configuration error: Failed to load the input guardrails."}};
        for (Object[] refusal : refusals) {
            // Only the start of each message is compared.
            String message = assertThrows(RuntimeException.class, () -> onPage(() -> ai.createAiService((Struct) refusal[0]))).getMessage();
            assertTrue(message.startsWith((String) refusal[1]), message);
        }

        CFAiService service = (CFAiService) ai.createAiService(struct("CHATMODEL", model));
        // The chat struct takes USERMESSAGE; an unknown key such as "message" is refused.
        assertEquals("Unknown Field in chat request: message",
                assertThrows(RuntimeException.class, () -> service.chat(struct("message", "hi"))).getMessage());
        assertEquals("The SCHEMA field of the chat request must be a struct.",
                assertThrows(AIExceptions.JsonSchemaException.class, () -> service.chat(struct("USERMESSAGE", "hi", "SCHEMA", "city"))).getMessage());
        // A schema using the type "date" makes the structured request fail with this generic
        // message.
        assertEquals("The structured chat request failed.",
                assertThrows(AIExceptions.JsonSchemaException.class, () -> service.chat(struct("USERMESSAGE", "hi", "SCHEMA", struct("day", "date")))).getMessage());
        assertEquals("This AI service has no ingestion configuration.", assertThrows(IllegalStateException.class, service::ingest).getMessage());
        // An ingestion block without vectorStoreIngestor.vectorStore is accepted at creation and
        // refused only when ingest runs.
        assertEquals("The ingestion configuration must contain vectorStoreIngestor.vectorStore.", assertThrows(IllegalArgumentException.class,
                () -> ((CFAiService) ai.createAiService(struct("CHATMODEL", model, "ingestion", struct("source", "/tmp")))).ingest()).getMessage());
    }

    @Test
    void toolArgumentsAreMappedByNameToTheMethodParameters() throws Exception {
        List<Object> calls = new ArrayList<>();
        UDFMethod plan = new UDFMethod("planTrip", new AttributeCollection("HINT", "Plans a trip"), UDFMethod.ACCESS_REMOTE,
                new AttributeCollection[]{new AttributeCollection("NAME", "city", "TYPE", "string", "REQUIRED", true),
                        new AttributeCollection("NAME", "days", "TYPE", "numeric")},
                a -> {
                    calls.add(Arrays.asList(a));
                    return a[1] + " days in " + a[0];
                });
        // A public but not remote method, which must not be offered as a tool.
        UDFMethod notRemote = new UDFMethod("privateHelper", null, UDFMethod.ACCESS_PUBLIC, null, a -> "hidden");
        Host.registerComponent("app.aisvc.Trips", new TemplateProxy("app.aisvc.Trips", null, plan, notRemote));
        String[] answers = onPage(() -> {
            CFAiService service = (CFAiService) ai.createAiService(struct("CHATMODEL", model(), "TOOLS", array(struct("CFC", "app.aisvc.Trips"))));
            return new String[]{
                    text(service.chat("planTrip {\"DAYS\": 3, \"City\": \"Oslo\"}")),
                    text(service.chat("planTrip {\"days\": 2}")),
                    text(service.chat("planTrip {\"city\": \"Rome\", \"hotel\": \"Ritz\"}")),
                    text(service.chat("privateHelper {}"))};
        });
        // named arguments in any case and order reach the parameters in their declared order
        assertTrue(answers[0].startsWith("Tool planTrip returned: 3 days in Oslo | "), answers[0]);
        // Only the first call reaches the method. The arguments arrive as city then days, with
        // days as the long 3.
        assertEquals(List.of(Arrays.asList("Oslo", 3L)), calls);
        // a missing required or an unknown argument is reported to the model instead of calling the method
        assertTrue(answers[1].contains("Missing required argument \"city\" for method planTrip"), answers[1]);
        assertTrue(answers[2].contains("Unknown argument \"hotel\" for method planTrip"), answers[2]);
        // only remote methods are offered
        assertTrue(answers[3].startsWith("Echo: "), answers[3]);
    }

    @Test
    void streamingFailureReachesTheHandlersOnError() throws Exception {
        CompletableFuture<Object> error = new CompletableFuture<>();
        Host.registerComponent("app.aisvc.ErrorHandler", new TemplateProxy("app.aisvc.ErrorHandler", null,
                remote("onPartialResponse", a -> null, "partial"),
                remote("onCompleteResponse", a -> error.complete("completed"), "response"),
                remote("onError", a -> error.complete(a[0]), "error")));
        Struct unreachable = chatModel();
        // A loopback port expected to refuse connections, so streaming fails.
        unreachable.put("BASEURL", "http://127.0.0.1:9/v1");
        onPage(() -> ((CFAiService) ai.createAiService(struct("CHATMODEL", ai.createChatModel(unreachable),
                "STREAMINGHANDLER", "app.aisvc.ErrorHandler"))).chat("hello"));
        // The struct passed to onError carries the failure message.
        assertEquals("The streaming chat request failed.", ((Struct) error.get(30, TimeUnit.SECONDS)).get("message"));
    }

    @Test
    void guardrailOutcomes() throws Exception {
        Host.registerComponent("app.aisvc.Outcomes", new TemplateProxy("app.aisvc.Outcomes", null,
                remote("validate", a -> {
                    String m = String.valueOf(a[0]);
                    if (m.contains("rewrite")) {
                        // successWith replaces the checked text with repromptMessage before it
                        // continues.
                        return struct("result", "successWith", "repromptMessage", "a politer question");
                    } else if (m.contains("stop")) {
                        return struct("result", "fatal", "message", "Stopped");
                    } else if (m.contains("odd")) {
                        return "not a struct";
                    } else if (m.contains("maybe")) {
                        return struct("result", "maybe");
                    } else if (m.contains("crash")) {
                        throw new IllegalStateException("boom");
                    }
                    return struct("result", "success");
                }, "message")));
        CFAiService in = onPage(() -> (CFAiService) ai.createAiService(struct("CHATMODEL", model(), "INPUTGUARDRAILS", array("app.aisvc.Outcomes"))));
        assertTrue(onPage(() -> text(in.chat("please rewrite this"))).startsWith("Echo: a politer question"));
        // Each failing outcome blocks the request with its own reason appended to the common
        // prefix.
        String[][] blocked = {{"stop now", "Stopped"}, {"odd one", "Guardrail returned invalid result"},
                {"maybe so", "Unknown guardrail result type: maybe"}, {"crash it", "Error while running the guardrail app.aisvc.Outcomes."}};
        for (String[] b : blocked) {
            assertEquals("The chat request was blocked by a guardrail: " + b[1],
                    assertThrows(AIExceptions.AIServiceGuardrailException.class, () -> onPage(() -> in.chat(b[0]))).getMessage());
        }
        CFAiService out = onPage(() -> (CFAiService) ai.createAiService(struct("CHATMODEL", model(), "OUTPUTGUARDRAILS", array("app.aisvc.Outcomes"))));
        // As an output guardrail, successWith replaces the whole answer with repromptMessage.
        assertEquals("a politer question", onPage(() -> text(out.chat("rewrite the answer"))));
    }
}
