package coldfusion.ai.rag.model;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.List;

/**
 * Result object for batch processing operations.
 * Provides detailed statistics about the processing of document batches.
 */
public class BatchProcessingResult {
    
    // Memory-bounded collections for large-scale processing
    private static final int MAX_ERRORS_RETAINED = 1000;
    private static final int MAX_FAILED_BATCHES_RETAINED = 1000;
    
    private long totalDocuments = 0;
    private long documentsSkipped = 0;
    private long documentsFailed = 0;
    private long documentsDiscovered = 0;
    private int batchesProcessed = 0;
    private int batchesFailed = 0;
    private int batchSize = 0;
    private long durationMs = 0;
    private final List<Integer> failedBatches = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private boolean errorListTruncated = false;
    
    /**
     * Record a successful batch processing.
     * 
     * @param documentsInBatch Number of documents successfully processed in this batch
     */
    public void recordBatchSuccess(int documentsInBatch) {
        totalDocuments += documentsInBatch;
        batchesProcessed++;
    }
    
    /**
     * Record a failed batch processing.
     * Memory-bounded: stops adding detailed error tracking after MAX_ERRORS_RETAINED
     * to prevent OOM in large-scale processing scenarios.
     * 
     * @param batchNumber The batch number that failed
     * @param error Error description
     */
    public void recordBatchFailure(int batchNumber, String error) {
        batchesFailed++;
        
        // Memory-bounded tracking: only store detailed info for first MAX_ERRORS_RETAINED failures
        if (failedBatches.size() < MAX_FAILED_BATCHES_RETAINED) {
            failedBatches.add(batchNumber);
        } else if (!errorListTruncated) {
            errorListTruncated = true;
        }
        
        if (errors.size() < MAX_ERRORS_RETAINED) {
            errors.add(RAGException.getMessage("BATCH_ERROR_DETAIL", batchNumber, error));
        } else if (!errorListTruncated) {
            errorListTruncated = true;
        }
    }
    
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
    
    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }
    
    public void setDocumentsSkipped(long documentsSkipped) {
        this.documentsSkipped = documentsSkipped;
    }
    
    public void setDocumentsFailed(long documentsFailed) {
        this.documentsFailed = documentsFailed;
    }
    
    public void setDocumentsDiscovered(long documentsDiscovered) {
        this.documentsDiscovered = documentsDiscovered;
    }
    
    public void setTotalDocuments(long totalDocuments) {
        this.totalDocuments = totalDocuments;
    }
    
    public long getTotalDocuments() {
        return totalDocuments;
    }
    
    public long getDocumentsSkipped() {
        return documentsSkipped;
    }
    
    public long getDocumentsFailed() {
        return documentsFailed;
    }
    
    public long getDocumentsDiscovered() {
        return documentsDiscovered;
    }
    
    public int getBatchesProcessed() {
        return batchesProcessed;
    }
    
    public int getBatchesFailed() {
        return batchesFailed;
    }
    
    public long getDurationMs() {
        return durationMs;
    }
    
    /**
     * Calculate the average processing time per batch.
     * @return Average time per batch in milliseconds
     */
    public long getAverageBatchTimeMs() {
        int totalBatches = batchesProcessed + batchesFailed;
        return totalBatches > 0 ? durationMs / totalBatches : 0;
    }
    
    /**
     * Calculate the success rate as a percentage.
     * @return Success rate as percentage (0-100)
     */
    public double getSuccessRate() {
        int totalBatches = batchesProcessed + batchesFailed;
        if (totalBatches == 0) {
            return 0.0;
        }
        return (batchesProcessed * 100.0) / totalBatches;
    }
    
    /**
     * Check if the processing was fully successful (no failed batches).
     * @return true if all batches were processed successfully
     */
    public boolean isFullySuccessful() {
        return batchesFailed == 0 && batchesProcessed > 0;
    }
    
    /**
     * Check if the processing was partially successful.
     * @return true if some batches succeeded and some failed
     */
    public boolean isPartiallySuccessful() {
        return batchesProcessed > 0 && batchesFailed > 0;
    }
    
    /**
     * Check if the processing was completely unsuccessful.
     * @return true if no batches succeeded
     */
    public boolean isCompleteFailure() {
        return batchesProcessed == 0 && batchesFailed > 0;
    }
    
    /**
     * Convert the result to a ColdFusion Struct for easy access from CFML.
     * @return Struct containing all result data
     */
    public Struct toStruct() {
        Struct result = new Struct();
        result.put("totalDocuments", totalDocuments);
        result.put("documentsSkipped", documentsSkipped);
        result.put("documentsFailed", documentsFailed);
        result.put("documentsDiscovered", documentsDiscovered);
        result.put("batchesProcessed", batchesProcessed);
        result.put("batchesFailed", batchesFailed);
        result.put("batchSize", batchSize);
        result.put("durationMs", durationMs);
        result.put("averageBatchTimeMs", getAverageBatchTimeMs());
        result.put("successRate", getSuccessRate());
        result.put("isFullySuccessful", isFullySuccessful());
        result.put("isPartiallySuccessful", isPartiallySuccessful());
        result.put("isCompleteFailure", isCompleteFailure());
        
        // Convert lists to CFML arrays
        if (!failedBatches.isEmpty()) {
            Array failedArray = new Array();
            for (Integer batchNum : failedBatches) {
                failedArray.add(batchNum);
            }
            result.put("failedBatches", failedArray);
            if (errorListTruncated) {
                result.put("failedBatchesTruncated", true);
                result.put("failedBatchesNote", 
                    RAGException.getMessage("BATCH_TRUNCATED_FAILURES", failedBatches.size(), batchesFailed));
            }
        }
        
        if (!errors.isEmpty()) {
            Array errorArray = new Array();
            for (String error : errors) {
                errorArray.add(error);
            }
            result.put("errors", errorArray);
            if (errorListTruncated) {
                result.put("errorsTruncated", true);
                result.put("errorsNote", 
                    RAGException.getMessage("BATCH_TRUNCATED_ERRORS", errors.size()));
            }
        }
        
        return result;
    }
    
    @Override
    public String toString() {
        return String.format("BatchResult[documents=%d, batches=%d/%d, duration=%dms, success=%.1f%%]",
                totalDocuments, batchesProcessed, batchesProcessed + batchesFailed, 
                durationMs, getSuccessRate());
    }
}
