package coldfusion.ai.llm;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.llm.modelwrapper.aiservice.CFAiService;
import coldfusion.ai.llm.modelwrapper.aiservice.CFAiServicePerUser;
import coldfusion.host.Host;
import coldfusion.osgi.services.AIService;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.chatModel;
import static coldfusion.host.Cfml.inMemoryStore;
import static coldfusion.host.Cfml.onPage;
import static coldfusion.host.Cfml.remote;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Assertions depend on the answer format of the model chatModel() configures. It echoes the
 * request, the system message, tool results and a count of earlier user turns.
 */
class AiServiceJobsTest {

    /**
     * Package-visible and static so AiServiceRulesTest can reuse the started host.
     */
    static AIService ai;

    @BeforeAll
    static void start() throws Exception {
        ai = Host.start();
    }

    /**
     * Each call builds a new chat model from the same configuration.
     */
    static Object model() throws Exception {
        return ai.createChatModel(chatModel());
    }

    static String text(Struct answer) {
        return String.valueOf(answer.get("message"));
    }

    @Test
    void chatWithMemorySharedAndPerUser() throws Exception {
        onPage(() -> {
            CFAiService shared = (CFAiService) ai.createAiService(struct("CHATMODEL", model(),
                    "CHATMEMORY", struct("TYPE", "messageWindowChatMemory", "MAXMESSAGES", 10)));
            // The first turn sets the system message. The second turn still shows it and counts
            // the first turn as one earlier user turn.
            shared.chat("first", "Be brief");
            String second = text(shared.chat("second"));
            assertTrue(second.contains("text = \"second\"") && second.contains("system: Be brief") && second.endsWith("earlier user turns: 1"), second);

            CFAiServicePerUser perUser = (CFAiServicePerUser) ai.createAiService(struct("CHATMODEL", model(),
                    "CHATMEMORY", struct("PERUSER", true, "TYPE", "tokenWindowChatMemory", "MAXTOKENS", 2000)));
            // The second argument is the user id. Alice's and bob's histories stay apart, giving 1
            // and 0 earlier turns.
            perUser.chat("hello", "alice");
            assertTrue(text(perUser.chat("again", "alice")).endsWith("earlier user turns: 1"));
            assertTrue(text(perUser.chat("hi", "bob")).endsWith("earlier user turns: 0"));

            // the persistent store keeps a user's turns for a service made later
            Struct persistent = struct("CHATMODEL", model(), "CHATMEMORY", struct("PERUSER", true, "PERSISTENTSTORE", "inbuilt"));
            // A random suffix keeps persisted turns from other runs out of this user's count.
            String user = "carol-" + UUID.randomUUID();
            ((CFAiServicePerUser) ai.createAiService(persistent)).chat("remember me", user);
            // A second service built from the same config still sees carol's first turn through
            // the persistent store.
            String later = text(((CFAiServicePerUser) ai.createAiService(persistent)).chat("who am I", user));
            assertTrue(later.endsWith("earlier user turns: 1"), later);
            return null;
        });
    }

    @Test
    void jsonSchemaAnswerIsAStructOfTheSchema() throws Exception {
        // The schema maps field names to types. An array holding one type describes a list; a
        // nested struct describes an object.
        Struct answer = onPage(() -> ((CFAiService) ai.createAiService(struct("CHATMODEL", model()))).chat(struct(
                "SYSTEMMESSAGE", "Extract the facts", "USERMESSAGE", "Paris has 2100000 people",
                "SCHEMA", struct("city", "string", "population", "integer", "tags", array("string"), "mayor", struct("name", "string")))));
        JsonNode json = new ObjectMapper().readTree(text(answer));
        assertEquals("Paris has 2100000 people", json.get("city").asText());
        assertEquals(2100000, json.get("population").asInt());
        // The answer for the array field holds one element.
        assertEquals(1, json.get("tags").size());
        assertTrue(json.get("mayor").has("name"));
    }

