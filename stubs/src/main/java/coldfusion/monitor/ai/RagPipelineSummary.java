/* Stand-in for the ColdFusion server: monitoring record of one RAG pipeline run (ingest or retrieve). */
package coldfusion.monitor.ai;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RagPipelineSummary extends TimedStat {
    private final String operation;
    private String error;
    private String errorType;
    private AsyncContext asyncContext;
    private final List<RagPhaseSummary> ragPhaseSummaryList = new CopyOnWriteArrayList<>();
    private final List<RagDocumentJourney> documentJourneyList = new CopyOnWriteArrayList<>();

    /** @param operation "ingest" or "retrieve" */
    public RagPipelineSummary(String operation) {
        this.operation = operation;
    }

    public void addPhaseSummary(RagPhaseSummary phase) {
        ragPhaseSummaryList.add(phase);
    }

    public void addDocumentJourney(RagDocumentJourney journey) {
        documentJourneyList.add(journey);
    }

    /** Whether the pipeline ran asynchronously, its async status and the request it belongs to. */
    @Getter
    @Setter
    public static class AsyncContext {
        private boolean async;
        private volatile String status;
        private String requestId;
    }
}
