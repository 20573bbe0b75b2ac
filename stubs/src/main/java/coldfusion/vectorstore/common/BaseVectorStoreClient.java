/* Stand-in for the ColdFusion server: vector store data operations over the LangChain4j EmbeddingStore a provider's client creates. */
package coldfusion.vectorstore.common;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.log.Logger;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.EmbeddingCallStat;
import coldfusion.monitor.ai.VectorQueryStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.vectorstore.common.exception.DimensionMismatchException;
import coldfusion.vectorstore.common.filter.VectorStoreFilterParser;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.model.output.TokenUsage;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.filter.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Item: {@code {id?, text, embedding?, metadata?}} (the embedding is computed from the text with the
 * configuration's embedding model when absent). Query: {@code {embedding | text, topK?=5, minScore?=0, filter?}}.
 * Result: Array of {@code {id, score, text, metadata}}, best first.
 */
public abstract class BaseVectorStoreClient implements VectorStoreClient {

    private static final int DEFAULT_TOP_K = 5;

    protected final Logger logger;
    protected final VectorStoreConfiguration configuration;
    private volatile EmbeddingStore<TextSegment> store;
    private final AtomicInteger dimension = new AtomicInteger();

    protected BaseVectorStoreClient(Logger logger, VectorStoreConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Vector store configuration cannot be null");
        }
        this.logger = logger;
        this.configuration = configuration;
        this.store = createClient(configuration);
    }

    /** Creates the store this client works on (again after {@link #deleteCollection()}). */
    protected abstract EmbeddingStore<TextSegment> createClient(VectorStoreConfiguration configuration);

    @Override
    public VectorStoreConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public Object add(Map<String, Object> item) {
        return addItems(Collections.singletonList(item), "add").get(0);
    }

    @Override
    public Array addAll(List<Map<String, Object>> items) {
        return addItems(items, "addAll");
    }

    private Array addItems(List<Map<String, Object>> items, String operation) {
        Array ids = new Array();
        if (items == null || items.isEmpty()) {
            return ids;
        }
        VectorQueryStat stat = startQueryStat(operation);
        List<String> idList = new ArrayList<>(items.size());
        List<Embedding> embeddings = new ArrayList<>(items.size());
        List<TextSegment> segments = new ArrayList<>(items.size());
        List<String> textsToEmbed = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            if (item == null) {
                throw new IllegalArgumentException("Vector store item at position " + (i + 1) + " is null");
            }
            Object text = item.get("text");
            if (text == null || text.toString().trim().isEmpty()) {
                throw new IllegalArgumentException("Vector store item at position " + (i + 1) + " needs a non-empty 'text'");
            }
            Object id = item.get("id");
            idList.add(id == null || id.toString().isEmpty() ? UUID.randomUUID().toString() : id.toString());
            segments.add(TextSegment.from(text.toString(), toMetadata(item.get("metadata"))));
            Object vector = item.get("embedding");
            embeddings.add(vector == null ? null : toEmbedding(vector));
            if (vector == null) {
                textsToEmbed.add(text.toString());
                positions.add(i);
            }
        }
        if (!textsToEmbed.isEmpty()) {
            List<Embedding> computed = embed(textsToEmbed, "index");
            for (int i = 0; i < positions.size(); i++) {
                embeddings.set(positions.get(i), computed.get(i));
            }
        }
        store.addAll(idList, embeddings, segments);
        dimension.compareAndSet(0, embeddings.get(0).dimension());
        endStat(stat);
        ids.addAll(idList);
        return ids;
    }

    @Override
    public Array search(Map<String, Object> query) {
        if (query == null) {
            throw new IllegalArgumentException("Search query cannot be null");
        }
        VectorQueryStat stat = startQueryStat("search");
        Embedding embedding;
        Object vector = query.get("embedding");
        if (vector != null) {
            embedding = toEmbedding(vector);
        } else {
            Object text = query.get("text");
            if (text == null || text.toString().trim().isEmpty()) {
                throw new IllegalArgumentException("Search query needs an 'embedding' or a 'text'");
            }
            embedding = embed(Collections.singletonList(text.toString()), "query").get(0);
        }
        checkDimension(embedding);
        int topK = query.get("topK") == null ? DEFAULT_TOP_K : (int) Cast._double(query.get("topK"));
        double minScore = query.get("minScore") == null ? 0.0 : Cast._double(query.get("minScore"));
        Filter filter = toFilter(query.get("filter"));

        EmbeddingSearchRequest request = EmbeddingSearchRequest.builder()
                .queryEmbedding(embedding).maxResults(topK).minScore(minScore).filter(filter).build();
        Array results = new Array();
        for (EmbeddingMatch<TextSegment> match : store.search(request).matches()) {
            Struct result = new Struct();
            result.put("id", match.embeddingId());
            result.put("score", match.score());
            TextSegment segment = match.embedded();
            result.put("text", segment == null ? null : segment.text());
            Struct metadata = new Struct();
            if (segment != null) {
                metadata.putAll(segment.metadata().toMap());
            }
            result.put("metadata", metadata);
            results.add(result);
        }
        endStat(stat);
        return results;
    }

    @Override
    public void delete(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Id of the item to delete cannot be empty");
        }
        store.remove(id);
    }

    @Override
    public void deleteAll(Object idsOrFilter) {
        if (idsOrFilter instanceof Map) {
            Filter filter = toFilter(idsOrFilter);
            if (filter == null) {
                throw new IllegalArgumentException("deleteAll needs a non-empty filter");
            }
            store.removeAll(filter);
        } else if (idsOrFilter instanceof Collection) {
            List<String> ids = new ArrayList<>();
            for (Object id : (Collection<?>) idsOrFilter) {
                if (id != null) {
                    ids.add(id.toString());
                }
            }
            if (!ids.isEmpty()) {
                store.removeAll(ids);
            }
        } else {
            throw new IllegalArgumentException("deleteAll needs an array of ids or a filter struct");
        }
    }

    @Override
    public void deleteCollection() {
        store = createClient(configuration);
        dimension.set(0);
    }

    private List<Embedding> embed(List<String> texts, String purpose) {
        EmbeddingModel model = configuration.getEmbeddingModel();
        if (model == null) {
            throw new IllegalArgumentException("The vector store has no embeddingModel: give an 'embedding' instead of text");
        }
        RequestMonitorData rmd = monitored();
        EmbeddingCallStat stat = rmd == null ? null : new EmbeddingCallStat(purpose);
        if (stat != null) {
            stat.setAiserviceRequestId(activeRequestId(rmd));
            stat.setStarted();
        }
        Response<List<Embedding>> response = model.embedAll(texts);
        if (stat != null) {
            stat.setCompleted();
            TokenUsage usage = response.tokenUsage();
            stat.setTokenCount(usage == null || usage.inputTokenCount() == null ? 0 : usage.inputTokenCount());
            rmd.getEmbeddingCallStatList().add(stat);
        }
        return response.content();
    }

    private void checkDimension(Embedding embedding) {
        int expected = dimension.get();
        if (expected != 0 && expected != embedding.dimension()) {
            throw new DimensionMismatchException(expected, embedding.dimension());
        }
    }

    private Filter toFilter(Object filter) {
        if (filter == null) {
            return null;
        }
        if (!(filter instanceof Map)) {
            throw new IllegalArgumentException("filter must be a struct");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) filter;
        return new VectorStoreFilterParser(logger).parseFilter(map);
    }

    private static Embedding toEmbedding(Object vector) {
        if (vector instanceof List) {
            List<?> values = (List<?>) vector;
            float[] result = new float[values.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (float) Cast._double(values.get(i));
            }
            if (result.length == 0) {
                throw new IllegalArgumentException("embedding cannot be empty");
            }
            return Embedding.from(result);
        }
        throw new IllegalArgumentException("embedding must be an array of numbers");
    }

    /** Metadata values become String, Integer, Long, Float or Double, as LangChain4j stores them. */
    private static Metadata toMetadata(Object metadata) {
        if (metadata == null) {
            return new Metadata();
        }
        if (!(metadata instanceof Map)) {
            throw new IllegalArgumentException("metadata must be a struct");
        }
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) metadata).entrySet()) {
            if (entry.getValue() != null) {
                values.put(String.valueOf(entry.getKey()), VectorStoreFilterParser.toMetadataValue(entry.getValue()));
            }
        }
        return new Metadata(values);
    }

    private static RequestMonitorData monitored() {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        return rmd != null && rmd.doMonitor()
                && Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiMetrics() ? rmd : null;
    }

    private static String activeRequestId(RequestMonitorData rmd) {
        AIServiceStat active = rmd.getActiveAIServiceStat();
        return active == null ? null : active.getAiserviceRequestId();
    }

    private static VectorQueryStat startQueryStat(String operation) {
        RequestMonitorData rmd = monitored();
        if (rmd == null) {
            return null;
        }
        VectorQueryStat stat = new VectorQueryStat(operation);
        stat.setAiserviceRequestId(activeRequestId(rmd));
        stat.setStarted();
        rmd.getVectorQueryStatList().add(stat);
        return stat;
    }

    private static void endStat(VectorQueryStat stat) {
        if (stat != null) {
            stat.setCompleted();
        }
    }
}
