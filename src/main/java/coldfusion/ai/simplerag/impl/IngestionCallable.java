/*
 * Runs one RAG ingestion on a worker thread and records its outcome for monitoring. The
 * constructor captures the caller's FusionContext. call() installs it on the executing thread
 * along with the request monitor data and the AI service stat, then runs either the simple path
 * (source plus config) or the advanced path (config only) through RAGPipelineBuilder. On both
 * success and failure, it flushes the per-document journeys into the pipeline summary, marks the
 * summary completed, mirrors its status and timing onto the AIServiceStat, and starts a background
 * thread that appends the RAG data to the request's monitoring document. The finally block clears
 * the thread-bound state, so the executing thread keeps none of this request's context after the
 * task.
 */
package coldfusion.ai.simplerag.impl;

import coldfusion.ai.monitor.ActiveAIServiceStatHolder;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.monitor.DocumentJourneyTracker;
import coldfusion.ai.rag.monitor.PhaseTracker;
import coldfusion.ai.rag.monitor.RAGMonitoringContext;
import coldfusion.ai.rag.monitor.RAGMonitoringHelper;
import coldfusion.ai.rag.pipeline.RAGPipelineBuilder;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.RagPipelineSummary;
import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.MonitoringServiceUtils;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Callable whose Struct result is the pipeline's ingestion result; when it throws, the exception
 * is rethrown so the Future completes exceptionally.
 */
public class IngestionCallable implements Callable<Struct> {

    private static final String COMPONENT = "IngestionCallable";

    private final Object source;
    private final Struct ingestionConfig;
    private final String operation;
    private final RagPipelineSummary pipelineSummary;
    private final PhaseTracker phaseTracker;
    private final String requestId;
    private final RequestMonitorData rmd;
    private final AIServiceStat aiServiceStat;
    /**
     * Initialised on the thread that constructs the callable, not the one that runs call(); call()
     * copies it onto the executing thread.
     */
    private final FusionContext fusionContext = FusionContext.getCurrent();

    /**
     * The latch wait and the document poll each get this budget separately, so the append thread
     * can spend more than four minutes before appending.
     */
    private static final long ES_APPEND_POLL_TIMEOUT_MS = 120_000; // 2 minutes
    private static final long ES_DOC_POLL_INITIAL_MS = 1_000;
    /**
     * The poll delay doubles from the initial value up to this cap: 1, 2, 4, 8, 16, 16, ...
     * seconds.
     */
    private static final long ES_DOC_POLL_MAX_MS = 16_000;

    /**
     * With no summary, tracker, request id or stat, call() only runs the pipeline and logs; it
     * creates no journey tracker, updates no summary and starts no append thread.
     */
    public IngestionCallable(Object source, Struct ingestionConfig, String operation) {
        this(source, ingestionConfig, operation, null, null, null, null, null);
    }

    public IngestionCallable(Object source, Struct ingestionConfig, String operation,
                             RagPipelineSummary pipelineSummary, PhaseTracker phaseTracker, String requestId) {
        this(source, ingestionConfig, operation, pipelineSummary, phaseTracker, requestId, null, null);
    }

    public IngestionCallable(Object source, Struct ingestionConfig, String operation,
                             RagPipelineSummary pipelineSummary, PhaseTracker phaseTracker, String requestId,
                             RequestMonitorData rmd) {
        this(source, ingestionConfig, operation, pipelineSummary, phaseTracker, requestId, rmd, null);
    }

    public IngestionCallable(Object source, Struct ingestionConfig, String operation,
                             RagPipelineSummary pipelineSummary, PhaseTracker phaseTracker, String requestId,
                             RequestMonitorData rmd, AIServiceStat aiServiceStat) {
        this.source = source;
        this.ingestionConfig = ingestionConfig;
        this.operation = operation;
        this.pipelineSummary = pipelineSummary;
        this.phaseTracker = phaseTracker;
        this.requestId = requestId;
        this.rmd = rmd;
        this.aiServiceStat = aiServiceStat;
    }

