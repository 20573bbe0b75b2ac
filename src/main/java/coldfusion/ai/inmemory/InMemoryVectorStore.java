/*
 * Wraps LangChain4j's in-memory embedding store so that embeddings added through the two
 * overridden add methods must all share one dimension, and an id already present is replaced
 * rather than duplicated. The first accepted embedding fixes the dimension, and each later one is
 * checked against it.
 */
package coldfusion.ai.inmemory;

import coldfusion.vectorstore.common.exception.DimensionMismatchException;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class InMemoryVectorStore<Embedded> extends InMemoryEmbeddingStore<Embedded> {

    /**
     * Zero means no dimension has been fixed yet; an AtomicInteger lets concurrent adds agree on
     * one value.
     */
    private final AtomicInteger dimension;

    public InMemoryVectorStore() {
        this.dimension = new AtomicInteger(0);
    }

    private void validateAndSetDimension(Embedding embedding) {
        int embeddingDimension = embedding.dimension();
        // Only one caller can swap zero for its size. For example, a first 384-wide embedding sets
        // 384, and a later 768-wide one falls through and throws below.
        if (dimension.compareAndSet(0, embeddingDimension)) {
            return;
        }
        if (dimension.get() != embeddingDimension) {
            throw new DimensionMismatchException();
        }
    }

    @Override
    public void add(String id, Embedding embedding, Embedded embedded) {
        validateAndSetDimension(embedding);
        // Overwrite existing id
        removeAll(Collections.singleton(id));
        super.add(id, embedding, embedded);
    }

    @Override
    public void addAll(List<String> ids, List<Embedding> embeddings, List<Embedded> embedded) {
        // Every embedding is checked before anything is removed or stored. On an empty store, the
        // first list entry sets the dimension before the rest are compared.
        embeddings.forEach(this::validateAndSetDimension);
        // Overwrite existing ids
        removeAll(ids);
        super.addAll(ids, embeddings, embedded);
    }
}
