package coldfusion.ai;

import coldfusion.ai.llm.modelwrapper.chatmodel.CFChatModel;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.host.Cfml;
import coldfusion.host.Host;
import coldfusion.osgi.services.AIService;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import com.sun.net.httpserver.HttpServer;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.request.ResponseFormat;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.model.chat.request.json.JsonSchema;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;
import dev.langchain4j.model.openai.OpenAiTokenCountEstimator;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static coldfusion.host.Cfml.array;
import static coldfusion.host.Cfml.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChatModelJobsTest {
    private AIService ai;

    @BeforeEach
    void start() throws Exception {
        // A fresh service for each test, so state saved by one test is not relied on by another.
        ai = Host.start();
    }

    /**
     * Mutates and returns the given struct. Keys already present are overwritten.
     */
    private static Struct with(Struct config, Object... keysAndValues) {
        config.putAll(struct(keysAndValues));
        return config;
    }

    /**
     * The partial responses must add up to exactly the final text. An onError surfaces as an
     * ExecutionException from get, and no answer within 20 seconds fails with a timeout.
     */
    private static String streamed(StreamingChatModel model, ChatRequest request) throws Exception {
        StringBuilder partials = new StringBuilder();
        CompletableFuture<ChatResponse> done = new CompletableFuture<>();
        model.chat(request, new StreamingChatResponseHandler() {
            @Override
            public void onPartialResponse(String partial) {
                partials.append(partial);
            }

            @Override
            public void onCompleteResponse(ChatResponse response) {
                done.complete(response);
            }

            @Override
            public void onError(Throwable error) {
                done.completeExceptionally(error);
            }
        });
        String text = done.get(20, TimeUnit.SECONDS).aiMessage().text();
        assertEquals(text, partials.toString());
        return text;
    }

    @Test
    void chatModelAnswersPlainStreamedWithSystemMessageAndJson() throws Exception {
        CFChatModel model = (CFChatModel) ai.createChatModel(Cfml.chatModel());
        assertEquals("gpt-4o-mini", model.getModelName());
        assertInstanceOf(OpenAiTokenCountEstimator.class, model.getTokenCountEstimator());

        Struct answer = model.chat("Hello there");
        // The echoed answer shows which system message and how many earlier user messages reached
        // the model. This makes message mapping observable.
        assertEquals("Echo: Hello there | system: none | earlier user turns: 0", answer.get("message"));
        assertEquals("STOP", ((Struct) answer.get("metadata")).get("finish_reason"));

        ChatRequest withSystem = ChatRequest.builder()
                .messages(SystemMessage.from("Be brief"), UserMessage.from("first"), UserMessage.from("Hi")).build();
        // "first" precedes "Hi", so one earlier user turn is reported.
        assertEquals("Echo: Hi | system: Be brief | earlier user turns: 1", model.chat(withSystem).get("message"));
        assertTrue(model.supportsStreaming());
        assertEquals("Echo: Hi | system: Be brief | earlier user turns: 1", streamed(model.getStreamingChatModel(), withSystem));

        ChatRequest schema = ChatRequest.builder().messages(UserMessage.from("Paris has 3 museums"))
                .responseFormat(ResponseFormat.builder().type(ResponseFormat.JSON.type()).jsonSchema(JsonSchema.builder()
                        .name("city").rootElement(JsonObjectSchema.builder().addStringProperty("name")
                                .addIntegerProperty("museums").build()).build()).build()).build();
        // With a JSON schema, the answer must follow it: the whole message as name, and the
        // integer pulled from the text as museums.
        assertEquals("{\"name\":\"Paris has 3 museums\",\"museums\":3}", model.chat(schema).get("message"));

        // the model's own response format (JSON mode) and mistral, which speaks the same protocol
        CFChatModel json = (CFChatModel) ai.createChatModel(with(Cfml.chatModel(), "RESPONSEFORMAT", "json_object"));
        assertEquals("{\"echo\":\"Hi\",\"system\":\"Be brief\",\"earlierUserTurns\":1}", json.chat(withSystem).get("message"));
        CFChatModel mistral = (CFChatModel) ai.createChatModel(with(Cfml.chatModel(), "PROVIDER", "mistral"));
        assertEquals("Echo: Hi | system: Be brief | earlier user turns: 1", mistral.chat(withSystem).get("message"));
        assertEquals("Echo: Hi | system: Be brief | earlier user turns: 1", streamed(mistral.getStreamingChatModel(), withSystem));
    }

    @Test
    void eachProviderBuildsItsModelFromTheSettings() throws Exception {
        Object[][] cases = {
                {"ollama", ModelProvider.OLLAMA, struct("MODELNAME", "llama3.2", "BASEURL", "http://127.0.0.1:1", "TOPK", 7)},
                {"anthropic", ModelProvider.ANTHROPIC, struct("MODELNAME", "claude-3-7-sonnet-latest", "TOPK", 7,
                        "THINKINGTYPE", "ENABLED", "THINKINGBUDGETTOKENS", 2048)},
                {"gemini", ModelProvider.GOOGLE_AI_GEMINI, struct("MODELNAME", "gemini-1.5-flash", "TOPK", 7, "RESPONSEFORMAT", "json")},
                {"AzureOpenAI", ModelProvider.AZURE_OPEN_AI, struct("MODELNAME", "my-deployment",
                        "BASEURL", "https://example.openai.azure.com/", "SERVICEVERSION", "2024-02-01")},
                {"mistral", ModelProvider.MISTRAL_AI, struct("MODELNAME", "mistral-small", "SAFEPROMPT", true)},
                {"openai", ModelProvider.OPEN_AI, struct("MODELNAME", "gpt-4o", "PRESENCEPENALTY", 0.5)}};
        for (Object[] c : cases) {
            // Shared settings first, then each case's own struct overrides them, which is where
            // MODELNAME comes from.
            Struct config = struct("PROVIDER", c[0], "APIKEY", "k", "TEMPERATURE", 0.25, "TOPP", 0.5, "MAXTOKENS", 100,
                    "STOP", array("END"));
            config.putAll((Struct) c[2]);
            CFChatModel model = (CFChatModel) ai.createChatModel(config);
            assertEquals(c[1], model.getChatModel().provider(), (String) c[0]);
            assertNotNull(model.getStreamingChatModel(), (String) c[0]);
            ChatRequestParameters p = model.getChatModel().defaultRequestParameters();
            assertEquals(config.get("MODELNAME"), p.modelName(), (String) c[0]);
            assertEquals(List.of("END"), p.stopSequences(), (String) c[0]);
            assertEquals(0.5, p.topP(), (String) c[0]);
            assertEquals(100, p.maxOutputTokens(), (String) c[0]);
            // Only cases that set TOPK expect 7. The rest expect null, so no provider may invent a
            // topK.
            assertEquals(((Struct) c[2]).containsKey("TOPK") ? 7 : null, p.topK(), (String) c[0]);
            if (!"openai".equals(c[0])) { // the OpenAI provider does not pass TEMPERATURE on
                assertEquals(0.25, p.temperature(), (String) c[0]);
            }
        }
    }

    @Test
    void badSettingsFailWithThePluginsMessage() throws Exception {
        // Field validation failures must name the offending key in their message.
        FieldValidationFailedException empty = assertThrows(FieldValidationFailedException.class,
                () -> ai.createChatModel(with(Cfml.chatModel(), "MODELNAME", "")));
        assertTrue(empty.getMessage().contains("MODELNAME"), empty.getMessage());
        FieldValidationFailedException negative = assertThrows(FieldValidationFailedException.class,
                () -> ai.createChatModel(with(Cfml.chatModel(), "TEMPERATURE", -0.5)));
        assertTrue(negative.getMessage().contains("TEMPERATURE"), negative.getMessage());

        AIExceptions.ChatModelConfigException unknown = assertThrows(AIExceptions.ChatModelConfigException.class,
                () -> ai.createChatModel(with(Cfml.chatModel(), "PROVIDER", "acme")));
        assertEquals("PROVIDER", unknown.configKey);
        assertEquals("acme", unknown.configValue);
        assertEquals("Provide a valid provider name.", unknown.exceptionMessage);
        AIExceptions.ChatModelConfigException noKey = assertThrows(AIExceptions.ChatModelConfigException.class,
                () -> ai.createChatModel(struct("PROVIDER", "gemini", "MODELNAME", "g")));
        assertEquals("Google AI Gemini chat model requires apiKey", noKey.exceptionMessage);
        AIExceptions.ChatModelConfigException noEndpoint = assertThrows(AIExceptions.ChatModelConfigException.class,
                () -> ai.createChatModel(struct("PROVIDER", "azureopenai", "MODELNAME", "d", "APIKEY", "k")));
        assertEquals("BASEURL", noEndpoint.configKey);
    }

    @Test
    void chatModelFromSavedConfigWithOverrides() throws Exception {
        ai.saveLLMModels(struct("helper", with(Cfml.chatModel(), "APIKEY", ai.encryptSecret("test-key"))));
        CFChatModel model = (CFChatModel) ai.createChatModelFromConfig("helper");
        assertEquals("Echo: hi | system: none | earlier user turns: 0", model.chat("hi").get("message"));
        // Overrides replace only the given keys. The saved encrypted key still works for the
        // overridden model.
        CFChatModel other = (CFChatModel) ai.createChatModelFromConfig("helper", struct("MODELNAME", "gpt-4o"));
        assertEquals("gpt-4o", other.getModelName());
        assertEquals("Echo: hi | system: none | earlier user turns: 0", other.chat("hi").get("message"));
        assertNotEquals("test-key", ((Struct) ai.loadLLMModels().get("helper")).get("APIKEY"));
    }

    @Test
    void savedConfigSecretsReachTheProviderDecrypted() throws Exception {
        // a provider (and a proxy) that asks for credentials and records what it gets
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port. The server always answers with an
        // authentication challenge, so every chat fails, but the headers it received are recorded.
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", exchange -> {
            String proxyAuth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            // An absolute request URI means the request arrived through the proxy. Only then, and
            // only while no proxy credentials were sent, a 407 is returned.
            boolean askProxyAuth = exchange.getRequestURI().isAbsolute() && proxyAuth == null;
            seen.add(exchange.getRequestHeaders().getFirst("Authorization") + " / " + proxyAuth);
            exchange.getResponseHeaders().add(askProxyAuth ? "Proxy-Authenticate" : "WWW-Authenticate", "Basic realm=\"x\"");
            exchange.sendResponseHeaders(askProxyAuth ? 407 : 401, -1);
            exchange.close();
        });
        capture.start();
        int port = capture.getAddress().getPort();
        try {
            ai.saveLLMModels(struct("direct", with(Cfml.chatModel(), "APIKEY", ai.encryptSecret("test-key"), "MAXRETRIES", 1,
                    "BASEURL", "http://127.0.0.1:" + port + "/v1"), "proxied", with(Cfml.chatModel(), "APIKEY", ai.encryptSecret("k"),
                    "MAXRETRIES", 1, "HTTPCLIENT", struct("PROXY", struct("HOST", "127.0.0.1", "PORT", port, "USER", "u",
                            "PASS", ai.encryptSecret("p"))))));
            // MAXRETRIES 1 keeps the number of requests small and predictable before the call
            // fails.
            assertThrows(RuntimeException.class, () -> ((CFChatModel) ai.createChatModelFromConfig("direct")).chat("hi"));
            // The saved key must reach the provider decrypted, as a bearer token, with no proxy
            // credentials.
            assertEquals("Bearer test-key / null", seen.get(0));
            seen.clear();
            assertThrows(RuntimeException.class, () -> ((CFChatModel) ai.createChatModelFromConfig("proxied")).chat("hi"));
            // Index 1 because the first proxied request carries no credentials. The one after the
            // 407 must carry Basic "u:p" built from the decrypted PASS.
            assertTrue(seen.get(1).endsWith(" / Basic " + Base64.getEncoder().encodeToString("u:p".getBytes())), seen.toString());
        } finally {
            capture.stop(0);
        }
    }

    @Test
    void savedConfigThatIsMissingOrIncompleteIsRefused() throws Exception {
        ai.saveLLMModels(struct("plain", struct("MODELNAME", "x")));
        // The message lists the saved configuration names, here only "plain".
        assertEquals("LLM configuration 'nope' not found. Available configurations: plain",
                assertThrows(RuntimeException.class, () -> ai.createChatModelFromConfig("nope")).getMessage());
        assertEquals("Configuration 'plain' is missing required 'provider' property",
                assertThrows(RuntimeException.class, () -> ai.createChatModelFromConfig("plain")).getMessage());
        // Saving an empty struct replaces every saved configuration, so the error changes from
        // missing provider to no configurations at all.
        ai.saveLLMModels(new Struct());
        assertTrue(assertThrows(RuntimeException.class, () -> ai.createChatModelFromConfig("plain")).getMessage()
                .startsWith("No LLM configurations found."));
    }

    @Test
    void validateLLMConfigReturnsTheRefusals() throws Exception {
        // A valid configuration yields an empty array. Each bad field below yields exactly one
        // error.
        assertEquals(0, ai.validateLLMConfig(Cfml.chatModel()).size());
        assertEquals(List.of("Configuration cannot be empty"), ai.validateLLMConfig(new Struct()));
        Array errors = ai.validateLLMConfig(with(Cfml.chatModel(), "TOPP", 1.5));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).toString().contains("TOPP"), errors.toString());
        assertEquals(1, ai.validateLLMConfig(with(Cfml.chatModel(), "NUMPREDICT", 0)).size());
        assertEquals(1, ai.validateLLMConfig(with(Cfml.chatModel(), "THINKINGTYPE", "sometimes")).size());
        assertEquals(1, ai.validateLLMConfig(with(Cfml.chatModel(), "STOP", array("a", 1))).size());
        assertEquals(1, ai.validateLLMConfig(with(Cfml.chatModel(), "HTTPCLIENT", struct("NOSUCH", 1))).size());
    }

    @Test
    void savedModelsAreReadBackAfterARestart() throws Exception {
        // The configuration is written to neo-ai.xml under "chatmodels" and must survive a restart
        // with number and list values intact.
        ai.saveLLMModels(struct("kept", with(Cfml.chatModel(), "APIKEY", ai.encryptSecret("test-key"), "MAXTOKENS", 64, "STOP", array("x", "y"))));
        String xml = Files.readString(CFService.getFile("neo-ai.xml").toPath());
        assertTrue(xml.contains("chatmodels"), xml);

        Host.stop();
        AIService restarted = Host.start();
        assertNotEquals(ai, restarted);
        Struct kept = (Struct) restarted.loadLLMModels().get("kept");
        assertEquals("gpt-4o-mini", kept.get("MODELNAME"));
        assertEquals(64, kept.get("MAXTOKENS"));
        assertEquals(List.of("x", "y"), kept.get("STOP"));
        // A null argument is refused rather than treated as an empty set.
        assertThrows(IllegalArgumentException.class, () -> restarted.saveLLMModels(null));
    }

    @Test
    void secretsRoundTripThroughTheServerKey() throws Exception {
        String encrypted = ai.encryptSecret("s3cret");
        assertFalse(encrypted.contains("s3cret"));
        // Encrypting the same input twice gives different results, so ciphertexts cannot be
        // compared for equality.
        assertNotEquals(encrypted, ai.encryptSecret("s3cret"));
        assertEquals("s3cret", ai.decryptSecret(encrypted));
        // An empty string stays empty and null decrypts to null; neither is encrypted.
        assertEquals("", ai.encryptSecret(""));
        assertEquals(null, ai.decryptSecret(null));
        // Input that encryptSecret did not produce fails with a generic message that does not echo
        // the input.
        RuntimeException bad = assertThrows(RuntimeException.class, () -> ai.decryptSecret("bm81UQAxU8T2sXZuPSPphSQnrLp="));
        assertEquals("Failed to decrypt secret", bad.getMessage());
    }
}
