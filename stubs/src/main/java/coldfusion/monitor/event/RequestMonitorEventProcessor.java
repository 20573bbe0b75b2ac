/* Stand-in for the ColdFusion server: writes late monitoring data into persisted request documents. */
package coldfusion.monitor.event;

import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.RagPipelineSummary;
import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.util.MonitoringServiceUtils;
import coldfusion.monitor.util.RequestMonitorData;

public final class RequestMonitorEventProcessor {

    private RequestMonitorEventProcessor() {
    }

    /**
     * After a streamed AI service finished (possibly after its request ended), writes the request's monitoring data
     * again so that its persisted document holds what the stream recorded.
     */
    public static void appendAIDataToMonitoringDoc(RequestMonitorData rmd, String aiserviceRequestId) {
        if (rmd != null && rmd.isPersisted()) {
            Client.get().index(MonitoringServiceUtils.getLatestRequestIndex(), rmd.getRequestId(), rmd);
        }
    }

    /** Appends an async RAG pipeline's summary to the persisted document of the request that started it. */
    public static void appendRAGData(String requestId, RagPipelineSummary summary) {
        String index = MonitoringServiceUtils.getLatestRequestIndex();
        RequestMonitorData doc = Client.get().getDocument(index, requestId);
        if (doc == null) {
            throw new IllegalStateException("No monitoring document for request " + requestId + " in " + index);
        }
        for (AIServiceStat stat : doc.getAIServiceStatList()) {
            if (stat.getRagPipelineSummaryList().contains(summary)) {
                return;
            }
        }
        AIServiceStat stat = new AIServiceStat(summary.getOperation(), null, 0);
        stat.setRetrieverConfigured(true);
        stat.setStartTime(summary.getStartTime());
        stat.setEndTime(summary.getEndTime());
        stat.setDurationMs(summary.getDurationMs());
        stat.setStatus(summary.getError() != null ? "error" : "success");
        stat.setError(summary.getError());
        stat.setErrorType(summary.getErrorType());
        stat.addRagPipelineSummary(summary);
        doc.setHasAIServices(true);
        doc.getAIServiceStatList().add(stat);
    }
}
