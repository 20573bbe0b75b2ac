package coldfusion.ai.rag.monitor;

import coldfusion.ai.AiUtils;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.EmbeddingCallStat;
import coldfusion.monitor.ai.RagPhaseSummary;
import coldfusion.monitor.ai.RagPipelineSummary;
import coldfusion.monitor.ai.VectorQueryStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;

import java.util.List;
import java.util.Locale;

/**
 * Centralized helper for RAG monitoring operations.
 *
 * Null-guard on RequestMonitorData.getCurrent() — never call methods on null.
 */
public final class RAGMonitoringHelper {

    private RAGMonitoringHelper() {
    }

    /**
     * Check if RAG monitoring is enabled via {@code advanced.aiMetrics} preference.
     */
    public static boolean isRagMonitoringEnabled() {
        try {
            return Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isAiMetrics();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if per-embedding ingestion monitoring is enabled. Requires RAG monitoring
     * ({@link #isRagMonitoringEnabled()}) and the {@code advanced.aiRagIngestionMetrics}
     * preference.
     *
     * <p>Fails closed: returns {@code false} on any error.</p>
     */
    public static boolean isDetailedIngestionMonitoringEnabled() {
        try {
            return isRagMonitoringEnabled()
                && Configuration.INSTANCE.getMonitorSettings()
                                          .getAdvancedMonitoring()
                                          .isAiRagIngestionMetrics();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get the active AIServiceStat from the current request context.
     * Returns null if there is no request context or on error.
     */
    public static AIServiceStat getActiveAIServiceStat() {
        try {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            return rmd != null ? rmd.getActiveAIServiceStat() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates a new RagPipelineSummary with start time and sync async context.
     * The summary will later need to be finalized via {@link #finalizePipelineSummary}.
     *
     * @param operation "ingest" or "retrieve"
     * @return new RagPipelineSummary (caller must call finalizePipelineSummary())
     */
    public static RagPipelineSummary createPipelineSummary(String operation) {
        RagPipelineSummary summary = new RagPipelineSummary(operation);
        summary.setStarted();
        RagPipelineSummary.AsyncContext asyncCtx = new RagPipelineSummary.AsyncContext();
        asyncCtx.setAsync(false);
        summary.setAsyncContext(asyncCtx);

        // Cache request-id on the summary's async context.
        populateRequestId(summary, RequestMonitorData.getCurrent());
        return summary;
    }

    /**
     * Begins retrieval-side monitoring: creates the shared {@link RagPipelineSummary},
     * a {@link PhaseTracker} backed by it, and a fresh {@link DocumentJourneyTracker}
     * installed as the per-request collector via {@link RAGMonitoringContext#setJourneyTracker}.
     *
     * <p>Caller exposes {@link RetrievalMonitoringScope#tracker()} for phase classes and
     * MUST call {@link RetrievalMonitoringScope#finalizeScope()} on success and
     * {@link RetrievalMonitoringScope#finalizeScopeWithError(Exception)} on failure —
     * the finalize methods flush journeys, clear the collector, and publish the summary.</p>
     *
     * <p>Returns a no-op scope when RAG monitoring is disabled.</p>
     */
    public static RetrievalMonitoringScope beginRetrievalScope() {
        if (!isRagMonitoringEnabled()) {
            return RetrievalMonitoringScope.NOOP;
        }
        RagPipelineSummary summary = createPipelineSummary("retrieve");
        PhaseTracker tracker = new PhaseTracker(summary, true);
        DocumentJourneyTracker journeyTracker = new DocumentJourneyTracker();
        RAGMonitoringContext.setJourneyTracker(journeyTracker);
        return new RetrievalMonitoringScope(summary, tracker, journeyTracker);
    }

    public static class RetrievalMonitoringScope {
        static final RetrievalMonitoringScope NOOP = new RetrievalMonitoringScope(null, null, null);

        private final RagPipelineSummary summary;
        private final PhaseTracker tracker;
        private final DocumentJourneyTracker journeyTracker;

        RetrievalMonitoringScope(RagPipelineSummary summary, PhaseTracker tracker,
                                 DocumentJourneyTracker journeyTracker) {
            this.summary = summary;
            this.tracker = tracker;
            this.journeyTracker = journeyTracker;
        }

        public PhaseTracker tracker() {
            return tracker;
        }

        /** Flush journeys into summary, clear collector, publish summary. */
        public void finalizeScope() {
            if (summary == null) {
                return;
            }
            if (journeyTracker != null) {
                journeyTracker.flushTo(summary);
            }
            RAGMonitoringContext.clearJourneyTracker();
            RAGMonitoringHelper.finalizePipelineSummary(summary);
        }

        /**
         * Same as {@link #finalizeScope()} but also marks the summary errored.
         */
        public void finalizeScopeWithError(Exception e) {
            if (summary == null) {
                return;
            }
            if (journeyTracker != null) {
                journeyTracker.flushTo(summary);
            }
            RAGMonitoringContext.clearJourneyTracker();
            summary.setError(RAGException.resolveUserSafeMessage(e));
            summary.setErrorType(e.getClass().getSimpleName());
            RAGMonitoringHelper.finalizePipelineSummary(summary);
        }
    }

    /**
     * Returns the request id of the current request monitor context.
     *
     * @return the request id, or null if no monitoring context
     */
    public static String resolveAsyncRequestId() {
        try {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            return rmd != null ? rmd.getRequestId() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finalize and attach a completed pipeline summary to the request monitor tree.
     *
     * <p>The target {@link AIServiceStat} is determined in this order:</p>
     * <ol>
     *   <li>The AIServiceStat that already references this summary, if present.</li>
     *   <li>The current active AIServiceStat.</li>
     *   <li>The last AIServiceStat in the request's list.</li>
     *   <li>A standalone RAG AIServiceStat created for the summary.</li>
     * </ol>
     *
     * @param summary The completed RagPipelineSummary
     */
    public static void finalizePipelineSummary(RagPipelineSummary summary) {
        try {
            completePipelineSummary(summary);

            // Nothing to report: skip summaries that have no phases and no error.
            if (summary.getRagPhaseSummaryList() == null
                    || summary.getRagPhaseSummaryList().isEmpty()) {
                if (summary.getError() == null) {
                    return;
                }
            }

            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            if (rmd == null) {
                return;
            }

            populateRequestId(summary, rmd);

            AIServiceStat targetStat = resolveTargetAIServiceStat(rmd, summary);
            if (targetStat != null) {
                targetStat.setRetrieverConfigured(true);
                syncIngestPlaceholderStat(targetStat, summary);
                addRagPipelineSummaryIfMissing(targetStat, summary);
            } else {
                List<AIServiceStat> statList = rmd.getAIServiceStatList();
                FusionContext fusionCtx = FusionContext.getCurrent();
                String templatePath = fusionCtx != null ? fusionCtx.getPagePath() : null;
                int lineNo = (fusionCtx != null && fusionCtx.pageContext != null)
                    ? fusionCtx.pageContext.getCurrentLineNo() : 0;

                AIServiceStat ragStat = new AIServiceStat(summary.getOperation(), templatePath, lineNo);
                ragStat.setAiserviceRequestId(AiUtils.generateAIServiceId());
                ragStat.setRetrieverConfigured(true);
                ragStat.setStartTime(summary.getStartTime());
                ragStat.setEndTime(summary.getEndTime());
                ragStat.setDurationMs(summary.getDurationMs());
                ragStat.addRagPipelineSummary(summary);
                ragStat.setStatus(summary.getError() != null ? "error" : "success");
                statList.add(ragStat);
                targetStat = ragStat;
            }
            retroactivelyCorrelateOrphanedIngestStats(rmd, targetStat);
        } catch (Exception e) {
            RAGLogger.logWarn("RAGMonitoring","MONITORING", "MONITORING_FINALIZE_FAILED", e.getMessage());
        }
    }

    private static AIServiceStat resolveTargetAIServiceStat(RequestMonitorData rmd, RagPipelineSummary summary) {
        if (rmd == null) {
            return null;
        }

        AIServiceStat activeStat = rmd.getActiveAIServiceStat();
        List<AIServiceStat> statList = rmd.getAIServiceStatList();

        if (containsPipelineSummary(activeStat, summary)) {
            return activeStat;
        }

        for (AIServiceStat stat : statList) {
            if (containsPipelineSummary(stat, summary)) {
                return stat;
            }
        }

        if (activeStat != null) {
            return activeStat;
        }

        return statList.isEmpty() ? null : statList.get(statList.size() - 1);
    }

    private static void populateRequestId(RagPipelineSummary summary, RequestMonitorData rmd) {
        if (summary == null || rmd == null || summary.getAsyncContext() == null) {
            return;
        }

        String requestId = rmd.getRequestId();
        if (requestId != null) {
            summary.getAsyncContext().setRequestId(requestId);
        }
    }

    private static void addRagPipelineSummaryIfMissing(AIServiceStat aiStat, RagPipelineSummary summary) {
        if (aiStat == null || summary == null || containsPipelineSummary(aiStat, summary)) {
            return;
        }

        aiStat.addRagPipelineSummary(summary);
    }

    private static boolean containsPipelineSummary(AIServiceStat aiStat, RagPipelineSummary summary) {
        if (aiStat == null || summary == null) {
            return false;
        }

        for (RagPipelineSummary existingSummary : aiStat.getRagPipelineSummaryList()) {
            if (existingSummary == summary) {
                return true;
            }
        }

        return false;
    }

    private static void syncIngestPlaceholderStat(AIServiceStat aiStat, RagPipelineSummary summary) {
        if (aiStat == null
                || summary == null
                || !"ingest".equalsIgnoreCase(summary.getOperation())
                || !summary.getOperation().equalsIgnoreCase(aiStat.getOperation())
                || !shouldSyncTimingFromSummary(aiStat)) {
            return;
        }

        aiStat.setStartTime(summary.getStartTime());
        aiStat.setEndTime(summary.getEndTime());
        aiStat.setDurationMs(summary.getDurationMs());
        aiStat.setStatus(summary.getError() != null ? "error" : "success");
        aiStat.setError(summary.getError());
        aiStat.setErrorType(summary.getErrorType());
    }

    private static boolean shouldSyncTimingFromSummary(AIServiceStat aiStat) {
        String status = aiStat.getStatus();
        return status == null
                || "pending".equals(status)
                || "inprogress".equalsIgnoreCase(status)
                || aiStat.getDurationMs() == 0;
    }

    /**
     * Async-ingest retroactive correlation. Runs AFTER the AIServiceStat for this
     * pipeline summary is in place; assigns un-tagged VectorQueryStats with operation
     * 'add'/'addall' and EmbeddingCallStats with purpose 'index' to the stat's
     * aiserviceRequestId when their timing falls inside the stat's window.
     */
    private static void retroactivelyCorrelateOrphanedIngestStats(RequestMonitorData rmd, AIServiceStat aiStat) {
        if (rmd == null || aiStat == null) {
            return;
        }

        String aiId = aiStat.getAiserviceRequestId();
        if (aiId == null || !aiStat.isIngestOperation()) {
            return;
        }

        long windowStart = aiStat.resolveTimingWindowStart();
        long windowEnd = aiStat.resolveTimingWindowEnd();
        if (windowStart <= 0 || windowEnd <= 0 || windowEnd < windowStart) {
            return;
        }

        for (VectorQueryStat stat : rmd.getVectorQueryStatList()) {
            if (stat.getAiserviceRequestId() != null) {
                continue;
            }
            if (!isIngestVectorOp(stat.getOperation())) {
                continue;
            }
            long start = stat.getStartTime();
            if (start <= 0) {
                continue;
            }
            long end = stat.getEndTime();
            long effectiveEnd = end >= start ? end : start;
            if (start >= windowStart && effectiveEnd <= windowEnd) {
                stat.setAiserviceRequestId(aiId);
            }
        }

        for (EmbeddingCallStat stat : rmd.getEmbeddingCallStatList()) {
            if (stat.getAiserviceRequestId() != null) {
                continue;
            }
            if (!"index".equalsIgnoreCase(stat.getPurpose())) {
                continue;
            }
            long start = stat.getStartTime();
            if (start <= 0) {
                continue;
            }
            long end = stat.getEndTime();
            long effectiveEnd = end >= start ? end : start;
            if (start >= windowStart && effectiveEnd <= windowEnd) {
                stat.setAiserviceRequestId(aiId);
            }
        }
    }

    private static boolean isIngestVectorOp(String operation) {
        if (operation == null) {
            return false;
        }
        String normalized = operation.trim().toLowerCase(Locale.ROOT);
        return "add".equals(normalized) || "addall".equals(normalized);
    }

    private static void completePipelineSummary(RagPipelineSummary summary) {
        if (shouldDeriveTimingFromPhases(summary)) {
            long earliestStart = Long.MAX_VALUE;
            long latestEnd = Long.MIN_VALUE;

            for (RagPhaseSummary phase : summary.getRagPhaseSummaryList()) {
                if (phase == null) {
                    continue;
                }
                long phaseStart = phase.getStartTime();
                long phaseEnd = phase.getEndTime();
                if (phaseStart <= 0 || phaseEnd < phaseStart) {
                    continue;
                }
                earliestStart = Math.min(earliestStart, phaseStart);
                latestEnd = Math.max(latestEnd, phaseEnd);
            }

            if (earliestStart != Long.MAX_VALUE && latestEnd != Long.MIN_VALUE) {
                summary.setStartTime(earliestStart);
                summary.setEndTime(latestEnd);
                summary.setDurationMs(latestEnd - earliestStart);
                return;
            }
        }

        summary.setCompleted();
    }

    private static boolean shouldDeriveTimingFromPhases(RagPipelineSummary summary) {
        if (summary == null
                || summary.getRagPhaseSummaryList() == null
                || summary.getRagPhaseSummaryList().isEmpty()) {
            return false;
        }

        String operation = summary.getOperation();
        return "retrieve".equals(operation) || "retrieval".equals(operation);
    }

    /**
     * Derives a status string based on segment failure counts.
     * <ul>
     *   <li>{@code failed == 0} → {@code "success"}</li>
     *   <li>{@code succeeded == 0} → {@code "failed"}</li>
     *   <li>otherwise → {@code "partial_failure"}</li>
     * </ul>
     */
    public static String deriveIngestionStatus(long failedSegments, long succeededSegments) {
        if (failedSegments == 0) {
            return "success";
        }
        if (succeededSegments == 0) {
            return "failed";
        }
        return "partial_failure";
    }

    /**
     * Propagates ingestion segment-level failure info from a pipeline result map into
     * the {@link RagPipelineSummary} error fields.
     *
     * @param summary          pipeline summary; null is a no-op
     * @param pipelineResult   pipeline result map; null is a no-op
     * @param allFailedMsgKey  localization key used when every segment failed
     * @param partialFailedMsgKey localization key used when only some segments failed
     */
    public static void propagateSegmentFailureToSummary(RagPipelineSummary summary,
                                                        Struct pipelineResult,
                                                        String allFailedMsgKey,
                                                        String partialFailedMsgKey) {
        if (summary == null || pipelineResult == null) {
            return;
        }
        long failed = pipelineResult.containsKey("segmentsFailed")
                ? ((Number) pipelineResult.get("segmentsFailed")).longValue() : 0;
        if (failed <= 0) {
            return;
        }
        long succeeded = pipelineResult.containsKey("segmentsIngested")
                ? ((Number) pipelineResult.get("segmentsIngested")).longValue() : 0;
        if (succeeded == 0) {
            summary.setError(RAGException.getMessage(allFailedMsgKey, failed));
            summary.setErrorType("SegmentIngestionFailure");
        } else {
            summary.setError(RAGException.getMessage(partialFailedMsgKey, failed, failed + succeeded));
            summary.setErrorType("PartialSegmentIngestionFailure");
        }
    }

    /**
     * Copies the first errored phase's error message onto the summary when the summary
     * has no error set yet.
     */
    public static void propagatePhaseErrorToSummary(RagPipelineSummary summary) {
        if (summary == null || summary.getError() != null) {
            return;
        }
        List<RagPhaseSummary> phases = summary.getRagPhaseSummaryList();
        if (phases == null) {
            return;
        }
        for (RagPhaseSummary phase : phases) {
            if ("error".equals(phase.getStatus()) && phase.getError() != null) {
                summary.setError(phase.getError());
                summary.setErrorType(phase.getErrorType());
                break;
            }
        }
    }

    /**
     * Forces the {@link AIServiceStat} that holds this summary to reflect the summary's final
     * error state, regardless of whether the stat's operation matches the summary's.
     */
    public static void forceSyncStatErrorFromSummary(RagPipelineSummary summary) {
        if (summary == null || summary.getError() == null) {
            return;
        }
        try {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            if (rmd == null) {
                return;
            }
            for (AIServiceStat stat : rmd.getAIServiceStatList()) {
                if (stat.getRagPipelineSummaryList().contains(summary)) {
                    stat.setStatus("error");
                    stat.setError(summary.getError());
                    stat.setErrorType(summary.getErrorType());
                    return;
                }
            }
        } catch (Exception e) {
            RAGLogger.logWarn("RAGMonitoring","MONITORING", "MONITORING_FORCE_SYNC_FAILED", e.getMessage());
        }
    }

    /**
     * Sums tokenCount across {@link EmbeddingCallStat} records correlated to the given
     * aiserviceRequestId in the current request.
     *
     * <p>Returns 0 when {@code aiServiceRequestId} is null, when there is no request
     * context, or on error.</p>
     */
    public static int sumEmbeddingTokensForRequest(String aiServiceRequestId) {
        if (aiServiceRequestId == null) {
            return 0;
        }
        try {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            if (rmd == null) {
                return 0;
            }
            int total = 0;
            for (EmbeddingCallStat stat : rmd.getEmbeddingCallStatList()) {
                if (aiServiceRequestId.equals(stat.getAiserviceRequestId())) {
                    total += stat.getTokenCount();
                }
            }
            return total;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Creates an in-progress "ingest" AIServiceStat for the summary, using the
     * FusionContext-derived template metadata, and adds it to the request's stat list.
     * Returns {@code null} when {@code summary} or {@code rmd} is null.
     */
    public static AIServiceStat createSyncIngestAIServiceStat(RagPipelineSummary summary, RequestMonitorData rmd) {
        if (summary == null || rmd == null) {
            return null;
        }
        FusionContext fusionContext = FusionContext.getCurrent();
        String templatePath = (fusionContext != null) ? fusionContext.getPagePath() : null;
        int lineNo = (fusionContext != null && fusionContext.pageContext != null)
                ? fusionContext.pageContext.getCurrentLineNo() : 0;

        AIServiceStat stat = new AIServiceStat("ingest", templatePath, lineNo);
        stat.setAiserviceRequestId(AiUtils.generateAIServiceId());
        stat.setRetrieverConfigured(true);
        stat.setStartTime(summary.getStartTime());
        stat.setEndTime(summary.getStartTime());
        stat.setDurationMs(0L);
        stat.setStatus("inprogress");
        stat.addRagPipelineSummary(summary);
        rmd.setHasAIServices(true);
        rmd.getAIServiceStatList().add(stat);
        return stat;
    }
}
