/*
 * Holds the settings for one AI service: chat and streaming models, a retrieval source, tools,
 * input and output guardrails, chat memory, retrieval limits and filters, and struct-valued
 * ingestion, query-compression and retrieval-augmentor options. Jackson fills it from mostly
 * upper-case keys and skips keys it does not know. Lombok generates the no-arg constructor,
 * toString and any getter not written by hand. Most setters just assign. The vector store client
 * and embedding store setters check each other, so at most one of the two retrieval sources can be
 * non-null.
 */
package coldfusion.ai.llm.config;

import coldfusion.runtime.Struct;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.TokenCountEstimator;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@NoArgsConstructor
@ToString
public class AiServiceModelConfig {

    @JsonProperty("CHATMODEL")
    private ChatModel chatModel;

    private StreamingChatModel streamingChatModel;

    /**
     * Typed as Object, so any client instance is accepted here. It is exclusive with
     * embeddingStore, which setVectorStoreClient and setEmbeddingStore enforce.
     */
    @JsonProperty("vectorStore")
    private Object vectorStoreClient;

    @JsonProperty("EMBEDDINGMODEL")
    private EmbeddingModel embeddingModel;

    @JsonProperty("EMBEDDINGSTORE")
    private EmbeddingStore<TextSegment> embeddingStore;

    @JsonProperty("TOOLS")
    private List<FunctionToolConfig> tools;

    @JsonProperty("INPUTGUARDRAILS")
    private List<InputGuardrailConfig> inputGuardrails;

    @JsonProperty("OUTPUTGUARDRAILS")
    private List<OutputGuardrailConfig> outputGuardrails;

    @JsonProperty("CHATMEMORY")
    private ChatMemoryConfig chatMemory;

    /**
     * Has no renamed JSON key, and nothing in this class derives it from the models. It stays null
     * until setTokenCountEstimator is called.
     */
    private TokenCountEstimator tokenCountEstimator;

    /**
     * Boxed rather than primitive, so a missing MAXRESULTS stays null instead of becoming 0. The
     * same holds for MINSCORE.
     */
    @JsonProperty("MAXRESULTS")
    private Integer maxResults;

    @JsonProperty("MINSCORE")
    private Double minScore;

    @JsonProperty("METADATAFILTER")
    private Map<String, Object> metadataFilter;

    @JsonProperty("queryCompression")
    private Struct queryCompression;

    /** Ingestion pipeline configuration. */
    @JsonProperty("ingestion")
    private Struct ingestion;

    /** Retrieval augmentor configuration. */
    @JsonProperty("retrievalAugmentor")
    private Struct retrievalAugmentor;

    /** Component name of the CFC streaming handler (e.g. {@code "myApp.MyStreamingHandler"}). */
    @JsonProperty("STREAMINGHANDLER")
    private String streamingHandlerCfc;

    public void setChatModel(ChatModel chatModel) {
        this.chatModel = chatModel;
    }

    public StreamingChatModel getStreamingChatModel() {
        return streamingChatModel;
    }

    public void setStreamingChatModel(StreamingChatModel streamingChatModel) {
        this.streamingChatModel = streamingChatModel;
    }

    public void setVectorStoreClient(Object vectorStoreClient) {
        // Checks the current embeddingStore before assigning. Calling setEmbeddingStore(store) and
        // then setVectorStoreClient(client) throws, and the client stays unset. Passing null
        // always succeeds, so calling setEmbeddingStore(null) first clears the way for a client.
        if (vectorStoreClient != null && this.embeddingStore != null) {
            throw new IllegalArgumentException(
                "Cannot set both vectorStoreClient (CF-native) and embeddingStore (legacy). " +
                "Please use vectorStoreClient only for CF-native RAG configuration."
            );
        }
        this.vectorStoreClient = vectorStoreClient;
    }

    public void setEmbeddingModel(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public void setEmbeddingStore(EmbeddingStore<TextSegment> embeddingStore) {
        // Mirrors the check in setVectorStoreClient. Whichever source is set second with a
        // non-null value fails, while a null argument is always accepted.
        if (embeddingStore != null && this.vectorStoreClient != null) {
            throw new IllegalArgumentException(
                "Cannot set both embeddingStore (legacy) and vectorStoreClient (CF-native). " +
                "Please use vectorStoreClient only for CF-native RAG configuration."
            );
        }
        this.embeddingStore = embeddingStore;
    }

    /**
     * Stores the list as given, with no null or emptiness check. Any validation of the tool
     * entries happens wherever the list is read.
     */
    public void setTools (List<FunctionToolConfig> tools) {
        this.tools = tools;
    }

    public void setChatMemory(ChatMemoryConfig chatMemory) {
        this.chatMemory = chatMemory;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public void setMinScore(Double minScore) {
        this.minScore = minScore;
    }

    public void setMetadataFilter(Map<String, Object> metadataFilter) {
        this.metadataFilter = metadataFilter;
    }

    /**
     * Holds the raw struct as given. Its keys are interpreted wherever the struct is read, not in
     * this class.
     */
    public void setQueryCompression(Struct queryCompression) {
        this.queryCompression = queryCompression;
    }
    public void setInputGuardrails(List<InputGuardrailConfig> inputGuardrails) {
        this.inputGuardrails = inputGuardrails;
    }

    public List<InputGuardrailConfig> getInputGuardrails() {
        return inputGuardrails;
    }

    public void setOutputGuardrails(List<OutputGuardrailConfig> outputGuardrails) {
        this.outputGuardrails = outputGuardrails;
    }

    public List<OutputGuardrailConfig> getOutputGuardrails() {
        return outputGuardrails;
    }

    public TokenCountEstimator getTokenCountEstimator() {
        return tokenCountEstimator;
    }

    public void setTokenCountEstimator(TokenCountEstimator tokenCountEstimator) {
        this.tokenCountEstimator = tokenCountEstimator;
    }

    public Struct getIngestion() {
        return ingestion;
    }

    public void setIngestion(Struct ingestion) {
        this.ingestion = ingestion;
    }

    public Struct getRetrievalAugmentor() {
        return retrievalAugmentor;
    }

    public void setRetrievalAugmentor(Struct retrievalAugmentor) {
        this.retrievalAugmentor = retrievalAugmentor;
    }

    public String getStreamingHandlerCfc() {
        return streamingHandlerCfc;
    }

    /**
     * Stores only the component name as a string, so this setter does not check that the component
     * resolves.
     */
    public void setStreamingHandlerCfc(String streamingHandlerCfc) {
        this.streamingHandlerCfc = streamingHandlerCfc;
    }

}
