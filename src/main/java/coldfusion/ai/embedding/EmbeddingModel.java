/*
 * Adapts a LangChain4j embedding model for CFML callers. embed sends one text to the wrapped model
 * and turns the vector, its dimension and the token usage into a Struct. embedAll wraps each
 * string as a TextSegment and returns the model's batch response unchanged. Provider and model
 * name are used only by toString.
 */
package coldfusion.ai.embedding;

import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.model.output.TokenUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * CF-side embedding model: wraps a LangChain4j embedding model and returns
 * embeddings as Structs ({@code embeddings}, {@code dimension}, {@code tokenUsage}).
 */
public class EmbeddingModel {

    private final dev.langchain4j.model.embedding.EmbeddingModel model;
    private final String provider;
    private final String modelName;

    public EmbeddingModel(dev.langchain4j.model.embedding.EmbeddingModel model, String provider, String modelName) {
        // A null model is rejected here, so embed and embedAll can call it without further checks.
        if (model == null) {
            throw new IllegalArgumentException("Embedding model cannot be null");
        }
        this.model = model;
        this.provider = provider;
        this.modelName = modelName;
    }

    /**
     * Embeds one text.
     *
     * @return Struct with {@code embeddings} (Array of numbers), {@code dimension} and
     *         {@code tokenUsage} ({@code inputTokenCount}, {@code outputTokenCount}, {@code totalTokenCount})
     */
    public Struct embed(String text) {
        // Only null and empty text are rejected; whitespace-only text still reaches the model.
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("Text to embed cannot be null or empty");
        }
        Response<Embedding> response = model.embed(text);
        Struct result = new Struct();
        // Each float is widened to a double in a CF Array, so the vector {0.5f, -1f, 2f} becomes
        // [0.5, -1.0, 2.0].
        result.put("embeddings", toArray(response.content().vector()));
        result.put("dimension", response.content().dimension());
        result.put("tokenUsage", toStruct(response.tokenUsage()));
        return result;
    }

    /**
     * Embeds several texts in one call, in the order given.
     */
    public Response<List<Embedding>> embedAll(List<String> texts) {
        // Sized from the input list, so a null list throws NullPointerException here; results come
        // back in the same order as the texts.
        List<TextSegment> segments = new ArrayList<>(texts.size());
        for (String text : texts) {
            segments.add(TextSegment.from(text));
        }
        return model.embedAll(segments);
    }

    private static Array toArray(float[] vector) {
        Array array = new Array();
        for (float value : vector) {
            array.add((double) value);
        }
        return array;
    }

    private static Struct toStruct(TokenUsage tokenUsage) {
        Struct usage = new Struct();
        // Each count defaults to 0 when the response has no usage or lacks that count, so the
        // Struct always holds all three keys.
        usage.put("inputTokenCount", tokenUsage != null && tokenUsage.inputTokenCount() != null ? tokenUsage.inputTokenCount() : 0);
        usage.put("outputTokenCount", tokenUsage != null && tokenUsage.outputTokenCount() != null ? tokenUsage.outputTokenCount() : 0);
        usage.put("totalTokenCount", tokenUsage != null && tokenUsage.totalTokenCount() != null ? tokenUsage.totalTokenCount() : 0);
        return usage;
    }

    @Override
    public String toString() {
        return "EmbeddingModel{provider=" + provider + ", modelName=" + modelName + "}";
    }
}
