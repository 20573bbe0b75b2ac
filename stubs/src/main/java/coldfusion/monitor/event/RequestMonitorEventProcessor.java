/* Stand-in for the ColdFusion server: writes late monitoring data into persisted request documents. */
package coldfusion.monitor.event;

import coldfusion.monitor.ai.RagPipelineSummary;
import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.util.MonitoringServiceUtils;
import coldfusion.monitor.util.RequestMonitorData;

public final class RequestMonitorEventProcessor {

    private RequestMonitorEventProcessor() {
    }

    /**
     * After a streamed AI service finished (possibly after its request ended): nothing to write, the persisted
     * document is the request's monitoring data itself, which already holds what the stream recorded.
     */
    public static void appendAIDataToMonitoringDoc(RequestMonitorData rmd, String aiserviceRequestId) {
    }

    /**
     * After an async RAG pipeline finished: checks that the request that started it has its persisted document,
     * which is the request's monitoring data itself and so already holds the pipeline's summary.
     */
    public static void appendRAGData(String requestId, RagPipelineSummary summary) {
        String index = MonitoringServiceUtils.getLatestRequestIndex();
        RequestMonitorData doc = Client.get().getDocument(index, requestId);
        if (doc == null) {
            throw new IllegalStateException("No monitoring document for request " + requestId + " in " + index);
        }
    }
}