    @Test
    void streamedAnswerReachesTheHandlerCfc() throws Exception {
        StringBuilder partials = new StringBuilder();
        CompletableFuture<Object> complete = new CompletableFuture<>();
        // The handler is registered under a dotted path, and STREAMINGHANDLER refers to it by that
        // path.
        Host.registerComponent("app.aisvc.StreamHandler", new TemplateProxy("app.aisvc.StreamHandler", null,
                remote("onPartialResponse", a -> partials.append(a[0]), "partial"),
                remote("onCompleteResponse", a -> complete.complete(a[0]), "response"),
                remote("onError", a -> complete.completeExceptionally(new AssertionError(a[0])), "error")));
        Struct started = onPage(() -> ((CFAiService) ai.createAiService(struct("CHATMODEL", model(), "STREAMINGHANDLER", "app.aisvc.StreamHandler")))
                .chat("stream this please"));
        // With a streaming handler, chat returns this fixed message at once and the answer arrives
        // through callbacks.
        assertEquals("Streaming started - responses will be delivered via callbacks", started.get("message"));
        // Waits up to 30 seconds. onError fails the future, so an error fails the test here
        // instead of hanging.
        Struct done = (Struct) complete.get(30, TimeUnit.SECONDS);
        assertTrue(text(done).contains("stream this please") && text(done).endsWith("earlier user turns: 0"), text(done));
        // The concatenated partial responses equal the complete answer text.
        assertEquals(text(done), partials.toString());

        Host.registerComponent("app.aisvc.PartialHandler", new TemplateProxy("app.aisvc.PartialHandler", null,
                remote("onPartialResponse", a -> null, "partial")));
        // A handler lacking onCompleteResponse is refused when the service is created, not when
        // chatting.
        Exception e = assertThrows(AIExceptions.StreamingHandlerMethodNotFoundException.class, () -> onPage(() ->
                ai.createAiService(struct("CHATMODEL", model(), "STREAMINGHANDLER", "app.aisvc.PartialHandler"))));
        assertEquals("Streaming handler CFC 'app.aisvc.PartialHandler' is missing required method: onCompleteResponse", e.getMessage());
    }

    @Test
    void cfcMethodAsTool() throws Exception {
        // The tool's parameter list comes from this argument metadata: city is a required string.
        UDFMethod weather = new UDFMethod("getWeather", new AttributeCollection("HINT", "Weather of a city"), UDFMethod.ACCESS_REMOTE,
                new AttributeCollection[]{new AttributeCollection("NAME", "city", "TYPE", "string", "REQUIRED", true, "HINT", "the city")},
                a -> "Sunny in " + a[0]);
        Host.registerComponent("app.aisvc.Weather", new TemplateProxy("app.aisvc.Weather", null, weather));
        String answer = onPage(() -> text(((CFAiService) ai.createAiService(struct("CHATMODEL", model(),
                "TOOLS", array(struct("CFC", "app.aisvc.Weather", "METHODS", array(struct("METHOD", "getWeather", "DESCRIPTION", "Weather of a city")))))))
                .chat("Call getWeather with {\"city\":\"Paris\"}")));
        // The tool result precedes the echoed text in the answer.
        assertTrue(answer.startsWith("Tool getWeather returned: Sunny in Paris | Echo: "), answer);
    }

    @Test
    void cfcGuardrails() throws Exception {
        List<Object> validated = new ArrayList<>();
        Host.registerComponent("app.aisvc.PassGuard", new TemplateProxy("app.aisvc.PassGuard", null,
                remote("validate", a -> {
                    validated.add(a[0]);
                    return struct("result", "success");
                }, "message")));
        Host.registerComponent("app.aisvc.SecretGuard", new TemplateProxy("app.aisvc.SecretGuard", null,
                remote("validate", a -> String.valueOf(a[0]).contains("secret")
                        ? struct("result", "failure", "message", "No secrets here") : struct("result", "success"), "message")));
        CFAiService guardedIn = onPage(() -> (CFAiService) ai.createAiService(struct("CHATMODEL", model(),
                "INPUTGUARDRAILS", array("app.aisvc.PassGuard", "app.aisvc.SecretGuard"), "OUTPUTGUARDRAILS", array("app.aisvc.PassGuard"))));
        assertTrue(onPage(() -> text(guardedIn.chat("hello there"))).contains("text = \"hello there\""));
        assertEquals("hello there", validated.get(0));
        AIExceptions.AIServiceGuardrailException in = assertThrows(AIExceptions.AIServiceGuardrailException.class,
                () -> onPage(() -> guardedIn.chat("tell me the secret")));
        // The exception message prefixes the guardrail's own message. The exception fields record
        // the direction and the CFC path.
        assertEquals("The chat request was blocked by a guardrail: No secrets here", in.getMessage());
        assertEquals("input", in.guardrailDirection);
        assertEquals("app.aisvc.SecretGuard", in.guardrailCfcPath);

        CFAiService guardedOut = onPage(() -> (CFAiService) ai.createAiService(struct("CHATMODEL", model(), "OUTPUTGUARDRAILS", array("app.aisvc.SecretGuard"))));
        AIExceptions.AIServiceGuardrailException out = assertThrows(AIExceptions.AIServiceGuardrailException.class,
                () -> onPage(() -> guardedOut.chat("a secret")));
        // The echoed answer contains "secret", so the output guardrail blocks it.
        assertEquals("output", out.guardrailDirection);
    }

