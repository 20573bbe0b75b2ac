/*
 * Ingests lists of segments into an embedding store through a LangChain4j ingestor that is built
 * once over the given model and store. Each call converts the segments, cuts them into fixed-size
 * batches and rebuilds each batch as documents before handing it over. The outcome of each batch
 * is added both to a result for that call and to an IngestionStats object that builds up across
 * every call. When continueOnError is false, the first failing batch aborts the call; otherwise
 * the failure is recorded and later batches still run. After close, ingest refuses work.
 */
package coldfusion.ai.data.ingest.impl;

import coldfusion.ai.data.adapter.LangChain4jAdapter;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.data.ingest.IngestionResult;
import coldfusion.ai.data.ingest.IngestionStats;
import coldfusion.ai.data.ingest.InternalEmbeddingStoreIngestor;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.exception.SegmentIngestionException;
import coldfusion.ai.rag.logging.RAGLogger;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultEmbeddingStoreIngestor implements InternalEmbeddingStoreIngestor {
    /**
     * Inclusive bounds on batchSize, checked once in the constructor: 1 and 1000 pass, 0 and 1001
     * are rejected.
     */
    private static final int MIN_BATCH_SIZE = 1;
    private static final int MAX_BATCH_SIZE = 1000;
    /**
     * A progress line is logged only when the completed percentage has risen at least this many
     * points since the last logged value.
     */
    private static final int PROGRESS_LOG_THRESHOLD_PERCENT = 10;
    private static final int PERCENTAGE_MULTIPLIER = 100;

    private final EmbeddingModel embeddingModel;
    private final EmbeddingStore<TextSegment> embeddingStore;
    private final int batchSize;
    private final boolean continueOnError;
    /**
     * Atomic so that close can flip it with getAndSet and log only on the first call, while
     * checkNotClosed just reads it.
     */
    private final AtomicBoolean closed;
    /**
     * Never reset, so its counts cover every ingest call made on this instance.
     */
    private final IngestionStats stats;
    private final EmbeddingStoreIngestor langchain4jIngestor;

    public DefaultEmbeddingStoreIngestor(EmbeddingModel embeddingModel,
            EmbeddingStore<TextSegment> embeddingStore,
            int batchSize,
            boolean continueOnError) {
        this.closed = new AtomicBoolean(false);
        this.stats = new IngestionStats();

        if (embeddingModel == null) {
            throw new IllegalArgumentException(RAGException.getMessage("INGEST_EMBEDDING_MODEL_NULL"));
        }
        if (embeddingStore == null) {
            throw new IllegalArgumentException(RAGException.getMessage("INGEST_EMBEDDING_STORE_NULL"));
        }
        if (batchSize < MIN_BATCH_SIZE || batchSize > MAX_BATCH_SIZE) {
            throw new IllegalArgumentException(RAGException.getMessage("INGEST_BATCH_SIZE_INVALID", batchSize));
        }

        this.embeddingModel = embeddingModel;
        this.embeddingStore = embeddingStore;
        this.batchSize = batchSize;
        this.continueOnError = continueOnError;
        // Only the model and store are set on this builder, and ingestBatch passes every batch to
        // this one instance.
        this.langchain4jIngestor = EmbeddingStoreIngestor.builder()
                .embeddingModel(embeddingModel)
                .embeddingStore(embeddingStore)
                .build();
        RAGLogger.logDebug("DefaultEmbeddingStoreIngestor", "INIT", "INGESTOR_CREATED", batchSize, continueOnError);
    }

    @Override
    public IngestionResult ingest(List<CFTextSegment> segments) {
        // The closed check runs before input validation, so a closed ingestor throws
        // IllegalStateException even for a null list.
        checkNotClosed();

        // Rejecting empty input also keeps totalSegments above zero for the percentage division
        // further down.
        if (segments == null || segments.isEmpty()) {
            throw new SegmentIngestionException(RAGException.getMessage("INGEST_SEGMENTS_NULL"));
        }

        long startTime = System.currentTimeMillis();
        int totalSegments = segments.size();
        int successfulCount = 0;
        int failedCount = 0;
        List<String> errors = new ArrayList<>();
        int lastLoggedPercent = 0;

        RAGLogger.logInfo("DefaultEmbeddingStoreIngestor", "INGEST", "INGESTOR_INGEST_START", totalSegments);

        try {
            // Batching below indexes this list by totalSegments, so it relies on the conversion
            // returning one entry per input segment.
            List<TextSegment> langchain4jSegments = LangChain4jAdapter.convertToLangChain4jSegments(segments);

            // Rounds up so the last batch takes the remainder: 2500 segments with batchSize 1000
            // give 3 batches, and the last one covers indexes 2000 to 2499.
            int totalBatches = (int) Math.ceil((double) totalSegments / batchSize);

            for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
                int start = batchIndex * batchSize;
                int end = Math.min(start + batchSize, totalSegments);
                // subList is a view over the converted list, so no segments are copied for a
                // batch.
                List<TextSegment> batch = langchain4jSegments.subList(start, end);

                long batchStartTime = System.currentTimeMillis();
                RAGLogger.logDebug("DefaultEmbeddingStoreIngestor", "BATCH", "INGESTOR_BATCH_START", batchIndex + 1, totalBatches, batch.size());

                try {
                    ingestBatch(batch);
                    // Counts are added only after ingestBatch returns, so a batch counts entirely
                    // as successful or entirely as failed, never partly.
                    successfulCount += batch.size();
                    for (int i = 0; i < batch.size(); i++) {
                        stats.recordSuccess();
                    }

                    long batchDuration = System.currentTimeMillis() - batchStartTime;
                    // Batch durations go into stats only for batches that succeed.
                    stats.recordBatchDuration(batchDuration);
                    RAGLogger.logDebug("DefaultEmbeddingStoreIngestor", "BATCH", "INGESTOR_BATCH_COMPLETE", batchIndex + 1, batchDuration);

                } catch (Exception e) {
                    long batchDuration = System.currentTimeMillis() - batchStartTime;
                    // With continueOnError off, the call ends here with no result returned, so
                    // earlier successes show only in stats; the catch for
                    // SegmentIngestionException below rethrows this exception unchanged.
                    if (!continueOnError) {
                        throw new SegmentIngestionException(RAGException.getMessage("INGEST_FAILED"), e);
                    }

                    failedCount += batch.size();
                    for (int i = 0; i < batch.size(); i++) {
                        stats.recordFailure();
                    }
                    // For example, a third batch that fails gives the text "Batch 3 failed: "
                    // followed by the exception message.
                    String errorMsg = String.format("Batch %d failed: %s", batchIndex + 1, e.getMessage());
                    errors.add(errorMsg);
                    RAGLogger.logError("DefaultEmbeddingStoreIngestor", "BATCH", "INGESTOR_BATCH_ERROR", e, batchDuration, batchIndex + 1, e.getMessage());
                }

                // This runs after failed batches too. With 2500 segments and batchSize 1000, the
                // ends 1000, 2000 and 2500 give 40, 80 and 100 percent, and each of these is
                // logged.
                int currentPercent = (end * PERCENTAGE_MULTIPLIER) / totalSegments;
                if (currentPercent >= lastLoggedPercent + PROGRESS_LOG_THRESHOLD_PERCENT) {
                    RAGLogger.logInfo("DefaultEmbeddingStoreIngestor", "PROGRESS", "INGESTOR_INGEST_PROGRESS", end, totalSegments, currentPercent);
                    lastLoggedPercent = currentPercent;
                }
            }

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo("DefaultEmbeddingStoreIngestor", "INGEST", "INGESTOR_INGEST_COMPLETE", successfulCount, failedCount, duration);

            return IngestionResult.builder()
                    .totalSegments(totalSegments)
                    .successfulSegments(successfulCount)
                    .failedSegments(failedCount)
                    .durationMs(duration)
                    .errors(errors)
                    .addMetadata("batchSize", batchSize)
                    .addMetadata("totalBatches", totalBatches)
                    .addMetadata("continueOnError", continueOnError)
                    .build();

        } catch (SegmentIngestionException e) {
            throw e;
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError("DefaultEmbeddingStoreIngestor", "INGEST", "INGESTOR_INGEST_ERROR", e, duration, successfulCount, e.getMessage());
            throw new SegmentIngestionException(RAGException.getMessage("INGEST_FAILED"), e);
        }
    }

    private void ingestBatch(List<TextSegment> batch) {
        // ingest never gets here, since each slice it builds holds at least one segment.
        if (batch == null || batch.isEmpty()) {
            throw new IllegalArgumentException("Batch cannot be null or empty");
        }

        List<dev.langchain4j.data.document.Document> documents =
                new ArrayList<>(batch.size());

        for (TextSegment segment : batch) {
            // A segment without metadata gets a new empty Metadata, so Document.from always
            // receives a non-null value.
            dev.langchain4j.data.document.Metadata metadata =
                    segment.metadata() != null ? segment.metadata() : new dev.langchain4j.data.document.Metadata();

            // Each segment becomes exactly one document with its text unchanged.
            dev.langchain4j.data.document.Document document =
                    dev.langchain4j.data.document.Document.from(segment.text(), metadata);

            documents.add(document);
        }

        // The whole batch goes in one call, so any exception from it fails the whole batch in
        // ingest's catch.
        langchain4jIngestor.ingest(documents);
    }

    @Override
    public IngestionStats getStats() {
        // Returns the same instance that ingest keeps updating, not a snapshot.
        return stats;
    }

    @Override
    public void close() {
        // Only the first call logs; later calls do nothing. Neither the model nor the store is
        // closed here.
        if (!closed.getAndSet(true)) {
            RAGLogger.logDebug("DefaultEmbeddingStoreIngestor", "CLOSE", "INGESTOR_CLOSED");
        }
    }

    private void checkNotClosed() {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("INGEST_CLOSED"));
        }
    }
}
