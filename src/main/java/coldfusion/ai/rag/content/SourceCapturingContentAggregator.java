package coldfusion.ai.rag.content;

import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.monitor.PhaseTracker;
import coldfusion.ai.rag.monitor.RAGMonitoringContext;

import dev.langchain4j.rag.content.Content;
import dev.langchain4j.rag.content.aggregator.ContentAggregator;
import dev.langchain4j.rag.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * SourceCapturingContentAggregator - Delegating wrapper that captures retrieved content
 *
 * Wrapper around a LangChain4j ContentAggregator that captures the retrieved
 * Content objects into a ThreadLocal storage before delegating to the real
 * aggregator. This allows source extraction in the response.
 */
public class SourceCapturingContentAggregator implements ContentAggregator {

    private static final String COMPONENT = "SourceCapturingContentAggregator";

    // ThreadLocal storage for captured contents
    // Thread-safe: Each thread gets isolated storage
    // Cleared by retrieveAndClear()
    private static final ThreadLocal<List<Content>> CAPTURED_CONTENTS = new ThreadLocal<>();

    private final ContentAggregator delegate;

    /**
     * Creates a new SourceCapturingContentAggregator that wraps the specified aggregator.
     *
     * @param delegate The content aggregator to wrap
     * @throws IllegalArgumentException if delegate is null
     */
    public SourceCapturingContentAggregator(ContentAggregator delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException(
                "Delegate ContentAggregator cannot be null");
        }
        this.delegate = delegate;
    }

    /**
     * Intercepts aggregation to capture Content objects before delegating.
     *
     * <p>Flow:</p>
     * <ol>
     *   <li>Extract all contents from queryToContents map (flatten to List)</li>
     *   <li>Store in ThreadLocal for later retrieval</li>
     *   <li>Delegate to the wrapped aggregator for actual aggregation</li>
     *   <li>Return result from delegate</li>
     * </ol>
     *
     * <p><b>Memory Management:</b></p>
     * <p>Captured contents must be cleared after use via {@link #retrieveAndClear()}
     * to prevent memory leaks.</p>
     *
     * @param queryToContents Map of queries to their retrieved contents
     * @return Aggregated contents from delegate aggregator
     */
    @Override
    public List<Content> aggregate(Map<Query, Collection<List<Content>>> queryToContents) {
        // Extract all contents from map and flatten to single list
        List<Content> allContents = new ArrayList<>();

        if (queryToContents != null) {
            for (Collection<List<Content>> contentCollections : queryToContents.values()) {
                if (contentCollections != null) {
                    for (List<Content> contents : contentCollections) {
                        if (contents != null) {
                            allContents.addAll(contents);
                        }
                    }
                }
            }
        }

        // Store in ThreadLocal for later retrieval
        CAPTURED_CONTENTS.set(allContents);

        RAGLogger.logDebug(COMPONENT, "AGGREGATE", "SOURCES_CAPTURED", allContents.size(),
            queryToContents != null ? queryToContents.size() : 0);

        // PHASE TRACKING: Content Aggregation
        PhaseTracker tracker = RAGMonitoringContext.getPhaseTracker();
        try (PhaseTracker.PhaseContext p = PhaseTracker.startPhase(tracker, "content_aggregation")) {
            try {
                // Delegate to the wrapped aggregator
                List<Content> result = delegate.aggregate(queryToContents);

                // Record results and metrics
                p.setAggregatorType(this.delegate.getClass().getSimpleName());
                p.setResultsCount(result != null ? result.size() : 0);
                p.setDocCount(allContents.size());

                return result;
            } catch (Exception e) {
                // Record error and re-throw
                p.recordError("ContentAggregationError", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Retrieves captured contents and clears ThreadLocal storage.
     *
     * <p><b>IMPORTANT:</b> This method must be called once per request
     * to prevent memory leaks.</p>
     *
     * @return Captured contents, or null if none captured
     */
    public static List<Content> retrieveAndClear() {
        try {
            return CAPTURED_CONTENTS.get();  // May be null if not set
        } finally {
            CAPTURED_CONTENTS.remove();
        }
    }


}