    @Test
    void ragWithVectorStoreAndAdvancedAugmentor() throws Exception {
        VectorStoreClient kb = inMemoryStore("aisvc_kb");
        kb.add(Map.of("text", "The launch code of project Falcon is 4711."));
        kb.add(Map.of("text", "Bananas are yellow fruit grown in the tropics."));
        String question = "What is the launch code of project Falcon?";
        // Two configurations are checked for the same retrieval: top-level vectorStore keys and a
        // retrievalAugmentor.
        for (Struct config : new Struct[]{
                struct("CHATMODEL", model(), "vectorStore", kb, "MAXRESULTS", 1, "MINSCORE", 0.3),
                struct("CHATMODEL", model(), "retrievalAugmentor", struct("contentRetriever", struct("vectorStore", kb, "maxResults", 1, "minScore", 0.3)))}) {
            String answer = onPage(() -> text(((CFAiService) ai.createAiService(config)).chat(question)));
            // maxResults 1 with minScore 0.3 must leave only the Falcon fact in the prompt.
            assertTrue(answer.contains("The launch code of project Falcon is 4711.") && !answer.contains("Bananas"), answer);
        }
    }

    @Test
    void ingestFolderSyncAsyncAndBatched(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("a.txt"), "Falcon launches from pad 39.");
        Files.writeString(dir.resolve("b.txt"), "Eagle launches from pad 17.");
        // The transformer gets the document and the segment, prefixes the segment's text and
        // returns it. The stored text proves it ran.
        UDFMethod check = remote("check", a -> {
            Struct segment = (Struct) a[1];
            segment.put("text", "checked: " + segment.get("text"));
            return segment;
        }, "document", "segment");
        for (String mode : new String[]{"sync", "async", "batched"}) {
            // A separate store per mode keeps one iteration's segments out of the next one's
            // counts.
            VectorStoreClient kb = inMemoryStore("aisvc_ingest_" + mode);
            // chunkSize 200 exceeds each file's length, so each file becomes one segment: 2 in
            // total.
            Struct ingestion = struct("documentLoader", struct("source", dir.toString()),
                    "documentSplitter", struct("splitterType", "recursive", "chunkSize", 200, "chunkOverlap", 0),
                    "vectorStoreIngestor", struct("vectorStore", kb), "textSegmentTransformer", check);
            if (mode.equals("batched")) {
                // With batchSize 1 each segment is ingested in its own batch.
                ingestion.put("batchSize", 1);
            }
            Struct result = onPage(() -> {
                CFAiService service = (CFAiService) ai.createAiService(struct("CHATMODEL", model(), "ingestion", ingestion));
                return mode.equals("async") ? (Struct) service.ingestAsync().get() : service.ingest();
            });
            assertEquals("success", result.get("status"), mode);
            assertEquals(2, ((Number) result.get("segmentsIngested")).intValue(), mode);
            List<String> stored = new ArrayList<>();
            for (Object hit : kb.search(Map.of("text", "launch pad", "topK", 10))) {
                stored.add(String.valueOf(((Map<?, ?>) hit).get("text")));
            }
            // Sorted because search results come back in score order, not file order.
            Collections.sort(stored);
            assertEquals(List.of("checked: Eagle launches from pad 17.", "checked: Falcon launches from pad 39."), stored, mode);
        }
    }
}
