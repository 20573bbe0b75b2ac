package coldfusion.ai.rag.logging;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.log.CFLogs;
import coldfusion.util.RB;

/**
 * Utility class for consistent RAG logging throughout the system.
 * Messages are resolved from the resource bundle by key and written to the server log
 * with a "[component:category]" prefix.
 */
public final class RAGLogger {
    
    private RAGLogger() {
        throw new UnsupportedOperationException(
            RAGException.getMessage("UTILITY_CLASS_NO_INSTANTIATION")
        );
    }
    // Log category constants
    public static final String CATEGORY_OPERATION = "OPERATION";
    public static final String CATEGORY_DISCOVERY = "DISCOVERY";
    public static final String CATEGORY_PROGRESS = "PROGRESS";
    public static final String CATEGORY_PERFORMANCE = "PERFORMANCE";
    public static final String CATEGORY_RELIABILITY = "RELIABILITY";
    public static final String CATEGORY_ERROR = "ERROR";
    
    // Performance thresholds
    public static final long THRESHOLD_DISCOVERY_SLOW = 2000L;    // 2 seconds
    public static final long THRESHOLD_OPERATION_SLOW = 10000L;   // 10 seconds
    public static final long THRESHOLD_DOCUMENT_SLOW = 1000L;     // 1 second
    
    // Reliability thresholds
    public static final double THRESHOLD_FAILURE_RATE_WARN = 5.0;   // 5% failure rate
    public static final double THRESHOLD_FAILURE_RATE_ERROR = 20.0; // 20% failure rate

    /**
     * Log the start of a major operation.
     */
    public static void logOperationStart(String component, String operation, String messageKey, Object... params) {
        String message = RB.getString(RAGLogger.class, messageKey, params);
        String logMessage = formatLogMessage(component, operation, message);
        CFLogs.SERVER_LOG.info(logMessage);
    }

    /**
     * Log the completion of a major operation.
     */
    public static void logOperationComplete(String component, String operation, String messageKey, Object... params) {
        String message = RB.getString(RAGLogger.class, messageKey, params);
        String logMessage = formatLogMessage(component, operation, message);
        CFLogs.SERVER_LOG.info(logMessage);
    }

    /**
     * Log detailed information when debug logging is enabled.
     */
    public static void logDebug(String component, String category, String messageKey, Object... params) {
        if (CFLogs.SERVER_LOG.isDebugEnabled()) {
            String message = RB.getString(RAGLogger.class, messageKey, params);
            String logMessage = formatLogMessage(component, category, message);
            CFLogs.SERVER_LOG.debug(logMessage);
        }
    }
    
    /**
     * Log discovery information.
     */
    public static void logDiscovery(String component, String messageKey, Object... params) {
        String message = RB.getString(RAGLogger.class, messageKey, params);
        String logMessage = formatLogMessage(component, CATEGORY_DISCOVERY, message);
        CFLogs.SERVER_LOG.info(logMessage);
    }
    
    /**
     * Log batch processing progress.
     */
    public static void logProgress(String component, String messageKey, Object... params) {
        String message = RB.getString(RAGLogger.class, messageKey, params);
        String logMessage = formatLogMessage(component, CATEGORY_PROGRESS, message);
        CFLogs.SERVER_LOG.info(logMessage);
    }
    
    /**
     * Log performance warnings when thresholds are exceeded.
     */
    public static void logPerformanceWarning(String component, String operation, long durationMs, long thresholdMs, String messageKey, Object... params) {
        if (durationMs > thresholdMs) {
            String message = RB.getString(RAGLogger.class, messageKey, params);
            String logMessage = formatLogMessage(component, CATEGORY_PERFORMANCE, message);
            CFLogs.SERVER_LOG.warn(logMessage);
        }
    }
    
    /**
     * Log reliability issues as warnings.
     */
    public static void logReliabilityWarning(String component, String messageKey, Object... params) {
        String message = RB.getString(RAGLogger.class, messageKey, params);
        String logMessage = formatLogMessage(component, CATEGORY_RELIABILITY, message);
        CFLogs.SERVER_LOG.warn(logMessage);
    }
    
    // --- Convenience Methods for Common Patterns ---
    
