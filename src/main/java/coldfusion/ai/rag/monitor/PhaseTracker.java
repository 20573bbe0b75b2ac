package coldfusion.ai.rag.monitor;

import coldfusion.log.CFLogs;
import coldfusion.monitor.ai.RagPhaseSummary;
import coldfusion.monitor.ai.RagPipelineSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Tracks fine-grained execution of RAG pipeline phases.
 * Records timing, status, and phase-specific data.
 *
 * Usage:
 * <pre>
 * try (PhaseContext phase = PhaseTracker.startPhase(tracker, "document_loading")) {
 *     // Execute phase logic
 *     phase.setDocCount(5);
 *     phase.setLoaderType("FileSystemLoader");
 * }
 * </pre>
 */
public class PhaseTracker {

    private final RagPipelineSummary pipelineSummary;
    private final boolean enabled;

    public PhaseTracker(RagPipelineSummary pipelineSummary, boolean enabled) {
        this.pipelineSummary = pipelineSummary;
        this.enabled = enabled;
    }

    /**
     * Start tracking a phase.
     * Returns a PhaseContext for AutoCloseable usage; a no-op context when
     * the tracker is null or disabled.
     *
     * @param tracker   The tracker (may be null)
     * @param phaseName The phase name (use RAGMonitoringConstants.PHASE_* constants)
     * @return PhaseContext for the phase
     */
    public static PhaseContext startPhase(PhaseTracker tracker, String phaseName) {
        if (tracker != null && tracker.enabled) {
            return tracker.doStartPhase(phaseName);
        }
        return NullPhaseContext.INSTANCE;
    }

    /**
     * Check if monitoring is enabled.
     * @return true if AI Monitor is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    private PhaseContext doStartPhase(String phaseName) {
        RagPhaseSummary phase = new RagPhaseSummary(phaseName);
        phase.setPhaseId("phase_" + UUID.randomUUID().toString().substring(0, 8));
        phase.setStarted();
        phase.setStatus("executing");

        return new PhaseContext(phase, this);
    }

    /**
     * Get the underlying pipeline summary.
     * @return The RagPipelineSummary
     */
    public RagPipelineSummary getPipelineSummary() {
        return pipelineSummary;
    }

    /**
     * Context for tracking a single phase execution.
     * Implements AutoCloseable for try-with-resources usage.
     * All methods are safe to call even if monitoring is disabled (no-op).
     */
    public static class PhaseContext implements AutoCloseable {

        private final RagPhaseSummary phase;
        private final PhaseTracker tracker;
        private boolean errorOccurred = false;

        PhaseContext(RagPhaseSummary phase, PhaseTracker tracker) {
            this.phase = phase;
            this.tracker = tracker;
        }

        protected PhaseContext() {
            this.phase = null;
            this.tracker = null;
        }

        // ==================== Error Recording ====================

        /**
         * Record an error that occurred during this phase.
         * @param errorType Error type constant
         * @param message Error message (will be truncated if too long)
         */
        public PhaseContext recordError(String errorType, String message) {
            try {
                this.errorOccurred = true;
                if (phase != null) {
                    phase.setStatus("error");
                    phase.setErrorType(errorType);
                    phase.setError(truncateError(message));
                    phase.setErrorCount(1);
                    if (message != null) {
                        phase.addErrorSample(truncateError(message));
                    }
                }
            } catch (Exception e) {
                logMonitoringError("recordError", e);
            }
            return this;
        }

        /**
         * Record partial failure (some succeeded, some failed).
         * @param successCount Number of successful items
         * @param failedCount Number of failed items
         * @param errorType Error type constant
         * @param errorSamples Sample error messages (max 3)
         */
        public PhaseContext recordPartialFailure(int successCount, int failedCount,
                String errorType, List<String> errorSamples) {
            try {
                this.errorOccurred = true;
                if (phase != null) {
                    phase.setStatus("partial_failure");
                    phase.setErrorType(errorType);
                    phase.setErrorCount(failedCount);

                    if (errorSamples != null) {
                        List<String> samples = new ArrayList<>();
                        int limit = Math.min(errorSamples.size(), RAGMonitoringConstants.MAX_ERROR_SAMPLES);
                        for (int i = 0; i < limit; i++) {
                            samples.add(truncateError(errorSamples.get(i)));
                        }
                        phase.setErrorSamples(samples);
                    }
                }
            } catch (Exception e) {
                logMonitoringError("recordPartialFailure", e);
            }
            return this;
        }