    @Override
    public Struct call() throws Exception {
        long startTime = System.currentTimeMillis();
        // The prefix only labels log events; a null source selects both the advanced label and the
        // config-only ingestion branch below.
        String logPrefix = source != null ? "SIMPLE_RAG" : "ADVANCED_RAG";

        if (pipelineSummary != null && pipelineSummary.getAsyncContext() != null) {
            pipelineSummary.getAsyncContext().setStatus("processing");
        }

        if (rmd != null) {
            RequestMonitorData.attachToCurrentThread(rmd);
        }
        // Set unconditionally, so a null context captured at construction is installed as null.
        FusionContext.setCurrent(fusionContext);

        // Make the AIServiceStat available to the pipeline on this thread
        if (aiServiceStat != null) {
            ActiveAIServiceStatHolder.set(aiServiceStat);
        }

        // Journey tracker scoped to this ingestion run, registered with the monitoring context
        // and kept as a local for the explicit flush below.
        DocumentJourneyTracker journeyTracker = pipelineSummary != null ? new DocumentJourneyTracker() : null;
        if (journeyTracker != null) {
            RAGMonitoringContext.setJourneyTracker(journeyTracker);
        }

        // Try-with-resources closes the phase scope before the catch and finally blocks run, so
        // failure handling happens outside that scope.
        try (var ignored = RAGMonitoringContext.scope(phaseTracker)) {
            RAGLogger.logInfo(COMPONENT, operation, logPrefix + "_INGEST_ASYNC_EXECUTING");

            Struct result;
            if (source != null) {
                // Simple RAG path: pass source and config
                result = RAGPipelineBuilder.performIngestion(source, ingestionConfig);
            } else {
                // Advanced RAG path: resolve from config itself
                result = RAGPipelineBuilder.performIngestion(ingestionConfig);
            }

            long duration = System.currentTimeMillis() - startTime;

            RAGLogger.logOperationComplete(COMPONENT, operation,
                logPrefix + "_INGEST_ASYNC_COMPLETE",
                result.get("segmentsIngested"),
                duration);

            if (pipelineSummary != null) {
                // Flush the collected journeys into the summary, then release the tracker
                if (journeyTracker != null) {
                    journeyTracker.flushTo(pipelineSummary);
                }
                // The tracker is non-null exactly when pipelineSummary is, so inside this block
                // there is always a registered tracker to clear.
                RAGMonitoringContext.clearJourneyTracker();
                // Segment and phase failures are written to the summary before setCompleted, so
                // the completed summary already carries them.
                RAGMonitoringHelper.propagateSegmentFailureToSummary(pipelineSummary, result,
                        "MONITOR_INGEST_ALL_FAILED", "MONITOR_INGEST_PARTIAL_FAILED");
                RAGMonitoringHelper.propagatePhaseErrorToSummary(pipelineSummary);
                pipelineSummary.setCompleted();
                if (pipelineSummary.getAsyncContext() != null) {
                    pipelineSummary.getAsyncContext().setStatus("completed");
                }
                // Reads the summary only after it has been completed and errors propagated, so the
                // stat copies the final error fields and timing.
                syncAIServiceStat(deriveStatStatus(result));
                // Started last, so the appended data reflects the fully updated summary.
                spawnEsAppend();
            }

            return result;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;

            RAGLogger.logError(COMPONENT, operation,
                logPrefix + "_INGEST_ASYNC_EXECUTION_FAILED",
                e, duration, e.getMessage());

            if (pipelineSummary != null) {
                if (journeyTracker != null) {
                    journeyTracker.flushTo(pipelineSummary);
                }
                RAGMonitoringContext.clearJourneyTracker();
                // Only the sanitized message is stored in the summary; the raw exception goes to
                // the log above.
                pipelineSummary.setError(RAGException.sanitizeApiMessage(e.getMessage()));
                pipelineSummary.setErrorType(e.getClass().getSimpleName());
                pipelineSummary.setCompleted();
                if (pipelineSummary.getAsyncContext() != null) {
                    pipelineSummary.getAsyncContext().setStatus("failed");
                }
                // A thrown exception always maps to "error", without consulting segment counts.
                syncAIServiceStat("error");
                spawnEsAppend();
            }

            throw e; // Rethrow to mark Future as failed
        } finally {
            // Runs on both paths, so a stat, monitor data or context from this run cannot leak
            // into the thread's next task.
            ActiveAIServiceStatHolder.clear();
            RequestMonitorData.detachFromCurrentThread();
            FusionContext.setCurrent(null);
        }
    }

