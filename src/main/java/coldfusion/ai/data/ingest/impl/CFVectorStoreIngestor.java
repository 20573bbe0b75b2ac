/*
 * Sends text segments to a VectorStoreClient in fixed-size batches and reports what happened.
 * ingest splits the list into consecutive sublists, turns each segment that has text into a Struct
 * of text and optional metadata, and passes each batch to the client's addAll. Per-call counts and
 * error messages go into the returned IngestionResult, while the instance's IngestionStats keeps
 * totals across calls. The continueOnError flag decides whether a failing batch aborts the whole
 * call with SegmentIngestionException or is recorded and skipped. After close, ingest refuses to
 * run, but getStats still works.
 */
package coldfusion.ai.data.ingest.impl;

import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.data.ingest.IngestionResult;
import coldfusion.ai.data.ingest.IngestionStats;
import coldfusion.ai.data.ingest.InternalEmbeddingStoreIngestor;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.exception.SegmentIngestionException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFVectorStoreIngestor implements InternalEmbeddingStoreIngestor {

    // Default configuration constants
    private static final int MIN_BATCH_SIZE = 1;
    /**
     * The constructor rejects any batch size outside 1 to 1000 inclusive.
     */
    private static final int MAX_BATCH_SIZE = 1000;
    private static final int DEFAULT_BATCH_SIZE = 100;

    private final VectorStoreClient vectorStoreClient;
    private final int batchSize;
    private final boolean continueOnError;
    /**
     * Atomic so that concurrent close calls flip it only once. ingest is the only operation that
     * refuses to run once it is set.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Shared by every ingest call on this instance, unlike the counters local to ingest, and
     * nothing in this class resets it.
     */
    private final IngestionStats stats = new IngestionStats();

    public CFVectorStoreIngestor(VectorStoreClient vectorStoreClient, int batchSize, boolean continueOnError) {
        if (vectorStoreClient == null) {
            throw new IllegalArgumentException("VectorStoreClient cannot be null");
        }
        if (batchSize < MIN_BATCH_SIZE || batchSize > MAX_BATCH_SIZE) {
            throw new IllegalArgumentException(
                    String.format("Batch size must be between %d and %d, got: %d",
                            MIN_BATCH_SIZE, MAX_BATCH_SIZE, batchSize)
            );
        }

        this.vectorStoreClient = vectorStoreClient;
        this.batchSize = batchSize;
        this.continueOnError = continueOnError;

        RAGLogger.logDebug("CFVectorStoreIngestor","INIT", "INGESTOR_CREATED", batchSize, continueOnError);
    }

    /**
     * Ingests a list of text segments into VectorStoreClient.
     *
     * <p>The segments are processed in batches according to the configured batch size.
     * Each segment is converted to a Struct with structure:
     * {@code {text: "...", metadata: {...}}}
     *
     * @param segments List of CFTextSegment objects to ingest
     * @return IngestionResult containing statistics about the ingestion operation
     * @throws IllegalStateException if the ingestor has been closed
     * @throws IllegalArgumentException if segments list is null
     * @throws SegmentIngestionException if ingestion fails and continueOnError is false
     */
    @Override
    public IngestionResult ingest(List<CFTextSegment> segments) {
        // The closed check runs first, so even a null list on a closed ingestor yields
        // IllegalStateException.
        if (closed.get()) {
            throw new IllegalStateException("CFVectorStoreIngestor has been closed and cannot be used");
        }

        if (segments == null) {
            throw new IllegalArgumentException("Segments list cannot be null");
        }

        // An empty list returns a zero result without touching the client or the shared stats. Its
        // metadata leaves out totalBatches and averageTimePerBatch, which would otherwise involve
        // zero batches.
        if (segments.isEmpty()) {
            RAGLogger.logWarn("CFVectorStoreIngestor","INGEST", "CFVS_INGESTOR_EMPTY_SEGMENTS");
            return IngestionResult.builder()
                    .totalSegments(0)
                    .successfulSegments(0)
                    .failedSegments(0)
                    .durationMs(0)
                    .addMetadata("batchSize", batchSize)
                    .addMetadata("continueOnError", continueOnError)
                    .build();
        }

        long startTime = System.currentTimeMillis();
        int totalSegments = segments.size();

        RAGLogger.logInfo("CFVectorStoreIngestor","INGEST", "CFVS_INGESTOR_START", totalSegments, batchSize);

        List<String> errors = new ArrayList<>();
        int successfulCount = 0;
        int failedCount = 0;

        // Calculate number of batches
        int totalBatches = (int) Math.ceil((double) totalSegments / batchSize);

        // Process segments in batches
        for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
            // Example: 250 segments with batch size 100 give ceil(2.5) = 3 batches, covering
            // indexes 0 to 100, 100 to 200 and 200 to 250. Math.min keeps the last end inside the
            // list.
            int start = batchIndex * batchSize;
            int end = Math.min(start + batchSize, totalSegments);

            // subList is a view backed by the caller's list, so that list must not be structurally
            // modified while ingestion is running.
            List<CFTextSegment> batch = segments.subList(start, end);
            long batchStartTime = System.currentTimeMillis();

            RAGLogger.logDebug("CFVectorStoreIngestor","BATCH", "CFVS_INGESTOR_BATCH_START",
                    batchIndex + 1, totalBatches, batch.size());

            try {
                // Convert batch to ColdFusion array items
                List<Struct> structItems = convertToVectorStoreItems(batch);
                // The double cast through the raw List bypasses generic checking, so the Struct
                // list can be passed where the client expects maps. No element is checked at this
                // point.
                List<Map<String, Object>> items = (List<Map<String, Object>>)(List)structItems;
                Array ids = new Array();

                // Call VectorStoreClient
                try {
                    // Successes are counted from the number of ids the client returns, not from
                    // the batch size.
                    ids.addAll(vectorStoreClient.addAll(items));
                    // Update success counter
                    successfulCount += ids.size();
                    stats.recordSuccess(ids.size());
                } catch(Exception ex){
                    // With continueOnError false, the client exception is rethrown into the outer
                    // catch, which wraps it in SegmentIngestionException.
                    if(!continueOnError) throw ex;
                    // Update failure counter
                    stats.recordFailure(items.size());
                    // Failures count converted items, so segments dropped for empty text appear in
                    // neither the success nor the failure count, though they are part of
                    // totalSegments.
                    failedCount += items.size();
                    String errorMsg = String.format(
                            "Failed to ingest segments in batch %d/%d: %s",
                            batchIndex + 1, totalBatches, ex.getMessage()
                    );
                    errors.add(errorMsg);
                    RAGLogger.logWarn("CFVectorStoreIngestor","INGEST_ITEM",
                            "CFVS_INGESTOR_ITEM_ERROR",ex.getMessage());
                }

                // In continue mode a batch rejected by the client also reaches this point, so its
                // duration is recorded. A batch that ends in the outer catch records no duration.
                long batchDuration = System.currentTimeMillis() - batchStartTime;
                stats.recordBatchDuration(batchDuration);
                RAGLogger.logDebug("CFVectorStoreIngestor","BATCH", "CFVS_INGESTOR_BATCH_COMPLETE",
                        batchIndex + 1, ids.size(), batchDuration);

            } catch (Exception e) {
                // Reached by conversion errors, or by a client error when continueOnError is
                // false. In continue mode such a batch is only logged: it adds no failure count,
                // no entry in errors and no stats change.
                long batchDuration = System.currentTimeMillis() - batchStartTime;

                // In abort mode, successes from earlier batches stay in the shared stats even
                // though the caller receives only an exception.
                if (!continueOnError) {
                    long totalDuration = System.currentTimeMillis() - startTime;
                    RAGLogger.logError("CFVectorStoreIngestor","INGEST", "CFVS_INGESTOR_FAILED", e,
                            totalDuration, e.getMessage());
                    // The message passes through RAGException.sanitizeApiMessage before it goes
                    // into the exception text, while the original exception is kept as the cause.
                    throw new SegmentIngestionException(
                            String.format(
                                    "Ingestion failed at batch %d/%d: %s",
                                    batchIndex + 1,
                                    totalBatches,
                                    RAGException.sanitizeApiMessage(e.getMessage())
                            ),
                            e
                    );
                }

                // Log batch error but continue
                RAGLogger.logError("CFVectorStoreIngestor","BATCH", "CFVS_INGESTOR_BATCH_ERROR",
                        e, batchDuration, batchIndex + 1, e.getMessage());

            }
        }

        long duration = System.currentTimeMillis() - startTime;

        // Log completion
        if (failedCount == 0) {
            // This path is taken whenever failedCount is zero, which includes runs where a batch
            // failed in the outer catch or segments were skipped.
            RAGLogger.logInfo("CFVectorStoreIngestor","INGEST", "CFVS_INGESTOR_COMPLETE",
                    successfulCount, failedCount, duration);
        } else {
            RAGLogger.logWarn("CFVectorStoreIngestor","INGEST", "CFVS_INGESTOR_PARTIAL_FAILURE",
                    failedCount, totalSegments);
        }

        // averageTimePerBatch divides the whole elapsed time, including conversion and logging, by
        // totalBatches, which is at least 1 here because the empty case returned earlier: 300 ms
        // over 3 batches gives 100.0.
        return IngestionResult.builder()
                .totalSegments(totalSegments)
                .successfulSegments(successfulCount)
                .failedSegments(failedCount)
                .durationMs(duration)
                .errors(errors)
                .addMetadata("batchSize", batchSize)
                .addMetadata("totalBatches", totalBatches)
                .addMetadata("continueOnError", continueOnError)
                .addMetadata("averageTimePerBatch", (double) duration / totalBatches)
                .build();
    }

    /**
     * Converts a list of CFTextSegments to VectorStoreClient Struct objects.
     *
     * <p>Each segment is converted to a Struct with structure:
     * {@code {text: "...", metadata: {...}}}
     * Segments with null or empty text are skipped.
     *
     * @param segments List of CFTextSegments to convert
     * @return List of Struct objects ready to be imported into VectorStoreClient
     */
    private List<Struct> convertToVectorStoreItems(List<CFTextSegment> segments) {
        // The output can be shorter than the input because blank segments are dropped, so the
        // initial capacity is only a size hint.
        List<Struct> items = new ArrayList<>(segments.size());
        for (CFTextSegment segment : segments) {
            Struct item = new Struct();
            String text = segment.getText();
            if (text != null && !text.isEmpty()) {
                item.put("text", text);
                Map<String, Object> metadata = segment.getMetadata();
                // Empty metadata is left out rather than sent as an empty struct, so an item may
                // have no metadata key at all.
                if (metadata != null && !metadata.isEmpty()) {
                    Struct metadataStruct = new Struct();
                    metadataStruct.putAll(metadata);
                    item.put("metadata", metadataStruct);
                }
                items.add(item);
            } else {
                RAGLogger.logWarn("CFVectorStoreIngestor","CONVERT", "Skipping segment with null or empty text. Metadata: " + segment.getMetadata());
            }
        }
        return items;
    }

    /**
     * Returns the ingestion statistics for this ingestor instance.
     *
     * @return IngestionStats containing aggregated statistics
     */
    @Override
    public IngestionStats getStats() {
        // Returns the live shared object rather than a copy, so callers see later updates.
        return stats;
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call flip the flag and log. Later calls do nothing,
        // and the client is not closed here.
        if (closed.compareAndSet(false, true)) {
            RAGLogger.logDebug("CFVectorStoreIngestor","CLOSE", "INGESTOR_CLOSED");
        }
    }

    /**
     * Returns a string representation of this ingestor.
     *
     * @return String description of the ingestor
     */
    @Override
    public String toString() {
        // stats is formatted with its own toString, so this string includes the current totals.
        return String.format(
                "CFVectorStoreIngestor{batchSize=%d, continueOnError=%s, closed=%s, stats=%s}",
                batchSize,
                continueOnError,
                closed.get(),
                stats
        );
    }
}