        // ==================== Document Metrics ====================

        /**
         * Set document count for this phase.
         * @param count Number of documents
         */
        public PhaseContext setDocCount(int count) {
            if (phase != null) {
                phase.setDocCount(count);
            }
            return this;
        }

        // ==================== Segment Metrics ====================

        /**
         * Set total segment count.
         * @param count Total segments processed
         */
        public PhaseContext setSegmentCountTotal(int count) {
            if (phase != null) {
                phase.setSegmentCountTotal(count);
            }
            return this;
        }

        /**
         * Set failed segment count.
         * @param count Failed segments
         */
        public PhaseContext setSegmentCountFailed(int count) {
            if (phase != null) {
                phase.setSegmentCountFailed(count);
            }
            return this;
        }

        /**
         * Set token count.
         * @param count Token count
         */
        public PhaseContext setTokenCount(int count) {
            if (phase != null) {
                phase.setTokenCount(count);
            }
            return this;
        }

        /**
         * Set total bytes processed.
         * @param bytes Byte count
         */
        public PhaseContext setTotalBytes(long bytes) {
            if (phase != null) {
                phase.setTotalBytes(bytes);
            }
            return this;
        }

        /**
         * Set average score (for retrieval).
         * @param score Average score
         */
        public PhaseContext setAvgScore(float score) {
            if (phase != null) {
                phase.setAvgScore(score);
            }
            return this;
        }

        // ==================== Loader Metrics ====================

        /**
         * Set loader type.
         * @param type Loader type name
         */
        public PhaseContext setLoaderType(String type) {
            if (phase != null) {
                phase.setLoaderType(type);
            }
            return this;
        }

        /**
         * Set source path.
         * @param path Source path or URL
         */
        public PhaseContext setSourcePath(String path) {
            if (phase != null) {
                phase.setSourcePath(path);
            }
            return this;
        }

        // ==================== Splitter Metrics ====================

        /**
         * Set splitter type.
         * @param type Splitter type name
         */
        public PhaseContext setSplitterType(String type) {
            if (phase != null) {
                phase.setSplitterType(type);
            }
            return this;
        }

        /**
         * Set chunk size.
         * @param size Chunk size in characters
         */
        public PhaseContext setChunkSize(int size) {
            if (phase != null) {
                phase.setChunkSize(size);
            }
            return this;
        }

        /**
         * Set chunk overlap.
         * @param overlap Overlap size in characters
         */
        public PhaseContext setChunkOverlap(int overlap) {
            if (phase != null) {
                phase.setChunkOverlap(overlap);
            }
            return this;
        }

        // ==================== Transformer Metrics ====================

        /**
         * Set transformer type.
         * @param type Transformer type name
         */
        public PhaseContext setTransformerType(String type) {
            if (phase != null) {
                phase.setTransformerType(type);
            }
            return this;
        }

        // ==================== Router Metrics ====================

        /**
         * Set router type.
         * @param type Router type name
         */
        public PhaseContext setRouterType(String type) {
            if (phase != null) {
                phase.setRouterType(type);
            }
            return this;
        }

        /**
         * Set router model.
         * @param model Model name used by router
         */
        public PhaseContext setRouterModel(String model) {
            if (phase != null) {
                phase.setRouterModel(model);
            }
            return this;
        }

        // ==================== Aggregator Metrics ====================

        /**
         * Set aggregator type.
         * @param type Aggregator type name
         */
        public PhaseContext setAggregatorType(String type) {
            if (phase != null) {
                phase.setAggregatorType(type);
            }
            return this;
        }

        // ==================== Retrieval Metrics ====================

        /**
         * Set embedding model.
         * @param model Embedding model name
         */
        public PhaseContext setEmbeddingModel(String model) {
            if (phase != null) {
                phase.setEmbeddingModel(model);
            }
            return this;
        }

        /**
         * Set vector store type.
         * @param store Store type name
         */
        public PhaseContext setVectorStore(String store) {
            if (phase != null) {
                phase.setVectorStore(store);
            }
            return this;
        }

        /**
         * Set collection name.
         * @param collection Collection name
         */
        public PhaseContext setCollection(String collection) {
            if (phase != null) {
                phase.setCollection(collection);
            }
            return this;
        }