    private void spawnEsAppend() {
        // At the call sites pipelineSummary is always non-null, so in practice the skip comes from
        // a missing request id or stat.
        if (requestId == null || pipelineSummary == null || aiServiceStat == null) {
            RAGLogger.logWarn(COMPONENT, "RAGMonitoring", "ES_APPEND_SKIPPED", requestId, pipelineSummary != null ? "ok" : "null");
            return;
        }
        RequestMonitorData rmdRef = this.rmd;
        String reqIdRef = this.requestId;
        String opRef = this.operation;
        RagPipelineSummary summaryRef = this.pipelineSummary;
        // One new thread per append, named with the request id so it can be identified in thread
        // dumps.
        Thread esThread = new Thread(() -> {
            RAGLogger.logInfo(COMPONENT, opRef, "ES_APPEND_START", reqIdRef);

            // Phase 1: wait for the request monitor data persist latch (bounded by the timeout)
            if (rmdRef != null) {
                try {
                    // The boolean result of await is ignored: after a timeout the thread still
                    // goes on to the document poll.
                    rmdRef.getPersistLatch().await(ES_APPEND_POLL_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and abandons the append entirely.
                    Thread.currentThread().interrupt();
                    RAGLogger.logWarn(COMPONENT, "RAGMonitoring", "ES_APPEND_INTERRUPTED", "Thread interrupted while waiting for RMD; skipping");
                    return;
                }
            }

            // Phase 2: Document existence poll — exponential backoff until doc is verifiable or timeout
            String index = MonitoringServiceUtils.getLatestRequestIndex();
            try {
                // Each attempt asks the datastore client whether the request document exists in
                // the latest request index; once the poll returns (found or deadline passed),
                // phase 3 runs either way.
                phase2Poll(TimeUnit.MILLISECONDS::sleep,
                    () -> Client.get().documentExists(index, reqIdRef));
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                RAGLogger.logWarn(COMPONENT, "RAGMonitoring", "ES_APPEND_INTERRUPTED",
                    "Thread interrupted while polling for doc; skipping");
                return;
            }

            // Phase 3: Append RAG data to the existing doc
            try {
                if (rmdRef != null) {
                    // Binds the monitor data to this background thread so appendRAGData runs with
                    // the request's monitoring context.
                    RequestMonitorData.attachToCurrentThread(rmdRef);
                }
                RequestMonitorEventProcessor.appendRAGData(reqIdRef, summaryRef);
                RAGLogger.logInfo(COMPONENT, opRef, "ES_APPEND_DONE", reqIdRef);
            } catch (Exception esError) {
                // Failures are only logged, because nothing joins or observes this thread.
                RAGLogger.logWarn(COMPONENT, "RAGMonitoring", "ES_APPEND_FAILED", esError.getMessage());
            } finally {
                if (rmdRef != null) {
                    RequestMonitorData.detachFromCurrentThread();
                }
            }
        }, "rag-es-append-" + reqIdRef);
        // As a daemon thread, it does not keep the JVM alive during shutdown.
        esThread.setDaemon(true);
        esThread.start();
    }

    /**
     * Sync the async completion's status and timing onto the AIServiceStat DTO.
     */
    private void syncAIServiceStat(String status) {
        // A no-op unless both objects are present, so a summary-less run never touches the stat.
        if (aiServiceStat == null || pipelineSummary == null) {
            return;
        }
        // Always marked configured here, whatever the outcome.
        aiServiceStat.setRetrieverConfigured(true);
        aiServiceStat.setStartTime(pipelineSummary.getStartTime());
        aiServiceStat.setEndTime(pipelineSummary.getEndTime());
        aiServiceStat.setDurationMs(pipelineSummary.getDurationMs());
        aiServiceStat.setStatus(status);
        aiServiceStat.setError(pipelineSummary.getError());
        aiServiceStat.setErrorType(pipelineSummary.getErrorType());
    }

    private static String deriveStatStatus(Struct result) {
        // Missing keys count as zero. For example, a result of {segmentsIngested: 5} gives failed
        // 0 and succeeded 5 before the helper picks the status. Present values must be Numbers for
        // the casts.
        int failed = result.containsKey("segmentsFailed") ? ((Number) result.get("segmentsFailed")).intValue() : 0;
        int succeeded = result.containsKey("segmentsIngested") ? ((Number) result.get("segmentsIngested")).intValue() : 0;
        return RAGMonitoringHelper.deriveIngestionStatus(failed, succeeded);
    }

    /**
     * Phase 2 of the ES append poll.
     *
     * <p>Loops with exponential backoff (1 s → 2 s → 4 s → 8 s → 16 s cap) until
     * {@code docExists} returns {@code true} or {@code ES_APPEND_POLL_TIMEOUT_MS} elapses.
     *
     * @param sleeper   sleep strategy
     * @param docExists probe; return {@code true} once the ES document is verifiable
     */
    void phase2Poll(Sleeper sleeper, BooleanSupplier docExists) throws InterruptedException {
        // The probe runs before any sleep, so an existing document returns immediately. For
        // example, with four false probes the sleeps are 1, 2, 4 and 8 s (15 s in total), then the
        // fifth probe is made.
        long delay = ES_DOC_POLL_INITIAL_MS;
        long deadline = System.currentTimeMillis() + ES_APPEND_POLL_TIMEOUT_MS;
        // The deadline is checked only before each sleep, so the final 16-second sleep can overrun
        // the timeout by up to that amount.
        while (!docExists.getAsBoolean() && System.currentTimeMillis() < deadline) {
            sleeper.sleep(delay);
            delay = Math.min(delay * 2, ES_DOC_POLL_MAX_MS);
        }
    }

    /**
     * Lets callers supply any interruptible sleep; the append thread passes
     * TimeUnit.MILLISECONDS::sleep.
     */
    @FunctionalInterface
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

}
