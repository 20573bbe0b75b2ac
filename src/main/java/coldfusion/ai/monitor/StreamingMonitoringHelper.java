package coldfusion.ai.monitor;

import coldfusion.ai.rag.content.SourceCapturingContentAggregator;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.RequestMonitorData;

/**
 * Captures per-request monitoring context during streaming-token handler setup
 * and provides cleanup for streaming completion dispatchers.
 *
 */
public final class StreamingMonitoringHelper {

    private StreamingMonitoringHelper() {
    }

    /**
     * Captures the current monitoring context for use in a streaming callback.
     * Uses the ThreadLocal-with-fallback resolution documented on
     * {@link ActiveAIServiceStatHolder} and marks the resolved stat as streaming.
     */
    public static StreamingMonitorContext captureContext() {
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        AIServiceStat activeStat = ActiveAIServiceStatHolder.resolve(rmd);
        if (activeStat != null) {
            activeStat.setStreaming(true);
        }
        String aiserviceRequestId = (activeStat != null) ? activeStat.getAiserviceRequestId() : null;
        return new StreamingMonitorContext(rmd, aiserviceRequestId);
    }

    /**
     * Performs monitoring cleanup after a streaming pipeline terminates:
     *
     * <ol>
     * <li>Appends AI monitoring data to the monitoring doc
     * ({@link RequestMonitorEventProcessor#appendAIDataToMonitoringDoc})</li>
     * <li>Clears the TL AIServiceStat reference</li>
     * <li>Detaches RequestMonitorData from TLS</li>
     * <li>Clears SourceCapturingContentAggregator TL</li>
     * </ol>
     */
    public static void cleanup(StreamingMonitorContext ctx) {
        RequestMonitorEventProcessor.appendAIDataToMonitoringDoc(ctx.rmd(), ctx.aiserviceRequestId());
        ActiveAIServiceStatHolder.clear();
        RequestMonitorData.detachFromCurrentThread();
        SourceCapturingContentAggregator.retrieveAndClear();
    }

    /**
     * Immutable holder for captured per-request monitoring state.
     */
    public static final class StreamingMonitorContext {
        private final RequestMonitorData rmd;
        private final String aiserviceRequestId;

        StreamingMonitorContext(RequestMonitorData rmd, String aiserviceRequestId) {
            this.rmd = rmd;
            this.aiserviceRequestId = aiserviceRequestId;
        }

        public RequestMonitorData rmd() {
            return rmd;
        }

        public String aiserviceRequestId() {
            return aiserviceRequestId;
        }
    }
}
