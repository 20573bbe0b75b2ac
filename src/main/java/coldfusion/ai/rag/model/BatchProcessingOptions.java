package coldfusion.ai.rag.model;

import coldfusion.ai.rag.exception.RAGException;

/**
 * Configuration options for batch processing of large document collections.
 * This class encapsulates all the parameters that control how documents are processed
 * in batches, including batch size, error handling, and resume capabilities.
 */
public class BatchProcessingOptions {
    
    // Default values
    public static final int DEFAULT_BATCH_SIZE = 100;
    public static final boolean DEFAULT_CONTINUE_ON_ERROR = true;
    private static final int DEFAULT_START_BATCH = 1;
    private static final int DEFAULT_MAX_BATCHES = Integer.MAX_VALUE;
    
    private Integer batchSize = DEFAULT_BATCH_SIZE;
    private Boolean continueOnError = DEFAULT_CONTINUE_ON_ERROR;
    private Integer startBatch = DEFAULT_START_BATCH;
    private Integer maxBatches = DEFAULT_MAX_BATCHES;
    
    /**
     * Get the number of documents to process per batch.
     * Defaults to DEFAULT_BATCH_SIZE if not explicitly set.
     * @return The batch size.
     */
    public Integer getBatchSize() {
        return batchSize;
    }
    
    /**
     * Set the number of documents to process per batch.
     * @param batchSize The batch size (must be > 0)
     * @throws IllegalArgumentException if batchSize <= 0
     */
    public void setBatchSize(Integer batchSize) {
        if (batchSize != null && batchSize < 1) {
            throw new IllegalArgumentException(RAGException.getMessage("BATCH_SIZE_MIN"));
        }
        this.batchSize = batchSize;
    }
    
    /**
     * Whether to continue processing if individual batches fail.
     * This allows partial processing where some batches succeed and others fail.
     * Defaults to DEFAULT_CONTINUE_ON_ERROR if not explicitly set.
     * 
     * @return true to continue on batch failures, false to stop on first failure
     */
    public Boolean isContinueOnError() {
        return continueOnError;
    }
    
    /**
     * Set whether to continue processing on batch failures.
     * 
     * @param continueOnError true to continue on error, false to stop on first error
     */
    public void setContinueOnError(Boolean continueOnError) {
        this.continueOnError = continueOnError;
    }
    
    /**
     * The batch number to start processing from (1-based).
     * Use this to resume processing from a specific batch or to skip initial batches.
     * Defaults to DEFAULT_START_BATCH if not explicitly set.
     * 
     * @return The batch number to start from (1-based)
     */
    public Integer getStartBatch() {
        return startBatch;
    }
    
    /**
     * Set the batch number to start processing from.
     * @param startBatch The starting batch number (must be >= 1)
     * @throws IllegalArgumentException if startBatch < 1
     */
    public void setStartBatch(Integer startBatch) {
        if (startBatch != null && startBatch < 1) {
            throw new IllegalArgumentException(RAGException.getMessage("START_BATCH_MIN"));
        }
        this.startBatch = startBatch;
    }
    
    /**
     * The maximum number of batches to process.
     * Use this to limit processing or to process only a subset of documents.
     * Defaults to no limit (Integer.MAX_VALUE) if not explicitly set.
     * @return The maximum number of batches to process (defaults to no limit)
     */
    public Integer getMaxBatches() {
        return maxBatches;
    }
    
    /**
     * Set the maximum number of batches to process.
     * @param maxBatches The maximum number of batches (must be >= 1)
     * @throws IllegalArgumentException if maxBatches < 1
     */
    public void setMaxBatches(Integer maxBatches) {
        if (maxBatches != null && maxBatches < 1) {
            throw new IllegalArgumentException(RAGException.getMessage("MAX_BATCHES_MIN"));
        }
        this.maxBatches = maxBatches;
    }
    
    /**
     * Check if max batches limit is explicitly set.
     * @return true if maxBatches is set to a value different from the default
     */
    public boolean hasMaxBatchesLimit() {
        return maxBatches != null && maxBatches != Integer.MAX_VALUE;
    }
}
