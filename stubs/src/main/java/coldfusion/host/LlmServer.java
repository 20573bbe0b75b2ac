/* Stand-in for the LLM providers (OpenAI-compatible HTTP server), used by the ColdFusion host stand-in. */
package coldfusion.host;

import coldfusion.embedding.common.EmbeddingModelFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OpenAI-compatible server on 127.0.0.1 standing in for the LLM providers (OpenAI, and Mistral, which speaks the same
 * protocol). Endpoints: {@code POST /v1/chat/completions} (plain, or SSE when {@code stream} is true) and
 * {@code POST /v1/embeddings} (all-MiniLM-L6-v2, 384 dimensions); anything else is a 404 with an OpenAI error object.
 * <p>
 * Answer rule for chat, with LAST = text of the last user message (content parts joined by newlines, "" if none),
 * N = number of user messages before it, SYSTEM = the system messages' texts joined by " / ":
 * <ol>
 * <li>Tool call: the request offers {@code tools}, {@code tool_choice} is not "none", no tool result follows the last
 * user message, and LAST contains the name of an offered tool (the one occurring first, the longest on a tie): the
 * answer is one call of that tool (finish_reason "tool_calls"), arguments the first JSON object found in LAST (read
 * leniently), or {} if none.</li>
 * <li>Otherwise the text is {@code "Echo: LAST | system: SYSTEM | earlier user turns: N"} ("none" when there is no
 * system message), prefixed with {@code "Tool NAME returned: RESULT | "} for each tool result (role "tool") after the
 * last user message. Chat memory, system messages and RAG content injected into the user message all show in it.</li>
 * <li>With response_format json_schema the content is instead a JSON object of the schema: each property a value of its
 * type (string: LAST; enum: its first value; date/date-time/time formats: now; integer/number: the first number in
 * LAST, else LAST's word count; boolean: true; array: one item; object/$ref/anyOf: recursed). With json_object it is
 * {@code {"echo": LAST, "system": SYSTEM, "earlierUserTurns": N}}.</li>
 * </ol>
 * Usage: prompt_tokens = words in all message contents, completion_tokens = words in the answer (tool name and
 * arguments for a call). Streams send the role, then the answer word by word, then finish_reason; the usage comes in a
 * final chunk with no choices when stream_options.include_usage is true, otherwise with the finish_reason chunk.
 */
public class LlmServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private final AtomicLong ids = new AtomicLong();
    private final HttpServer server;

    private LlmServer(HttpServer server) {
        this.server = server;
    }

    public static LlmServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "llm-stand-in");
            t.setDaemon(true);
            return t;
        });
        LlmServer llm = new LlmServer(server);
        server.createContext("/", llm::handle);
        server.setExecutor(executor);
        server.start();
        return llm;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    /**
     * No Authorization header or API key is checked, unlike the OpenAI API, which answers a
     * request without a valid key with 401.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && path.equals("/v1/chat/completions")) {
                chat(ex, JsonParser.parseString(body(ex)).getAsJsonObject());
            } else if (post && path.equals("/v1/embeddings")) {
                send(ex, 200, embeddings(JsonParser.parseString(body(ex)).getAsJsonObject()));
            } else {
                send(ex, 404, error("Unknown request URL: " + ex.getRequestMethod() + " " + path, "unknown_url"));
            }
        } catch (RuntimeException e) {
            send(ex, 400, error(String.valueOf(e.getMessage()), "invalid_request"));
        } finally {
            ex.close();
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static JsonObject error(String message, String code) {
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        err.addProperty("type", "invalid_request_error");
        err.add("param", JsonNull.INSTANCE);
        err.addProperty("code", code);
        JsonObject res = new JsonObject();
        res.add("error", err);
        return res;
    }

    /**
     * Settings such as temperature, n, max_tokens and max_completion_tokens are never read. So
     * there is always exactly one choice and the answer is never cut short with finish_reason
     * "length", unlike OpenAI.
     */
    private void chat(HttpExchange ex, JsonObject req) throws IOException {
        JsonArray messages = req.has("messages") ? req.getAsJsonArray("messages") : new JsonArray();
        List<String> system = new ArrayList<>();
        List<String> toolResults = new ArrayList<>();
        String last = "";
        int users = 0;
        int promptTokens = 0;
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            String role = str(m, "role");
            String text = text(m.get("content"));
            promptTokens += words(text);
            if ("system".equals(role) || "developer".equals(role)) {
                system.add(text);
            } else if ("user".equals(role)) {
                users++;
                last = text;
                toolResults.clear();
            } else if ("tool".equals(role)) {
                toolResults.add("Tool " + toolName(messages, str(m, "tool_call_id"), str(m, "name")) + " returned: " + text + " | ");
            }
        }
        String sys = system.isEmpty() ? "none" : String.join(" / ", system);
        int earlier = Math.max(0, users - 1);
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        String tool = toolResults.isEmpty() && !"none".equals(str(req, "tool_choice")) ? pickTool(req, last) : null;
        String content = null;
        String arguments = null;
        if (tool != null) {
            arguments = GSON.toJson(firstJsonObject(last));
            JsonObject call = new JsonObject();
            call.addProperty("id", "call_" + ids.incrementAndGet());
            call.addProperty("type", "function");
            JsonObject fn = new JsonObject();
            fn.addProperty("name", tool);
            fn.addProperty("arguments", arguments);
            call.add("function", fn);
            JsonArray calls = new JsonArray();
            calls.add(call);
            message.addProperty("content", "");
            message.add("tool_calls", calls);
        } else {
            JsonObject format = req.has("response_format") && req.get("response_format").isJsonObject() ? req.getAsJsonObject("response_format") : new JsonObject();
            String type = str(format, "type");
            if ("json_schema".equals(type) && format.has("json_schema")) {
                JsonObject schema = format.getAsJsonObject("json_schema").getAsJsonObject("schema");
                content = GSON.toJson(valueOf(schema, schema, last, 0));
            } else if ("json_object".equals(type)) {
                JsonObject o = new JsonObject();
                o.addProperty("echo", last);
                o.addProperty("system", sys);
                o.addProperty("earlierUserTurns", earlier);
                content = GSON.toJson(o);
            } else {
                content = String.join("", toolResults) + "Echo: " + last + " | system: " + sys + " | earlier user turns: " + earlier;
            }
            message.addProperty("content", content);
        }
        String finish = tool != null ? "tool_calls" : "stop";
        JsonObject usage = new JsonObject();
        int completionTokens = tool != null ? 1 + words(arguments) : words(content);
        usage.addProperty("prompt_tokens", promptTokens);
        usage.addProperty("completion_tokens", completionTokens);
        usage.addProperty("total_tokens", promptTokens + completionTokens);
        String id = "chatcmpl-" + ids.incrementAndGet();
        String model = req.has("model") ? str(req, "model") : "stand-in";
        if (!req.has("stream") || !req.get("stream").getAsBoolean()) {
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", finish);
            JsonObject res = completion(id, "chat.completion", model, choice);
            res.add("usage", usage);
            send(ex, 200, res);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        JsonObject role = new JsonObject();
        role.addProperty("role", "assistant");
        role.addProperty("content", "");
        event(out, chunk(id, model, role, null));
        if (tool != null) {
            JsonObject call = message.getAsJsonArray("tool_calls").get(0).getAsJsonObject().deepCopy();
            call.addProperty("index", 0);
            JsonObject delta = new JsonObject();
            JsonArray calls = new JsonArray();
            calls.add(call);
            delta.add("tool_calls", calls);
            event(out, chunk(id, model, delta, null));
        } else {
            for (String piece : content.split("(?<=\\s)")) {
                JsonObject delta = new JsonObject();
                delta.addProperty("content", piece);
                event(out, chunk(id, model, delta, null));
            }
        }
        JsonObject end = chunk(id, model, new JsonObject(), finish);
        JsonObject options = req.has("stream_options") && req.get("stream_options").isJsonObject() ? req.getAsJsonObject("stream_options") : null;
        if (options != null && options.has("include_usage") && options.get("include_usage").getAsBoolean()) {
            event(out, end);
            JsonObject usageChunk = completion(id, "chat.completion.chunk", model, null);
            usageChunk.add("usage", usage);
            event(out, usageChunk);
        } else {
            end.add("usage", usage);
            event(out, end);
        }
        event(out, "[DONE]");
    }

    private static JsonObject completion(String id, String object, String model, JsonObject choice) {
        JsonObject res = new JsonObject();
        res.addProperty("id", id);
        res.addProperty("object", object);
        res.addProperty("created", System.currentTimeMillis() / 1000);
        res.addProperty("model", model);
        JsonArray choices = new JsonArray();
        if (choice != null) {
            choices.add(choice);
        }
        res.add("choices", choices);
        return res;
    }

    private static JsonObject chunk(String id, String model, JsonObject delta, String finish) {
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("delta", delta);
        choice.add("finish_reason", finish == null ? JsonNull.INSTANCE : new JsonPrimitive(finish));
        return completion(id, "chat.completion.chunk", model, choice);
    }

    private static void event(OutputStream out, Object data) throws IOException {
        String s = data instanceof JsonObject ? GSON.toJson((JsonObject) data) : data.toString();
        out.write(("data: " + s + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Offered tool whose name occurs first in the text (longest on a tie), or null. */
    private static String pickTool(JsonObject req, String text) {
        if (!req.has("tools") || !req.get("tools").isJsonArray()) {
            return null;
        }
        String best = null;
        int bestAt = Integer.MAX_VALUE;
        for (JsonElement t : req.getAsJsonArray("tools")) {
            JsonObject fn = t.getAsJsonObject().getAsJsonObject("function");
            String name = fn == null ? null : str(fn, "name");
            int at = name == null || name.isEmpty() ? -1 : text.indexOf(name);
            if (at >= 0 && (at < bestAt || at == bestAt && name.length() > best.length())) {
                best = name;
                bestAt = at;
            }
        }
        return best;
    }

    private static String toolName(JsonArray messages, String callId, String name) {
        for (JsonElement e : messages) {
            JsonElement calls = e.getAsJsonObject().get("tool_calls");
            if (calls != null && calls.isJsonArray()) {
                for (JsonElement c : calls.getAsJsonArray()) {
                    if (callId != null && callId.equals(str(c.getAsJsonObject(), "id"))) {
                        return str(c.getAsJsonObject().getAsJsonObject("function"), "name");
                    }
                }
            }
        }
        return name != null ? name : "tool";
    }

    private static JsonObject firstJsonObject(String text) {
        for (int i = text.indexOf('{'); i >= 0; i = text.indexOf('{', i + 1)) {
            try {
                JsonElement e = JsonParser.parseReader(new JsonReader(new StringReader(text.substring(i))));
                if (e.isJsonObject()) {
                    return e.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
                // not JSON from here, try the next brace
            }
        }
        return new JsonObject();
    }

    /** A value of the given JSON schema, strings and numbers derived from the text. */
    private static JsonElement valueOf(JsonObject schema, JsonObject root, String text, int depth) {
        if (schema == null || depth > 8) {
            return JsonNull.INSTANCE;
        }
        if (schema.has("$ref")) {
            String[] ref = str(schema, "$ref").replaceFirst("^#/", "").split("/");
            JsonElement target = root;
            for (String part : ref) {
                target = target != null && target.isJsonObject() ? target.getAsJsonObject().get(part) : null;
            }
            return valueOf(target != null && target.isJsonObject() ? target.getAsJsonObject() : null, root, text, depth + 1);
        }
        for (String alt : new String[] {"anyOf", "oneOf", "allOf"}) {
            if (schema.has(alt) && schema.getAsJsonArray(alt).size() > 0) {
                return valueOf(schema.getAsJsonArray(alt).get(0).getAsJsonObject(), root, text, depth + 1);
            }
        }
        if (schema.has("enum") && schema.getAsJsonArray("enum").size() > 0) {
            return schema.getAsJsonArray("enum").get(0);
        }
        JsonElement typeEl = schema.get("type");
        String type = typeEl == null ? (schema.has("properties") ? "object" : "string") : null;
        if (typeEl != null && typeEl.isJsonArray()) {
            for (JsonElement t : typeEl.getAsJsonArray()) {
                if (type == null || "null".equals(type)) {
                    type = t.getAsString();
                }
            }
        } else if (typeEl != null) {
            type = typeEl.getAsString();
        }
        Matcher number = NUMBER.matcher(text);
        boolean found = number.find();
        switch (String.valueOf(type)) {
            case "object":
                JsonObject o = new JsonObject();
                if (schema.has("properties")) {
                    for (var p : schema.getAsJsonObject("properties").entrySet()) {
                        o.add(p.getKey(), valueOf(p.getValue().getAsJsonObject(), root, text, depth + 1));
                    }
                }
                return o;
            case "array":
                JsonArray a = new JsonArray();
                a.add(valueOf(schema.has("items") ? schema.getAsJsonObject("items") : new JsonObject(), root, text, depth + 1));
                return a;
            case "integer":
                return new JsonPrimitive(found ? (long) Double.parseDouble(number.group()) : words(text));
            case "number":
                return new JsonPrimitive(found ? Double.parseDouble(number.group()) : words(text));
            case "boolean":
                return new JsonPrimitive(true);
            case "null":
                return JsonNull.INSTANCE;
            default:
                String format = str(schema, "format");
                return new JsonPrimitive("date".equals(format) ? LocalDate.now().toString()
                        : "date-time".equals(format) ? LocalDateTime.now().withNano(0).toString()
                        : "time".equals(format) ? LocalTime.now().withNano(0).toString() : text);
        }
    }

    private JsonObject embeddings(JsonObject req) {
        JsonElement input = req.get("input");
        List<TextSegment> segments = new ArrayList<>();
        if (input != null && input.isJsonArray()) {
            input.getAsJsonArray().forEach(e -> segments.add(TextSegment.from(e.getAsString())));
        } else if (input != null && !input.isJsonNull()) {
            segments.add(TextSegment.from(input.getAsString()));
        }
        // Every request is embedded with all-MiniLM-L6-v2 whatever its model field says, and the
        // dimensions parameter is ignored. OpenAI's vector size depends on the model and on that
        // parameter.
        List<Embedding> vectors = segments.isEmpty() ? List.of() : EmbeddingModelFactory.allMiniLm().embedAll(segments).content();
        JsonArray data = new JsonArray();
        int tokens = 0;
        for (int i = 0; i < vectors.size(); i++) {
            JsonObject d = new JsonObject();
            d.addProperty("object", "embedding");
            d.addProperty("index", i);
            // The vector is always a float array because encoding_format is ignored, while OpenAI
            // returns a base64 string when it is "base64".
            JsonArray vector = new JsonArray();
            for (float f : vectors.get(i).vector()) {
                vector.add(f);
            }
            d.add("embedding", vector);
            data.add(d);
            // Usage counts whitespace-separated words, not tokens as OpenAI does.
            tokens += words(segments.get(i).text());
        }
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", tokens);
        usage.addProperty("total_tokens", tokens);
        JsonObject res = new JsonObject();
        res.addProperty("object", "list");
        res.add("data", data);
        res.addProperty("model", req.has("model") ? str(req, "model") : "all-minilm-l6-v2");
        res.add("usage", usage);
        return res;
    }

    /** Text of a message content: a string, or the text parts of a content array joined by newlines. */
    private static String text(JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return "";
        }
        if (!content.isJsonArray()) {
            return content.getAsString();
        }
        List<String> parts = new ArrayList<>();
        for (JsonElement p : content.getAsJsonArray()) {
            if (p.isJsonObject() && p.getAsJsonObject().has("text")) {
                parts.add(p.getAsJsonObject().get("text").getAsString());
            } else if (p.isJsonPrimitive()) {
                parts.add(p.getAsString());
            }
        }
        return String.join("\n", parts);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static int words(String s) {
        return s == null || s.isBlank() ? 0 : s.trim().split("\\s+").length;
    }
}
