package coldfusion.ai.rag.model;

import coldfusion.runtime.Struct;

/**
 * Information about a batch being processed with streaming progress data.
 * Provides batch-level metrics including timing and progress information.
 */
public final class BatchInfo {
    
    private final int batchNumber;
    private final int documentsInBatch;
    private final long processedSoFar;
    private final long estimatedTotal;
    private final long startTimeMs;
    
    /**
     * Create batch information.
     * 
     * @param batchNumber Batch number (1-based)
     * @param documentsInBatch Number of documents in this batch
     * @param processedSoFar Total documents processed so far (including this batch)
     * @param estimatedTotal Estimated total documents to process (if known)
     * @param startTimeMs Timestamp when this batch started processing
     */
    public BatchInfo(int batchNumber, int documentsInBatch, long processedSoFar, long estimatedTotal, long startTimeMs) {
        this.batchNumber = batchNumber;
        this.documentsInBatch = documentsInBatch;
        this.processedSoFar = processedSoFar;
        this.estimatedTotal = estimatedTotal;
        this.startTimeMs = startTimeMs;
    }
    
    /**
     * Get the batch number (1-based).
     */
    public int getBatchNumber() {
        return batchNumber;
    }
    
    /**
     * Get the number of documents in this batch.
     */
    public int getDocumentsInBatch() {
        return documentsInBatch;
    }
    
    /**
     * Get the total number of documents processed so far (including this batch).
     */
    public long getProcessedSoFar() {
        return processedSoFar;
    }
    
    /**
     * Get the estimated total number of documents to process.
     */
    public long getEstimatedTotal() {
        return estimatedTotal;
    }
    
    /**
     * Get the timestamp when this batch started processing.
     */
    public long getStartTimeMs() {
        return startTimeMs;
    }
    
    /**
     * Get the progress percentage.
     * Returns 0 if the estimated total is zero.
     */
    public double getProgressPercentage() {
        if (estimatedTotal == 0) {
            return 0.0;
        }
        return (processedSoFar * 100.0) / estimatedTotal;
    }
    
    /**
     * Check if the total document count is known.
     */
    public boolean hasTotalCount() {
        return estimatedTotal > 0;
    }
    
    /**
     * Get batch information as a Struct for ColdFusion interoperability.
     */
    public Struct toStruct() {
        Struct struct = new Struct();
        struct.put("batchNumber", batchNumber);
        struct.put("documentsInBatch", documentsInBatch);
        struct.put("processedSoFar", processedSoFar);
        struct.put("estimatedTotal", estimatedTotal);
        struct.put("progressPercentage", getProgressPercentage());
        struct.put("hasTotalCount", hasTotalCount());
        return struct;
    }
    
    @Override
    public String toString() {
        if (hasTotalCount()) {
            return String.format("Batch #%d: %d docs (%d/%d = %.1f%%)", 
                batchNumber, documentsInBatch, processedSoFar, estimatedTotal, getProgressPercentage());
        } else {
            return String.format("Batch #%d: %d docs (%d processed)", 
                batchNumber, documentsInBatch, processedSoFar);
        }
    }
}
