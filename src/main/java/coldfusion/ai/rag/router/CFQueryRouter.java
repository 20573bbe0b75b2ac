/*
 * Wraps another langchain4j QueryRouter so that each routing call is recorded as a "query_routing"
 * phase on the current PhaseTracker. The delegate chooses the retrievers. This wrapper then
 * records the router type, the model label and the result count. It passes the current phase and
 * journey trackers to each CFVectorStoreContentRetriever in the result, so later retrieval reports
 * into the same trackers. A failure is recorded on the phase and rethrown unchanged.
 */
package coldfusion.ai.rag.router;

import coldfusion.ai.rag.monitor.DocumentJourneyTracker;
import coldfusion.ai.rag.monitor.PhaseTracker;
import coldfusion.ai.rag.monitor.RAGMonitoringContext;
import coldfusion.ai.rag.retriever.CFVectorStoreContentRetriever;

import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.query.Query;
import dev.langchain4j.rag.query.router.QueryRouter;

import java.util.Collection;

public class CFQueryRouter implements QueryRouter {
    private final QueryRouter delegate;
    private final String routerModel;

    public CFQueryRouter(QueryRouter delegate) {
        this(delegate, "");
    }

    public CFQueryRouter(QueryRouter delegate, String routerModel) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate QueryRouter must not be null");
        }
        this.delegate = delegate;
        // A null model becomes an empty string, so the phase never receives a null router model.
        this.routerModel = (routerModel != null ? routerModel : "");
    }

    @Override
    public Collection<ContentRetriever> route(Query query) {
        PhaseTracker tracker = RAGMonitoringContext.getPhaseTracker();

        // The tracker may be null here. Try-with-resources closes the phase whether routing
        // returns or throws.
        try (PhaseTracker.PhaseContext phase = PhaseTracker.startPhase(tracker, "query_routing")) {
            try {
                Collection<ContentRetriever> result = delegate.route(query);

                phase.setRouterType(extractType(delegate));
                phase.setRouterModel(routerModel);
                phase.setResultsCount(result != null ? result.size() : 0);

                DocumentJourneyTracker jTracker = RAGMonitoringContext.getJourneyTracker();
                // The loop is skipped when there is no result or when neither tracker is present,
                // because there would be nothing to propagate.
                if (result != null && (tracker != null || jTracker != null)) {
                    for (ContentRetriever r : result) {
                        if (r instanceof CFVectorStoreContentRetriever) {
                            CFVectorStoreContentRetriever cfr = (CFVectorStoreContentRetriever) r;
                            if (tracker != null) {
                                cfr.propagatePhaseTracker(tracker);
                            }
                            if (jTracker != null) {
                                cfr.propagateDocumentJourneyTracker(jTracker);
                            }
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                phase.recordError("QueryRoutingError", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Matching is on substrings of the simple class name, and "LanguageModel" is tested first. For
     * example, a class named "LanguageModelQueryRouter" gives "languageModel",
     * "DefaultQueryRouter" gives "default", and any other name is returned as it stands.
     */
    private static String extractType(QueryRouter r) {
        String className = r.getClass().getSimpleName();
        if (className.contains("LanguageModel"))
            return "languageModel";
        if (className.contains("Default"))
            return "default";
        return className;
    }
}
