/*
 * Carries the counters for one batch of a parsing run, built through a fluent builder whose unset
 * fields default to zero. The built object cannot change, and the successful count is computed
 * from the stored totals rather than stored itself.
 */
package coldfusion.ai.data.parser.result;

public final class BatchStatistics {
    private final int totalProcessed;
    private final long totalBytesProcessed;
    private final int batchNumber;
    private final int skippedCount;
    private final int failedCount;

    private BatchStatistics(Builder builder) {
        this.totalProcessed = builder.totalProcessed;
        this.totalBytesProcessed = builder.totalBytesProcessed;
        this.batchNumber = builder.batchNumber;
        this.skippedCount = builder.skippedCount;
        this.failedCount = builder.failedCount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getTotalProcessed() {
        return totalProcessed;
    }

    public long getTotalBytesProcessed() {
        return totalBytesProcessed;
    }

    public int getBatchNumber() {
        return batchNumber;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    /**
     * Successes are whatever remains after skips and failures: 10 processed with 2 skipped and 1
     * failed gives 7.
     */
    public int getSuccessfulCount() {
        return totalProcessed - skippedCount - failedCount;
    }

    /**
     * Each setter returns the same builder so calls can be chained. build can be called more than
     * once, and each call copies the current values into a new instance.
     */
    public static final class Builder {
        private int totalProcessed = 0;
        private long totalBytesProcessed = 0;
        private int batchNumber = 0;
        private int skippedCount = 0;
        private int failedCount = 0;

        private Builder() {
        }

        public Builder totalProcessed(int totalProcessed) {
            this.totalProcessed = totalProcessed;
            return this;
        }

        public Builder totalBytesProcessed(long totalBytesProcessed) {
            this.totalBytesProcessed = totalBytesProcessed;
            return this;
        }

        public Builder batchNumber(int batchNumber) {
            this.batchNumber = batchNumber;
            return this;
        }

        public Builder skippedCount(int skippedCount) {
            this.skippedCount = skippedCount;
            return this;
        }

        public Builder failedCount(int failedCount) {
            this.failedCount = failedCount;
            return this;
        }

        public BatchStatistics build() {
            return new BatchStatistics(this);
        }
    }
}
