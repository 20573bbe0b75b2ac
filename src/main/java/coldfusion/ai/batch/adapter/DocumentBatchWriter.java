package coldfusion.ai.batch.adapter;

import coldfusion.ai.batch.BatchItemWriter;
import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.runtime.Array;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic batch writer adapter that provides flexible output mechanism.
 * Uses a writer callback to handle output, allowing flexible usage patterns.
 */
public class DocumentBatchWriter implements BatchItemWriter<DocumentBatchItem> {

    private final WriterCallback callback;
    private int batchNumber = 0;
    private long totalProcessed = 0;

    /**
     * Functional interface for batch writing callback.
     */
    @FunctionalInterface
    public interface WriterCallback {
        /**
         * Called for each batch of documents.
         *
         * @param items Batch of document batch items
         * @param batchInfo Information about current batch execution
         * @throws Exception if writing fails
         */
        void write(List<DocumentBatchItem> items, BatchInfo batchInfo) throws Exception;
    }

    /**
     * Information about the current batch execution state.
     */
    public static class BatchInfo {
        private final int batchNumber;
        private final int batchSize;
        private final long totalProcessed;

        public BatchInfo(int batchNumber, int batchSize, long totalProcessed) {
            this.batchNumber = batchNumber;
            this.batchSize = batchSize;
            this.totalProcessed = totalProcessed;
        }

        public int getBatchNumber() { return batchNumber; }
        public int getBatchSize() { return batchSize; }
        public long getTotalProcessed() { return totalProcessed; }
    }

    /**
     * Create writer with callback.
     *
     * @param callback The callback to handle batch output
     */
    public DocumentBatchWriter(WriterCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException(RAGException.getMessage("BATCH_WRITER_CALLBACK_NULL"));
        }
        this.callback = callback;
    }

    @Override
    public void write(List<DocumentBatchItem> items) throws Exception {
        if (items == null || items.isEmpty()) {
            return;
        }

        batchNumber++;
        totalProcessed += items.size();

        BatchInfo batchInfo = new BatchInfo(batchNumber, items.size(), totalProcessed);

        try {
            callback.write(items, batchInfo);
        } catch (Exception e) {
            RAGLogger.logError("DocumentBatchWriter", "WRITE_ERROR",
                RAGException.getMessage("BATCH_WRITE_FAILED", batchNumber, e.getMessage()));
            throw e;
        }
    }

    /**
     * Create writer for CFML UDF.
     *
     * @param batchConsumer The CFML UDF method to call
     * @return DocumentBatchWriter configured for CFML
     */
    public static DocumentBatchWriter forCfmlCallback(coldfusion.runtime.UDFMethod batchConsumer) {
        return new DocumentBatchWriter((items, batchInfo) -> {
            // Convert items to CFML array and build info struct
            Array docArray = new Array();
            for (DocumentBatchItem item : items) {
                if (item.getData() != null) {
                    docArray.add(item.getData());
                }
            }

            coldfusion.runtime.Struct infoStruct = new coldfusion.runtime.Struct();
            infoStruct.put("batchNumber", batchInfo.getBatchNumber());
            infoStruct.put("batchSize", batchInfo.getBatchSize());
            infoStruct.put("totalProcessed", batchInfo.getTotalProcessed());
            infoStruct.put("source", "BATCH_FRAMEWORK");

            // Call CFML UDF
            coldfusion.filter.FusionContext context = coldfusion.filter.FusionContext.getCurrent();
            if (context != null) {
                coldfusion.runtime.CfJspPage page = (coldfusion.runtime.CfJspPage) context.pageContext.getPage();
                try {
                    batchConsumer.invoke(null, batchConsumer.getName(), page,
                        new Object[]{docArray, infoStruct}, context);
                } catch (Exception e) {
                    throw new RuntimeException(RAGException.getMessage("BATCH_CONSUMER_INVOKE_FAILED", e.getMessage()), e);
                } catch (Throwable t) {
                    throw new RuntimeException(RAGException.getMessage("BATCH_CONSUMER_INVOKE_FAILED", t.getMessage()), new Exception(t));
                }
            } else {
                throw new IllegalStateException(RAGException.getMessage("BATCH_NO_FUSION_CONTEXT"));
            }
        });
    }

    /**
     * Create writer for a Java Consumer.
     *
     * @param consumer Java Consumer that accepts List of CFDocuments
     * @return DocumentBatchWriter configured for the Consumer
     */
    public static DocumentBatchWriter forConsumer(java.util.function.Consumer<List<CFDocument>> consumer) {
        return new DocumentBatchWriter((items, batchInfo) -> {
            // Extract documents for consumer
            List<CFDocument> documents = new ArrayList<>(items.size());
            for (DocumentBatchItem item : items) {
                if (item.getData() != null) {
                    documents.add(item.getData());
                }
            }
            consumer.accept(documents);
        });
    }

    /**
     * Create writer that does nothing.
     *
     * @return DocumentBatchWriter that ignores all writes
     */
    public static DocumentBatchWriter noOp() {
        return new DocumentBatchWriter((items, batchInfo) -> {
            // No operation
        });
    }

    /**
     * Get current batch number.
     *
     * @return Current batch number
     */
    public int getBatchNumber() {
        return batchNumber;
    }

    /**
     * Get total items processed so far.
     *
     * @return Total processed items
     */
    public long getTotalProcessed() {
        return totalProcessed;
    }
}
