package coldfusion.ai.rag.retrieval;

import coldfusion.ai.data.adapter.LangChain4jAdapter;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.rag.content.CFContent;
import coldfusion.ai.rag.content.CFDefaultContent;
import coldfusion.runtime.Struct;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.ContentMetadata;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.query.Query;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Adapter that wraps LangChain4j's ContentRetriever to implement CFContentRetriever interface.
 * This allows LangChain4j content retrievers to be used where a CFContentRetriever is expected.
 *
 * <p><strong>Type Conversion:</strong> Delegates to LangChain4jAdapter for TextSegment conversion.</p>
 *
 * @see CFContentRetriever
 * @see LangChain4jAdapter
 */
public class LangChain4jContentRetrieverAdapter implements CFContentRetriever {

    private final ContentRetriever delegate;

    /**
     * Creates adapter wrapping a LangChain4j ContentRetriever.
     *
     * @param delegate LangChain4j ContentRetriever to wrap (must not be null)
     * @throws IllegalArgumentException if delegate is null
     */
    public LangChain4jContentRetrieverAdapter(ContentRetriever delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("ContentRetriever delegate must not be null");
        }
        this.delegate = delegate;
    }

    @Override
    public List<CFContent> retrieve(String query) {
        if (query == null || query.trim().isEmpty()) {
            throw new IllegalArgumentException("Query must not be null or empty");
        }

        // Convert String → LangChain4j Query
        Query langchainQuery = Query.from(query);

        // Call LangChain4j retriever
        List<Content> langchainContents = delegate.retrieve(langchainQuery);

        // Handle null/empty defensively
        if (langchainContents == null || langchainContents.isEmpty()) {
            return Collections.emptyList();
        }

        // Convert each LangChain4j Content → ColdFusion CFContent
        return langchainContents.stream()
            .map(this::convertToCFContent)
            .collect(Collectors.toList());
    }

    @Override
    public List<CFContent> retrieve(String query, Struct options) {

        return retrieve(query);
    }

    /**
     * Returns the delegate LangChain4j retriever.
     *
     * @return the wrapped LangChain4j ContentRetriever instance
     */
    public ContentRetriever getDelegate() {
        return delegate;
    }

    /**
     * Converts a LangChain4j Content to ColdFusion CFContent.
     * Delegates to LangChain4jAdapter for the TextSegment conversion.
     *
     * @param langchainContent LangChain4j Content object from dev.langchain4j.rag.content package
     * @return ColdFusion CFContent wrapper containing CFTextSegment and retrieval metadata
     * @throws IllegalArgumentException if langchainContent is null
     */
    private CFContent convertToCFContent(Content langchainContent) {
        if (langchainContent == null) {
            throw new IllegalArgumentException("Cannot convert null LangChain4j Content");
        }

        // Use existing LangChain4jAdapter for TextSegment conversion
        CFTextSegment cfSegment = LangChain4jAdapter.fromLangChain(langchainContent.textSegment());

        // Extract retrieval metadata from LangChain4j Content → Map<String, Object>
        Map<String, Object> retrievalMetadata = extractRetrievalMetadata(langchainContent);

        return new CFDefaultContent(cfSegment, retrievalMetadata);
    }

    /**
     * Extracts retrieval metadata from LangChain4j Content metadata Map&lt;ContentMetadata, Object&gt;
     * to standard Map&lt;String, Object&gt; for ColdFusion consumption.
     *
     * @param langchainContent LangChain4j Content with metadata
     * @return Java Map keyed by the metadata key names
     */
    private Map<String, Object> extractRetrievalMetadata(Content langchainContent) {
        Map<String, Object> cfMetadata = new HashMap<>();

        // LangChain4j Content metadata is Map<ContentMetadata, Object>
        Map<ContentMetadata, Object> langchainMetadata = langchainContent.metadata();

        if (langchainMetadata != null && !langchainMetadata.isEmpty()) {
            // Convert ContentMetadata enum keys to strings
            langchainMetadata.forEach((key, value) -> cfMetadata.put(key.toString(), value));
        }

        return cfMetadata;
    }

    @Override
    public String getType() {
        return "vector";
    }
}
