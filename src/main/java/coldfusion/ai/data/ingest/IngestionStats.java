/*
 * Accumulates running ingestion totals across calls, using atomic counters so that several threads
 * can record outcomes without locking. Each record method bumps the overall total together with
 * its success or failure count. Batch timings are summed separately. Averages, success rate and a
 * Struct view are computed on demand from the current values.
 */
package coldfusion.ai.data.ingest;

import coldfusion.runtime.Struct;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class IngestionStats {

    private final AtomicInteger totalSegments = new AtomicInteger(0);
    private final AtomicInteger successfulSegments = new AtomicInteger(0);
    private final AtomicInteger failedSegments = new AtomicInteger(0);
    private final AtomicLong totalDurationMs = new AtomicLong(0);
    private final AtomicInteger batchesProcessed = new AtomicInteger(0);

    public void recordSuccess() {
        totalSegments.incrementAndGet();
        successfulSegments.incrementAndGet();
    }

    /**
     * The overall total and the success count are two separate atomic updates. A reader between
     * them can briefly see the total ahead of the successes.
     */
    public void recordSuccess(int count) {
        totalSegments.addAndGet(count);
        successfulSegments.addAndGet(count);
    }

    public void recordFailure() {
        totalSegments.incrementAndGet();
        failedSegments.incrementAndGet();
    }

    public void recordFailure(int count) {
        totalSegments.addAndGet(count);
        failedSegments.addAndGet(count);
    }

    /**
     * Counts batches, not segments. Only this method changes totalDurationMs and batchesProcessed
     * apart from reset.
     */
    public void recordBatchDuration(long durationMs) {
        totalDurationMs.addAndGet(durationMs);
        batchesProcessed.incrementAndGet();
    }

    public int getTotalSegments() {
        return totalSegments.get();
    }

    public int getSuccessfulSegments() {
        return successfulSegments.get();
    }

    public int getFailedSegments() {
        return failedSegments.get();
    }

    public long getTotalDurationMs() {
        return totalDurationMs.get();
    }

    public int getBatchesProcessed() {
        return batchesProcessed.get();
    }

    /**
     * Divides summed batch time by segments, not by batches: 500 ms over 100 segments gives 5.0.
     * Zero segments gives 0.0 instead of dividing by zero.
     */
    public double getAverageDurationPerSegment() {
        int total = totalSegments.get();
        if (total == 0) {
            return 0.0;
        }
        return (double) totalDurationMs.get() / total;
    }

    public double getSuccessRate() {
        int total = totalSegments.get();
        if (total == 0) {
            return 0.0;
        }
        return (successfulSegments.get() * 100.0) / total;
    }

    /**
     * Each counter is cleared on its own, so a record call running at the same time may leave part
     * of its update in the reset values.
     */
    public void reset() {
        totalSegments.set(0);
        successfulSegments.set(0);
        failedSegments.set(0);
        totalDurationMs.set(0);
        batchesProcessed.set(0);
    }

    /**
     * Reads each counter separately, so under concurrent updates the values in one Struct may come
     * from slightly different moments.
     */
    public Struct toStruct() {
        Struct stats = new Struct();
        stats.put("totalSegments", getTotalSegments());
        stats.put("successfulSegments", getSuccessfulSegments());
        stats.put("failedSegments", getFailedSegments());
        stats.put("totalDurationMs", getTotalDurationMs());
        stats.put("batchesProcessed", getBatchesProcessed());
        stats.put("averageDurationPerSegment", getAverageDurationPerSegment());
        stats.put("successRate", getSuccessRate());
        return stats;
    }

    @Override
    public String toString() {
        return String.format(
                "IngestionStats{total=%d, successful=%d, failed=%d, duration=%dms, batches=%d, successRate=%.2f%%}",
                getTotalSegments(),
                getSuccessfulSegments(),
                getFailedSegments(),
                getTotalDurationMs(),
                getBatchesProcessed(),
                getSuccessRate()
        );
    }
}