        /**
         * Set top-k parameter.
         * @param topK Top-k value
         */
        public PhaseContext setTopK(int topK) {
            if (phase != null) {
                phase.setTopK(topK);
            }
            return this;
        }

        /**
         * Set results count.
         * @param count Number of results
         */
        public PhaseContext setResultsCount(int count) {
            if (phase != null) {
                phase.setResultsCount(count);
            }
            return this;
        }

        // ==================== Content Injector Metrics ====================

        /**
         * Set injector type.
         * @param type Injector type name
         */
        public PhaseContext setInjectorType(String type) {
            if (phase != null) {
                phase.setInjectorType(type);
            }
            return this;
        }

        // ==================== AutoCloseable ====================

        /**
         * Complete the phase, mark it successful if still executing, and
         * add it to the tracker's pipeline summary.
         */
        @Override
        public void close() {
            try {
                if (phase != null) {
                    phase.setCompleted();
                    if (!errorOccurred && "executing".equals(phase.getStatus())) {
                        phase.setStatus("success");
                    }
                    if (tracker != null && tracker.pipelineSummary != null) {
                        tracker.pipelineSummary.addPhaseSummary(phase);
                    }
                }
            } catch (Exception e) {
                logMonitoringError("close", e);
            }
        }

        /**
         * Truncate error message if too long.
         */
        private static String truncateError(String error) {
            if (error == null) return null;
            return error.length() > RAGMonitoringConstants.MAX_ERROR_MESSAGE_LENGTH
                    ? error.substring(0, RAGMonitoringConstants.MAX_ERROR_MESSAGE_LENGTH) + "..."
                    : error;
        }

        /**
         * Log monitoring operation error as a warning.
         */
        private static void logMonitoringError(String method, Exception e) {
            CFLogs.SERVER_LOG.warn("[PhaseTracker:" + method + "] Monitoring error (swallowed): " + e.getMessage());
        }
    }

    /**
     * No-op PhaseContext for when monitoring is disabled.
     * All methods are no-ops to avoid null checks at call sites.
     */
    public static final class NullPhaseContext extends PhaseContext {

        static final NullPhaseContext INSTANCE = new NullPhaseContext();

        private NullPhaseContext() {
        }

        @Override
        public PhaseContext recordError(String errorType, String message) {
            return this;
        }

        @Override
        public PhaseContext recordPartialFailure(int successCount, int failedCount,
                String errorType, List<String> errorSamples) {
            return this;
        }

        @Override
        public PhaseContext setDocCount(int count) {
            return this;
        }

        @Override
        public PhaseContext setSegmentCountTotal(int count) {
            return this;
        }

        @Override
        public PhaseContext setSegmentCountFailed(int count) {
            return this;
        }

        @Override
        public PhaseContext setTokenCount(int count) {
            return this;
        }

        @Override
        public PhaseContext setTotalBytes(long bytes) {
            return this;
        }

        @Override
        public PhaseContext setAvgScore(float score) {
            return this;
        }

        @Override
        public PhaseContext setLoaderType(String type) {
            return this;
        }

        @Override
        public PhaseContext setSourcePath(String path) {
            return this;
        }

        @Override
        public PhaseContext setSplitterType(String type) {
            return this;
        }

        @Override
        public PhaseContext setChunkSize(int size) {
            return this;
        }

        @Override
        public PhaseContext setChunkOverlap(int overlap) {
            return this;
        }

        @Override
        public PhaseContext setTransformerType(String type) {
            return this;
        }

        @Override
        public PhaseContext setRouterType(String type) {
            return this;
        }

        @Override
        public PhaseContext setRouterModel(String model) {
            return this;
        }

        @Override
        public PhaseContext setAggregatorType(String type) {
            return this;
        }

        @Override
        public PhaseContext setEmbeddingModel(String model) {
            return this;
        }

        @Override
        public PhaseContext setVectorStore(String store) {
            return this;
        }

        @Override
        public PhaseContext setCollection(String collection) {
            return this;
        }

        @Override
        public PhaseContext setTopK(int topK) {
            return this;
        }

        @Override
        public PhaseContext setResultsCount(int count) {
            return this;
        }

        @Override
        public PhaseContext setInjectorType(String type) {
            return this;
        }

        @Override
        public void close() {
            // No-op
        }
    }
}
