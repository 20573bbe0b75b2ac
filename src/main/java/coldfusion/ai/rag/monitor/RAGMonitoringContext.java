package coldfusion.ai.rag.monitor;

/**
 * Thread-local context manager for RAG monitoring.
 * Provides propagation of PhaseTracker through the RAG pipeline.
 *
 * Usage:
 * <pre>
 * try (RAGMonitoringContext.MonitoringScope scope =
 *         RAGMonitoringContext.scope(phaseTracker)) {
 *     // RAG operations within this scope can read the tracker
 * }
 * </pre>
 */
public final class RAGMonitoringContext {

    /**
     * Thread-local holder for the current PhaseTracker.
     */
    private static final ThreadLocal<PhaseTracker> TRACKER = new ThreadLocal<>();

    /**
     * Thread-local holder for the current DocumentJourneyTracker.
     * Provides per-document tracking through pipeline stages.
     */
    private static final ThreadLocal<DocumentJourneyTracker> JOURNEY_TRACKER = new ThreadLocal<>();

    private RAGMonitoringContext() {
        // Utility class
    }

    /**
     * Start a monitoring scope.
     * The scope MUST be closed to prevent ThreadLocal leaks.
     *
     * @param tracker The PhaseTracker for this scope (can be null)
     * @return MonitoringScope for try-with-resources
     */
    public static MonitoringScope scope(PhaseTracker tracker) {
        TRACKER.set(tracker);
        return new MonitoringScope();
    }

    /**
     * Get the current PhaseTracker from this thread's context.
     *
     * @return PhaseTracker, or null if no scope is active
     */
    public static PhaseTracker getPhaseTracker() {
        return TRACKER.get();
    }

    /**
     * Get the current DocumentJourneyTracker from this thread's context.
     *
     * @return DocumentJourneyTracker, or null if none is set
     */
    public static DocumentJourneyTracker getJourneyTracker() {
        return JOURNEY_TRACKER.get();
    }

    /**
     * Set the DocumentJourneyTracker in the current thread's context.
     *
     * @param tracker The DocumentJourneyTracker to set
     */
    public static void setJourneyTracker(DocumentJourneyTracker tracker) {
        JOURNEY_TRACKER.set(tracker);
    }

    /**
     * Clear the DocumentJourneyTracker from the current thread's context.
     */
    public static void clearJourneyTracker() {
        JOURNEY_TRACKER.remove();
    }

    /**
     * AutoCloseable scope for monitoring context.
     * Clears both thread-local trackers when closed.
     */
    public static class MonitoringScope implements AutoCloseable {

        MonitoringScope() {
            // Package-private constructor
        }

        @Override
        public void close() {
            TRACKER.remove();
            JOURNEY_TRACKER.remove();
        }
    }
}
