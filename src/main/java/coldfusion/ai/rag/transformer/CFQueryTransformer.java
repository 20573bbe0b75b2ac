/*
 * Wraps another langchain4j QueryTransformer so that each transform call is recorded as a
 * "query_transformation" phase on the current PhaseTracker, with the transformer type and the
 * number of queries produced. Failures are recorded on the phase and rethrown unchanged.
 */
package coldfusion.ai.rag.transformer;

import coldfusion.ai.rag.monitor.PhaseTracker;
import coldfusion.ai.rag.monitor.RAGMonitoringContext;

import dev.langchain4j.rag.query.Query;
import dev.langchain4j.rag.query.transformer.QueryTransformer;

import java.util.Collection;

public class CFQueryTransformer implements QueryTransformer {

    private final QueryTransformer delegate;

    public CFQueryTransformer(QueryTransformer delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate QueryTransformer must not be null");
        }
        this.delegate = delegate;
    }

    @Override
    public Collection<Query> transform(Query query) {
        PhaseTracker tracker = RAGMonitoringContext.getPhaseTracker();

        try (PhaseTracker.PhaseContext phase = PhaseTracker.startPhase(tracker, "query_transformation")) {
            try {
                Collection<Query> result = delegate.transform(query);

                phase.setTransformerType(extractType(delegate));
                // A null result is counted as zero queries and is still returned to the caller as
                // null.
                phase.setResultsCount(result != null ? result.size() : 0);

                return result;
            } catch (Exception e) {
                phase.recordError("QueryTransformationError", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Matching is on substrings of the simple class name, and "Compressing" wins if both words
     * appear. For example, "ExpandingQueryTransformer" gives "expanding", and any other name is
     * returned unchanged.
     */
    private static String extractType(QueryTransformer t) {
        String className = t.getClass().getSimpleName();
        if (className.contains("Compressing"))
            return "compressing";
        if (className.contains("Expanding"))
            return "expanding";
        return className;
    }
}
