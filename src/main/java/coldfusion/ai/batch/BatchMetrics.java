package coldfusion.ai.batch;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Metrics tracker for batch operations.
 * Collects and calculates performance metrics during batch processing.
 *
 */
public class BatchMetrics {

    private final String jobName;
    private final long startTime;
    private final AtomicLong totalItems;
    private final AtomicLong processedItems;
    private final AtomicLong skippedItems;
    private final AtomicLong failedItems;
    private final AtomicLong chunksProcessed;
    private volatile long endTime;

    /**
     * Create a new metrics tracker
     *
     * @param jobName Job name
     */
    public BatchMetrics(String jobName) {
        this.jobName = jobName;
        this.startTime = System.currentTimeMillis();
        this.totalItems = new AtomicLong(0);
        this.processedItems = new AtomicLong(0);
        this.skippedItems = new AtomicLong(0);
        this.failedItems = new AtomicLong(0);
        this.chunksProcessed = new AtomicLong(0);
        this.endTime = 0;
    }

    /**
     * Record item read
     */
    public void recordItemRead() {
        totalItems.incrementAndGet();
    }

    /**
     * Record items read
     */
    public void recordItemsRead(int count) {
        totalItems.addAndGet(count);
    }

    /**
     * Record item processed
     */
    public void recordItemProcessed() {
        processedItems.incrementAndGet();
    }

    /**
     * Record items processed
     */
    public void recordItemsProcessed(int count) {
        processedItems.addAndGet(count);
    }

    /**
     * Record item skipped
     */
    public void recordItemSkipped() {
        skippedItems.incrementAndGet();
    }

    /**
     * Record items skipped
     */
    public void recordItemsSkipped(int count) {
        skippedItems.addAndGet(count);
    }

    /**
     * Record item failed
     */
    public void recordItemFailed() {
        failedItems.incrementAndGet();
    }

    /**
     * Record items failed
     */
    public void recordItemsFailed(int count) {
        failedItems.addAndGet(count);
    }

    /**
     * Record chunk processed
     */
    public void recordChunkProcessed() {
        chunksProcessed.incrementAndGet();
    }

    /**
     * Mark job as completed
     */
    public void markCompleted() {
        if (this.endTime == 0) {
            this.endTime = System.currentTimeMillis();
        }
    }

    // Getters

    public String getJobName() {
        return jobName;
    }

    public long getTotalItems() {
        return totalItems.get();
    }

    public long getProcessedItems() {
        return processedItems.get();
    }

    public long getSkippedItems() {
        return skippedItems.get();
    }

    public long getFailedItems() {
        return failedItems.get();
    }

    public long getChunksProcessed() {
        return chunksProcessed.get();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Get duration in milliseconds
     *
     * @return Duration (if not completed, uses current time)
     */
    public long getDurationMs() {
        long end = endTime > 0 ? endTime : System.currentTimeMillis();
        return end - startTime;
    }

    /**
     * Check if job is completed
     *
     * @return true if completed
     */
    public boolean isCompleted() {
        return endTime > 0;
    }

    /**
     * Get success rate (processed / total) as percentage
     *
     * @return Success rate (0.0 - 100.0)
     */
    public double getSuccessRate() {
        long total = totalItems.get();
        if (total == 0) return 100.0;
        return (processedItems.get() * 100.0) / total;
    }

    /**
     * Get throughput (items per second)
     *
     * @return Throughput (items/sec)
     */
    public double getThroughput() {
        long duration = getDurationMs();
        if (duration == 0) return 0.0;
        return (processedItems.get() * 1000.0) / duration;
    }

    /**
     * Get error rate (failed items per second)
     *
     * @return Error rate (failed items/sec)
     */
    public double getErrorRate() {
        long duration = getDurationMs();
        if (duration == 0) return 0.0;
        return (failedItems.get() * 1000.0) / duration;
    }

    /**
     * Get average chunk size
     *
     * @return Average chunk size
     */
    public double getAverageChunkSize() {
        long chunks = chunksProcessed.get();
        if (chunks == 0) return 0.0;
        return (double) totalItems.get() / chunks;
    }

    /**
     * Get progress percentage ((processed + skipped + failed) / total)
     *
     * @return Progress (0.0 - 100.0)
     */
    public double getProgressPercentage() {
        long total = totalItems.get();
        if (total == 0) return 0.0;
        long completed = processedItems.get() + skippedItems.get() + failedItems.get();
        return (completed * 100.0) / total;
    }

    /**
     * Convert to BatchExecutionResult
     *
     * @return Execution result
     */
    public BatchExecutionResult toExecutionResult() {
        BatchExecutionResult.Status status;
        if (failedItems.get() > 0) {
            status = BatchExecutionResult.Status.COMPLETED_WITH_SKIPS;
        } else if (skippedItems.get() > 0) {
            status = BatchExecutionResult.Status.COMPLETED_WITH_SKIPS;
        } else {
            status = BatchExecutionResult.Status.COMPLETED;
        }

        return BatchExecutionResult.builder(jobName)
            .status(status)
            .totalItems(totalItems.get())
            .processedItems(processedItems.get())
            .skippedItems(skippedItems.get())
            .failedItems(failedItems.get())
            .startTime(startTime)
            .endTime(endTime > 0 ? endTime : System.currentTimeMillis())
            .build();
    }

    /**
     * Get metrics summary
     *
     * @return Metrics summary string
     */
    public String getSummary() {
        return String.format(
            "BatchMetrics{job='%s', total=%d, processed=%d, skipped=%d, failed=%d, " +
            "duration=%dms, successRate=%.2f%%, throughput=%.2f items/s}",
            jobName, totalItems.get(), processedItems.get(), skippedItems.get(), failedItems.get(),
            getDurationMs(), getSuccessRate(), getThroughput()
        );
    }

    @Override
    public String toString() {
        return getSummary();
    }
}