    /**
     * Log an error with component context and standardized format.
     *
     * @param component The component name
     * @param category The category or operation that failed
     * @param messageKey Resource bundle key for error message
     * @param exception The exception that occurred
     * @param params Optional parameters for message formatting
     */
    public static void logError(String component, String category, String messageKey, Exception exception, Object... params) {
        String message = RB.getString(RAGLogger.class, messageKey, params);
        String logMessage = formatLogMessage(component, category + ":ERROR", message);
        CFLogs.SERVER_LOG.error(logMessage, exception);
    }
    
    /**
     * Log an error without exception details.
     * Use when you have detailed error messages but no exception object.
     * 
     * @param component The component name
     * @param category The category or operation that failed
     * @param messageKey Resource bundle key for error message
     * @param params Optional parameters for message formatting
     */
    public static void logError(String component, String category, String messageKey, Object... params) {
        String message = RB.getString(RAGLogger.class, messageKey, params);
        String logMessage = formatLogMessage(component, category + ":ERROR", message);
        CFLogs.SERVER_LOG.error(logMessage);
    }
    
    /**
     * Log an informational message with component context.
     * Standardized format for consistency across all components.
     * 
     * @param component The component name
     * @param category The category or operation being performed
     * @param messageKey Resource bundle key for info message  
     * @param params Optional parameters for message formatting
     */
    public static void logInfo(String component, String category, String messageKey, Object... params) {
        String message = RB.getString(RAGLogger.class, messageKey, params);
        String logMessage = formatLogMessage(component, category, message);
        CFLogs.SERVER_LOG.info(logMessage);
    }
    
    /**
     * Log a warning message with component context.
     * Standardized format for consistency across all components.
     * 
     * @param component The component name
     * @param category The category or operation being performed
     * @param messageKey Resource bundle key for warning message
     * @param params Optional parameters for message formatting
     */
    public static void logWarn(String component, String category, String messageKey, Object... params) {
        String message = RB.getString(RAGLogger.class, messageKey, params);
        String logMessage = formatLogMessage(component, category, message);
        CFLogs.SERVER_LOG.warn(logMessage);
    }
    
    // --- Operation Context Manager ---
    
    /**
     * Context information for a tracked operation with timing.
     */
    public static class OperationContext implements AutoCloseable {
        private final String component;
        private final String operation;
        private final long startTime;
        private boolean success = false;
        
        OperationContext(String component, String operation) {
            this.component = component;
            this.operation = operation;
            this.startTime = System.currentTimeMillis();
        }
        
        public void success() {
            this.success = true;
        }
        
        public long getDuration() {
            return System.currentTimeMillis() - startTime;
        }
        
        public long getStartTime() {
            return startTime;
        }
        
        /**
         * Called at the end of a try-with-resources block; does nothing.
         */
        @Override
        public void close() {
        }
    }
    
    /**
     * Start a tracked operation with timing.
     * 
     * @param component The component name
     * @param operation The operation name
     * @return An operation context for tracking success and duration
     */
    public static OperationContext startOperation(String component, String operation) {
        return new OperationContext(component, operation);
    }
    
    // --- Utility Methods ---
    
    /**
     * Format a log message with consistent component and category prefixes.
     */
    private static String formatLogMessage(String component, String category, String message) {
        return String.format("[%s:%s] %s", component, category, message);
    }
    
    /**
     * Calculate throughput metrics for logging.
     * 
     * @param itemCount Number of items processed
     * @param durationMs Duration in milliseconds
     * @return Throughput as items per second
     */
    public static double calculateThroughput(int itemCount, long durationMs) {
        return durationMs > 0 ? (itemCount * 1000.0) / durationMs : 0.0;
    }
    
    /**
     * Calculate percentage rate for reliability metrics.
     * 
     * @param failedCount Number of failures
     * @param totalCount Total number of items processed
     * @return Failure rate as percentage
     */
    public static double calculateFailureRate(int failedCount, int totalCount) {
        return totalCount > 0 ? (failedCount * 100.0) / totalCount : 0.0;
    }
    
    /**
     * Calculate average time per item for performance metrics.
     * 
     * @param totalDurationMs Total duration in milliseconds
     * @param itemCount Number of items processed
     * @return Average milliseconds per item
     */
    public static double calculateAverageTime(long totalDurationMs, int itemCount) {
        return itemCount > 0 ? (double) totalDurationMs / itemCount : 0.0;
    }
}
