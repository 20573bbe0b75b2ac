/*
 * Runs a chunked batch job over every source a document loader discovers: each source is loaded,
 * optionally passed through a UDF document transformer, split into text segments, and optionally
 * run through a UDF segment transformer, and the segments of each chunk of documents are then
 * ingested in one call. processPipeline builds a PipelineConfig from the caller's struct, plus a
 * DocumentBatchReader, a PipelineItemProcessor and a PipelineItemWriter, and BatchJobBuilder
 * drives them, optionally on a fixed thread pool. The processor and writer share one
 * PipelineStatistics, whose synchronized counters and per-stage StageAggregate objects feed the
 * returned result struct and, once the job ends or fails, the phase summaries given to an optional
 * PhaseTracker. An optional DocumentJourneyTracker follows each document by a doc_id that the
 * processor stamps into every segment's metadata and the writer reads back.
 */
package coldfusion.ai.document;

import coldfusion.ai.batch.BatchExecutionResult;
import coldfusion.ai.batch.BatchItemProcessor;
import coldfusion.ai.batch.BatchItemWriter;
import coldfusion.ai.batch.BatchJobBuilder;
import coldfusion.ai.batch.adapter.DocumentBatchItem;
import coldfusion.ai.batch.adapter.DocumentBatchProcessor;
import coldfusion.ai.batch.adapter.DocumentBatchReader;
import coldfusion.ai.batch.adapter.SegmentBatchItem;
import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.data.loader.InternalDocumentLoader;
import coldfusion.ai.data.loader.impl.AbstractDocumentLoader;
import coldfusion.ai.data.splitter.InternalDocumentSplitter;
import coldfusion.ai.rag.consumer.DocumentPipelineBatchConfigConsumer;
import coldfusion.ai.rag.consumer.DocumentSplitterConfigConsumer;
import coldfusion.ai.rag.exception.DocumentLoadingException;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.factory.RAGComponentFactory;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.model.DocumentPipelineBatchConfig;
import coldfusion.ai.rag.model.DocumentSplitterConfig;
import coldfusion.ai.rag.monitor.DocumentJourneyTracker;
import coldfusion.ai.rag.monitor.PhaseTracker;
import coldfusion.ai.rag.monitor.RAGMonitoringHelper;
import coldfusion.ai.rag.pipeline.RAGPipelineBuilder;
import coldfusion.ai.rag.udf.CFUDFDocumentTransformer;
import coldfusion.ai.rag.udf.CFUDFTextSegmentTransformer;
import coldfusion.ai.util.StructBuilder;
import coldfusion.ai.util.VectorStoreExtractor;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.RagPhaseSummary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Processes entire document pipeline: load → transform → split → ingest.
 */
public class DocumentPipelineProcessor {

    /**
     * Component label passed to the run-level RAGLogger calls in processPipeline and
     * shutdownExecutor; per-item and per-chunk logs use "PIPELINE_ITEM" and "PIPELINE_WRITER"
     * instead.
     */
    private static final String OPERATION = "DOCUMENT_PIPELINE";

    /**
     * Runs the pipeline with no PhaseTracker and no DocumentJourneyTracker. Both are null-checked
     * wherever they are used, so no phase summaries are emitted and no document journeys are
     * recorded.
     */
    public Struct processPipeline(InternalDocumentLoader loader,
                                  Struct operationConfig,
                                  Struct originalConfig) throws Exception {
        return processPipeline(loader, operationConfig, originalConfig, null, null);
    }

    /**
     * Returns a struct of document and segment counts, duration and status. Any exception raised
     * in here is logged with the elapsed time and rethrown as a DocumentLoadingException: config
     * extraction, source discovery, building the processor, the batch job itself, or a writer
     * abort.
     */
    public Struct processPipeline(InternalDocumentLoader loader,
                                  Struct operationConfig,
                                  Struct originalConfig,
                                  PhaseTracker tracker,
                                  DocumentJourneyTracker journeyTracker) throws Exception {
        // One start time serves three purposes: totalDurationMs in the empty result,
        // totalDurationMs in the success result, and the duration logged on failure.
        long startTime = System.currentTimeMillis();

        RAGLogger.logInfo(
            "DocumentPipelineProcessor",
            OPERATION,
            "PIPELINE_START"
        );

        try {
            // Config is extracted before discovery, so a malformed config fails the run before any
            // source is listed.
            PipelineConfig config = extractPipelineConfig(originalConfig);

            List<AbstractDocumentLoader.SourceDescriptor> sources =
                loader.discoverAllSources(operationConfig);

            RAGLogger.logInfo(
                "DocumentPipelineProcessor",
                OPERATION,
                "PIPELINE_SOURCES_DISCOVERED",
                sources.size()
            );

            // With no sources, no reader, processor, writer or thread pool is created, and the
            // PhaseTracker receives no phases.
            if (sources.isEmpty()) {
                return buildEmptyResult(startTime);
            }

            // The "path" value is trimmed, and a blank value becomes null through stringValue. It
            // serves only as a label on the loading and ingestion stage summaries.
            String sourcePath = operationConfig != null
                ? stringValue(operationConfig.get("path"))
                : null;
            // Simple class name of the configured vector store, or null. It labels the ingestion
            // stage and is recorded as each document's source node in the journey tracker.
            String sourceNode = resolveSourceNodeId(config.ingestionConfig);
            // A single statistics object is shared by the processor and the writer. In parallel
            // mode several pool threads update it at once, which is why its counters and
            // aggregates are synchronized.
            PipelineStatistics statistics = new PipelineStatistics(config, sourcePath, sourceNode);

            DocumentBatchReader reader = new DocumentBatchReader(sources);

            PipelineItemProcessor pipelineProcessor = new PipelineItemProcessor(
                loader,
                config,
                operationConfig,
                statistics,
                journeyTracker
            );

            // The request monitor data and its active AI service stat are captured here, on the
            // calling thread. The writer re-attaches them on whatever thread runs write, when that
            // thread has none of its own.
            RequestMonitorData requestMonitorData = RequestMonitorData.getCurrent();
            PipelineItemWriter pipelineWriter = new PipelineItemWriter(
                config.ingestionConfig,
                statistics,
                requestMonitorData,
                requestMonitorData != null
                    ? requestMonitorData.getActiveAIServiceStat()
                    : null,
                journeyTracker,
                sourceNode
            );

            // The executor stays null unless parallel is set, and null is what the job builder
            // receives. Executors.newFixedThreadPool throws IllegalArgumentException when
            // maxThreads is zero or negative, and the outer catch wraps that.
            ExecutorService executor = null;
            if (config.parallel) {
                executor = Executors.newFixedThreadPool(config.maxThreads);
                RAGLogger.logInfo(
                    "DocumentPipelineProcessor",
                    OPERATION,
                    "PIPELINE_PARALLEL_ENABLED",
                    config.maxThreads
                );
            }

            // Guards against emitting phases twice: they are emitted once after a successful run,
            // or once in the catch block if anything before that point throws.
            boolean aggregatePhasesEmitted = false;
            try {
                // The chunk size comes from the validated batch config. The continueOnError flag
                // given to the job is the pipeline-level one, which is separate from the ingestion
                // struct's own "continueonerror" key checked in the writer.
                BatchExecutionResult result = BatchJobBuilder.create("document-pipeline")
                    .reader(reader)
                    .processor(pipelineProcessor)
                    .writer(pipelineWriter)
                    .chunkSize(config.getBatchSize())
                    .executorService(executor)
                    .parallel(config.parallel)
                    .continueOnError(config.isContinueOnError())
                    .execute();

                // Phases are emitted before the result struct is built, so the tracker already
                // holds them if building the result throws.
                emitAggregatePhases(tracker, statistics);
                aggregatePhasesEmitted = true;

                return buildSuccessResult(result, statistics, startTime);
            } catch (Exception e) {
                // On failure, the stage data gathered up to that point is still reported, so a
                // tracker can show which stage broke.
                if (!aggregatePhasesEmitted) {
                    emitAggregatePhases(tracker, statistics);
                }
                // Rethrown unchanged here; the outer catch then logs it and wraps it. The finally
                // block below runs before that happens.
                throw e;
            } finally {
                // The pool is shut down on both success and failure. This happens inside the inner
                // try, so its wait of up to 120 seconds counts toward the logged failure duration.
                if (executor != null) {
                    shutdownExecutor(executor);
                }
            }

        } catch (Exception e) {
            // Every failure, including a RuntimeException raised by the writer when ingestion
            // aborts, is reported as a single DocumentLoadingException whose message carries the
            // cause's message.
            long duration = System.currentTimeMillis() - startTime;

            RAGLogger.logError(
                "DocumentPipelineProcessor",
                OPERATION,
                "PIPELINE_FAILED",
                e,
                duration,
                e.getMessage()
            );

            throw new DocumentLoadingException(
                RAGException.getMessage(
                    "PIPELINE_PROCESSING_FAILED", e.getMessage()
                ),
                e
            );
        }
    }

    /**
     * Does nothing unless a tracker is present, enabled and holds a pipeline summary. Otherwise it
     * adds one summary per stage, in the fixed order loading, document transformation, splitting,
     * segment transformation, ingestion. A stage that recorded nothing yields null and is left
     * out; with no document transformer configured, for example, document_transformation is never
     * touched and is omitted.
     */
    private static void emitAggregatePhases(PhaseTracker tracker, PipelineStatistics statistics) {
        if (tracker == null
                || !tracker.isEnabled()
                || tracker.getPipelineSummary() == null
                || statistics == null) {
            return;
        }

        for (StageAggregate aggregate : statistics.getOrderedAggregates()) {
            RagPhaseSummary phase = aggregate.toPhaseSummary();
            if (phase != null) {
                tracker.getPipelineSummary().addPhaseSummary(phase);
            }
        }
    }

    /**
     * originalConfig must be non-null, because containsKey and get are called on it directly.
     * Casting errors on the transformer or maxThreads entries surface as exceptions that
     * processPipeline wraps.
     */
    private PipelineConfig extractPipelineConfig(Struct config) {
        // Batch and splitter settings are validated and filled
        // through their config consumers.

        PipelineConfig pipelineConfigObj = new PipelineConfig();

        // Three sub-structs are derived from the same original struct: one each for the splitter,
        // the ingestor and the batch job.
        Struct splitterConfig = RAGPipelineBuilder.buildSplitterConfig(config);
        Struct ingestorConfig = RAGPipelineBuilder.buildIngestorConfig(config);
        Struct pipelineConfig = RAGPipelineBuilder.buildPipelineConfig(config);

        // The consumer validates the batch struct and yields the batch size and continueOnError
        // used by the job and by PipelineItemProcessor.
        pipelineConfigObj.batchConfig = DocumentPipelineBatchConfigConsumer.INSTANCE
            .validateAndExtract(pipelineConfig);
        pipelineConfigObj.splitterConfig = new DocumentSplitterConfig();

        // Splitter settings are copied onto a fresh DocumentSplitterConfig through the consumer's
        // field map. Each document later gets its own splitter built from this one object.
        ValidatorFiller.INSTANCE.fillObject(
            pipelineConfigObj.splitterConfig,
            splitterConfig,
            DocumentSplitterConfigConsumer.INSTANCE.getConsumerMap()
        );

        // The value must be a UDFMethod; any other type throws ClassCastException here. The same
        // holds for textSegmentTransformer below.
        pipelineConfigObj.documentTransformer =
            config.containsKey("documentTransformer")
                ? (UDFMethod) config.get("documentTransformer")
                : null;

        pipelineConfigObj.segmentTransformer =
            config.containsKey("textSegmentTransformer")
                ? (UDFMethod) config.get("textSegmentTransformer")
                : null;

        // Parallel mode stays off unless the key is present and casts to true.
        pipelineConfigObj.parallel =
            config.containsKey("parallel") &&
                Cast._boolean(config.get("parallel"));

        // maxThreads must already be a Number; a string value throws ClassCastException. When the
        // key is absent it defaults to the processor count, for example 8 on an eight-core host.
        // It is read only when parallel is true.
        pipelineConfigObj.maxThreads = config.containsKey("maxThreads")
            ? ((Number) config.get("maxThreads")).intValue()
            : Runtime.getRuntime().availableProcessors();

        // The ingestion struct is passed to the writer as-is and is also read by
        // resolveSourceNodeId.
        pipelineConfigObj.ingestionConfig = ingestorConfig;

        return pipelineConfigObj;
    }

    /**
     * Only the empty result carries "mode". Its status is derived from zero failed and zero
     * ingested segments, the same inputs an empty but successful run would produce.
     */
    private Struct buildEmptyResult(long startTime) {
        return StructBuilder.builder()
            .put("mode", "pipeline")
            .put("documentsLoaded", 0)
            .put("segmentsCreated", 0)
            .put("segmentsIngested", 0)
            .put("documentsSkipped", 0)
            .put("documentsFailed", 0)
            .put("segmentsFailed", 0)
            .put("totalDurationMs", System.currentTimeMillis() - startTime)
            .put("status", RAGMonitoringHelper.deriveIngestionStatus(0, 0))
            .build();
    }

    /**
     * Document counts come from the batch job, segment counts from the shared statistics.
     * segmentsCreated counts segments right after splitting and before any segment transformer, so
     * it can differ from segmentsIngested plus segmentsFailed when a transformer changes the
     * segment count.
     */
    private Struct buildSuccessResult(BatchExecutionResult batchResult,
                                      PipelineStatistics stats,
                                      long startTime) {
        long totalDuration = System.currentTimeMillis() - startTime;
        // Status depends only on the segment totals, so documents that failed to load do not
        // change it by themselves.
        String status = RAGMonitoringHelper.deriveIngestionStatus(
            stats.segmentsFailed,
            stats.segmentsIngested
        );

        return StructBuilder.builder()
            .put("documentsLoaded", batchResult.getProcessedItems())
            .put("segmentsCreated", stats.totalSegments)
            .put("segmentsIngested", stats.segmentsIngested)
            .put("documentsSkipped", batchResult.getSkippedItems())
            .put("documentsFailed", batchResult.getFailedItems())
            .put("segmentsFailed", stats.segmentsFailed)
            .put("totalDurationMs", totalDuration)
            .put("status", status)
            .build();
    }

    /**
     * Stops new submissions, waits up to 120 seconds for running tasks, then interrupts whatever
     * is still running.
     */
    private void shutdownExecutor(ExecutorService executor) {
        RAGLogger.logDebug(
            "DocumentPipelineProcessor",
            OPERATION,
            "EXECUTOR_SHUTDOWN_START"
        );

        executor.shutdown();

        try {
            if (!executor.awaitTermination(120, TimeUnit.SECONDS)) {
                RAGLogger.logWarn(
                    "DocumentPipelineProcessor",
                    OPERATION,
                    "EXECUTOR_TIMEOUT",
                    "Forcing shutdown"
                );

                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If this thread is interrupted while waiting, the pool is forced down and the
            // interrupt flag is restored, so callers further up still see the interruption.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        RAGLogger.logDebug(
            "DocumentPipelineProcessor",
            OPERATION,
            "EXECUTOR_SHUTDOWN_COMPLETE"
        );
    }

    /**
     * Pipeline configuration model.
     */
    private static class PipelineConfig {
        DocumentPipelineBatchConfig batchConfig;
        DocumentSplitterConfig splitterConfig;
        
        UDFMethod documentTransformer;
        UDFMethod segmentTransformer;
        
        boolean parallel; // default false
        int maxThreads;  // defaults to the number of available processors
        int ingestorBatchSize;
        Struct ingestionConfig;

        public int getBatchSize() {
            return batchConfig.getBatchSize();
        }
        
        public boolean isContinueOnError() {
            return batchConfig.isContinueOnError();
        }
        
        public int getChunkSize() {
            return splitterConfig.getChunkSize();
        }
        
        public int getChunkOverlap() {
            return splitterConfig.getChunkOverlap();
        }
        
        public String getSplitterType() {
            return splitterConfig.getSplitterType();
        }
    }

    /**
     * Thread-safe statistics tracking.
     */
    private static class PipelineStatistics {
        /**
         * Run totals read by buildSuccessResult after the job completes. totalSegments grows once
         * per document, right after splitting; segmentsFailed also grows by a whole chunk's
         * segment count when an ingestion call throws.
         */
        long totalSegments = 0;
        long segmentsIngested = 0;
        long segmentsFailed = 0;
        /**
         * One aggregate per stage. Each aggregate guards its own counters, so stages updated from
         * different threads never contend on the same lock.
         */
        private final StageAggregate documentLoading = new StageAggregate("document_loading");
        private final StageAggregate documentTransformation = new StageAggregate("document_transformation");
        private final StageAggregate documentSplitting = new StageAggregate("document_splitting");
        private final StageAggregate segmentTransformation = new StageAggregate("segment_transformation");
        private final StageAggregate segmentIngestion = new StageAggregate("segment_ingestion");

        /**
         * Labels are set while the object is still confined to the creating thread. That is why
         * the plain setters on StageAggregate need no lock. The transformer type is recorded only
         * for stages that have a UDF configured.
         */
        PipelineStatistics(PipelineConfig config, String sourcePath, String sourceNode) {
            documentLoading.setSourcePath(sourcePath);
            documentSplitting.setSplitterDetails(
                config.getSplitterType(),
                config.getChunkSize(),
                config.getChunkOverlap()
            );
            if (config.documentTransformer != null) {
                documentTransformation.setTransformerType("udf");
            }
            if (config.segmentTransformer != null) {
                segmentTransformation.setTransformerType("udf");
            }
            segmentIngestion.setSourcePath(sourcePath);
            segmentIngestion.setVectorStore(sourceNode);
        }

        synchronized void addSegments(long count) {
            totalSegments += count;
        }

        synchronized void addIngested(long count) {
            segmentsIngested += count;
        }

        synchronized void addFailed(long count) {
            segmentsFailed += count;
        }

        /**
         * Each successful load adds exactly one document to the loading stage. A failed load
         * records its time window and error but no document count.
         */
        void recordDocumentLoad(long startTime, long endTime) {
            documentLoading.recordWindow(startTime, endTime);
            documentLoading.addDocCount(1);
        }

        void recordDocumentLoadError(long startTime, long endTime, Exception error) {
            documentLoading.recordWindow(startTime, endTime);
            documentLoading.recordError("DocumentLoadingError", error);
        }

        void recordDocumentTransform(long startTime, long endTime) {
            documentTransformation.recordWindow(startTime, endTime);
            documentTransformation.addDocCount(1);
        }

        void recordDocumentTransformError(long startTime, long endTime, Exception error) {
            documentTransformation.recordWindow(startTime, endTime);
            documentTransformation.recordError("DocumentTransformationError", error);
        }

        /**
         * Splitting counts both the document and the segments it produced. A document that splits
         * into zero segments still counts here, even though processing then skips it.
         */
        void recordDocumentSplit(long startTime, long endTime, int segmentCount) {
            documentSplitting.recordWindow(startTime, endTime);
            documentSplitting.addDocCount(1);
            documentSplitting.addSegmentCountTotal(segmentCount);
        }

        void recordDocumentSplitError(long startTime, long endTime, Exception error) {
            documentSplitting.recordWindow(startTime, endTime);
            documentSplitting.recordError("DocumentSplittingError", error);
        }

        /**
         * Segment transformation counts segments only, not documents, so its summary never carries
         * a document count.
         */
        void recordSegmentTransform(long startTime, long endTime, int segmentCount) {
            segmentTransformation.recordWindow(startTime, endTime);
            segmentTransformation.addSegmentCountTotal(segmentCount);
        }

        void recordSegmentTransformError(long startTime, long endTime, Exception error) {
            segmentTransformation.recordWindow(startTime, endTime);
            segmentTransformation.recordError("SegmentTransformationError", error);
        }

        void recordIngestion(long startTime, long endTime, int segmentCount, int failedSegments) {
            segmentIngestion.recordWindow(startTime, endTime);
            segmentIngestion.addSegmentCountTotal(segmentCount);
            segmentIngestion.addSegmentCountFailed(failedSegments);
        }

        /**
         * Every segment of the failed chunk counts as both sent and failed. For example, a
         * throwing call with 40 segments records 40 total and 40 failed, which resolves to "error"
         * when that is the stage's only activity.
         */
        void recordIngestionError(long startTime, long endTime, int segmentCount, Exception error) {
            recordIngestion(startTime, endTime, segmentCount, segmentCount);
            segmentIngestion.recordError("SegmentIngestionError", error);
        }

        /**
         * Stage order here fixes the order in which emitAggregatePhases adds phases to the
         * tracker.
         */
        List<StageAggregate> getOrderedAggregates() {
            List<StageAggregate> aggregates = new ArrayList<>(5);
            aggregates.add(documentLoading);
            aggregates.add(documentTransformation);
            aggregates.add(documentSplitting);
            aggregates.add(segmentTransformation);
            aggregates.add(segmentIngestion);
            return aggregates;
        }
    }

    /**
     * Aggregates per-document pipeline execution data into stage-level
     * summaries for the current RAG run.
     */
    private static class StageAggregate {
        /**
         * The sentinels MAX_VALUE and MIN_VALUE mean that no window has been recorded.
         * toPhaseSummary tests for them to decide whether the stage saw any activity.
         */
        private final String phaseName;
        private long earliestStart = Long.MAX_VALUE;
        private long latestEnd = Long.MIN_VALUE;
        private int docCount = 0;
        private int segmentCountTotal = 0;
        private int segmentCountFailed = 0;
        private int errorCount = 0;
        private String errorType;
        /**
         * Holds at most three error messages, in the order they occurred.
         */
        private final List<String> errorSamples = new ArrayList<>();
        private String sourcePath;
        private String splitterType;
        private Integer chunkSize;
        private Integer chunkOverlap;
        private String transformerType;
        private String vectorStore;

        StageAggregate(String phaseName) {
            this.phaseName = phaseName;
        }

        /**
         * Merges every recorded window into one span from the earliest start to the latest end, so
         * the duration is wall-clock coverage rather than a sum. For example, windows 100–150 and
         * 120–300 give 100–300, a 200 ms duration. Non-positive starts are ignored, and an end is
         * accepted only if it is positive and not before its own start.
         */
        synchronized void recordWindow(long startTime, long endTime) {
            if (startTime > 0) {
                earliestStart = Math.min(earliestStart, startTime);
            }
            if (endTime >= startTime && endTime > 0) {
                latestEnd = Math.max(latestEnd, endTime);
            }
        }

        synchronized void addDocCount(int count) {
            docCount += count;
        }

        synchronized void addSegmentCountTotal(int count) {
            segmentCountTotal += count;
        }

        synchronized void addSegmentCountFailed(int count) {
            segmentCountFailed += count;
        }

        /**
         * Every error increments the count. The type label is the first one seen, and messages are
         * sampled only while fewer than three are kept; errors with a null message are counted but
         * not sampled.
         */
        synchronized void recordError(String type, Exception error) {
            errorCount++;
            if (errorType == null) {
                errorType = type;
            }
            if (error != null && error.getMessage() != null && errorSamples.size() < 3) {
                errorSamples.add(error.getMessage());
            }
        }

        /**
         * These setters are unsynchronized. They are called only from the PipelineStatistics
         * constructor, before the object is shared.
         */
        void setSourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
        }

        void setSplitterDetails(String splitterType, int chunkSize, int chunkOverlap) {
            this.splitterType = splitterType;
            this.chunkSize = chunkSize;
            this.chunkOverlap = chunkOverlap;
        }

        void setTransformerType(String transformerType) {
            this.transformerType = transformerType;
        }

        void setVectorStore(String vectorStore) {
            this.vectorStore = vectorStore;
        }

        /**
         * Returns null for a stage with no windows, counts or errors. Otherwise the phase gets a
         * fresh eight-character random id, a time span, a status, and only those optional fields
         * that were set or are positive.
         */
        synchronized RagPhaseSummary toPhaseSummary() {
            if (earliestStart == Long.MAX_VALUE
                && latestEnd == Long.MIN_VALUE
                && docCount == 0
                && segmentCountTotal == 0
                && errorCount == 0) {
                return null;
            }

            RagPhaseSummary phase = new RagPhaseSummary(phaseName);
            phase.setPhaseId("phase_" + UUID.randomUUID().toString().substring(0, 8));

            // With no start recorded, the start becomes 0. With no end, the end equals the start,
            // so the duration is 0 rather than negative.
            long start = earliestStart == Long.MAX_VALUE ? 0L : earliestStart;
            long end = latestEnd == Long.MIN_VALUE ? start : latestEnd;
            phase.setStartTime(start);
            phase.setEndTime(end);
            phase.setDurationMs(Math.max(0L, end - start));
            phase.setStatus(resolveStatus());

            if (docCount > 0) {
                phase.setDocCount(docCount);
            }
            if (segmentCountTotal > 0) {
                phase.setSegmentCountTotal(segmentCountTotal);
            }
            if (segmentCountFailed > 0) {
                phase.setSegmentCountFailed(segmentCountFailed);
            }
            if (sourcePath != null) {
                phase.setSourcePath(sourcePath);
            }
            if (splitterType != null) {
                phase.setSplitterType(splitterType);
            }
            if (chunkSize != null) {
                phase.setChunkSize(chunkSize);
            }
            if (chunkOverlap != null) {
                phase.setChunkOverlap(chunkOverlap);
            }
            if (transformerType != null) {
                phase.setTransformerType(transformerType);
            }
            if (vectorStore != null) {
                phase.setVectorStore(vectorStore);
            }
            if (errorCount > 0) {
                phase.setErrorType(errorType);
                phase.setErrorCount(errorCount);
                if (!errorSamples.isEmpty()) {
                    phase.setError(errorSamples.get(0));
                    phase.setErrorSamples(new ArrayList<>(errorSamples));
                }
            }
            return phase;
        }

        /**
         * Segment failures decide the status first. For example, 10 total with 3 failed gives
         * "partial_failure", and 10 with 10 failed gives "error". Without segment failures, any
         * error gives "error" only when the stage counted no documents and no segments, and
         * "partial_failure" otherwise.
         */
        private String resolveStatus() {
            if (segmentCountFailed > 0 && segmentCountTotal > segmentCountFailed) {
                return "partial_failure";
            }
            if (segmentCountFailed > 0 && segmentCountTotal == segmentCountFailed) {
                return "error";
            }
            if (errorCount > 0) {
                return docCount <= 0 && segmentCountTotal <= 0 ? "error" : "partial_failure";
            }
            return "success";
        }
    }

    /**
     * Immutable identity built once per loaded document by resolveDocumentIdentity. docId is null
     * only when neither a path nor a name could be found, and that turns off journey tracking and
     * segment enrichment for the document.
     */
    private static final class DocumentIdentity {
        private final String docId;
        private final String docName;
        private final String docPath;
        private final Long fileSize;
        private final String fileType;

        private DocumentIdentity(String docId,
                                 String docName,
                                 String docPath,
                                 Long fileSize,
                                 String fileType) {
            this.docId = docId;
            this.docName = docName;
            this.docPath = docPath;
            this.fileSize = fileSize;
            this.fileType = fileType;
        }
    }

    /**
     * Per-document pipeline: load → transform → split.
     */
    private static class PipelineItemProcessor
            implements BatchItemProcessor<DocumentBatchItem, SegmentBatchItem> {

        private final DocumentBatchProcessor docLoader;
        private final PipelineConfig config;
        private final PipelineStatistics statistics;
        private final DocumentJourneyTracker journeyTracker;

        /**
         * Created once per run and, in parallel mode, shared by every pool thread that calls
         * process.
         */
        CFUDFDocumentTransformer docTransformer;
        CFUDFTextSegmentTransformer segmentTransformer;

        /**
         * Captured on the thread that builds the processor. process sets it as current on
         * whichever thread runs it, so the loader and the UDF transformers see the caller's
         * context.
         */
        FusionContext context;

        PipelineItemProcessor(InternalDocumentLoader loader,
                              PipelineConfig config,
                              Struct operationConfig,
                              PipelineStatistics statistics,
                              DocumentJourneyTracker journeyTracker) {

            // DocumentBatchProcessor needs the concrete AbstractDocumentLoader. Any other loader
            // fails construction, and processPipeline wraps that failure.
            if (loader instanceof AbstractDocumentLoader) {
                this.docLoader = new DocumentBatchProcessor(
                    (AbstractDocumentLoader) loader,
                    operationConfig
                );
                this.config = config;
                this.statistics = statistics;
                this.journeyTracker = journeyTracker;

                if (config.documentTransformer != null) {
                    Struct transformConfig = StructBuilder.of(
                        "transformerUDF",
                        config.documentTransformer
                    );

                    docTransformer = RAGComponentFactory.getInstance()
                        .createDocumentTransformer(transformConfig);
                }

                if (config.segmentTransformer != null) {
                    Struct transformConfig = StructBuilder.of(
                        "transformerUDF",
                        config.segmentTransformer
                    );

                    segmentTransformer = RAGComponentFactory.getInstance()
                        .createTextSegmentTransformer(transformConfig);
                }

                context = FusionContext.getCurrent();


            } else {
                throw new IllegalArgumentException(
                    "Pipeline requires AbstractDocumentLoader, got: " +
                        loader.getClass().getName()
                );
            }
        }

        @Override
        public SegmentBatchItem process(DocumentBatchItem item) throws Exception {
            try {
                // Must run before loading and transforming, because pool threads otherwise start
                // without the caller's FusionContext.
                FusionContext.setCurrent(context);
                long loadStartTime = System.currentTimeMillis();
                DocumentBatchItem loadedItem;
                long loadEndTime;
                try {
                    // A load exception is recorded in the loading stage, then rethrown to the
                    // outer catch, which applies continueOnError.
                    loadedItem = docLoader.process(item);
                    loadEndTime = System.currentTimeMillis();
                } catch (Exception e) {
                    statistics.recordDocumentLoadError(loadStartTime, System.currentTimeMillis(), e);
                    throw e;
                }
                // A load that returns nothing is skipped with a warning and is not recorded in the
                // loading stage at all.
                if (loadedItem == null || loadedItem.getData() == null) {
                    RAGLogger.logWarn(
                        "DocumentPipelineProcessor",
                        "PIPELINE_ITEM",
                        "LOAD_FAILED",
                        item.getIdentifier()
                    );
                    return null;
                }
                statistics.recordDocumentLoad(loadStartTime, loadEndTime);

                CFDocument doc = loadedItem.getData();
                // Identity comes from the document's metadata, falling back to the batch item's
                // identifier for the path.
                DocumentIdentity identity = resolveDocumentIdentity(doc, item.getIdentifier());
                // Start tracking the document's journey as soon as it is loaded
                if (journeyTracker != null && identity.docId != null) {
                    journeyTracker.trackDocument(identity.docId, identity.docName, identity.fileSize, identity.fileType);
                }

                // Transform document if transformer provided
                if (docTransformer != null) {
                    long transformStartTime = System.currentTimeMillis();
                    try {
                        doc = docTransformer.transform(doc);
                        statistics.recordDocumentTransform(transformStartTime, System.currentTimeMillis());
                    } catch (Exception e) {
                        statistics.recordDocumentTransformError(transformStartTime, System.currentTimeMillis(), e);

                        RAGLogger.logError(
                            "DocumentPipelineProcessor",
                            "PIPELINE_ITEM",
                            "DOC_TRANSFORM_FAILED",
                            e,
                            item.getIdentifier(),
                            e.getMessage()
                        );

                        // Error handling based on continueOnError config
                        if (!config.isContinueOnError()) {
                            // Rethrown to the outer catch, which logs the failure a second time as
                            // PROCESSING_FAILED before propagating it.
                            throw e;
                        }
                    }
                }

                // A new splitter is created per document from the shared config, so no splitter
                // instance is shared between pool threads.
                InternalDocumentSplitter splitter = RAGComponentFactory.getInstance().createInternalDocumentSplitter(config.splitterConfig);

                long splitStartTime = System.currentTimeMillis();
                List<CFTextSegment> segments;
                try {
                    segments = splitter.splitDocument(doc);
                    // Enrichment runs inside the split try, so an enrichment failure is recorded
                    // as a splitting error.
                    segments = enrichSegmentsWithJourneyMetadata(segments, identity);
                    statistics.recordDocumentSplit(splitStartTime, System.currentTimeMillis(), segments.size());
                } catch (Exception e) {
                    statistics.recordDocumentSplitError(splitStartTime, System.currentTimeMillis(), e);
                    throw e;
                }

                // Split statistics were already recorded for this document with zero segments, but
                // it is skipped before reaching the segment totals or the writer.
                if (segments.isEmpty()) {
                    RAGLogger.logWarn(
                        "DocumentPipelineProcessor",
                        "PIPELINE_ITEM",
                        "NO_SEGMENTS",
                        item.getIdentifier()
                    );
                    return null;
                }

                // Both the run total and the journey statistics use the segments as split, before
                // any segment transformer runs.
                statistics.addSegments(segments.size());
                updateSegmentStats(journeyTracker, identity.docId, segments, config.getChunkOverlap());

                if (segmentTransformer != null) {
                    long transformStartTime = System.currentTimeMillis();
                    try {
                        // Transformer output is enriched again because returned segments may lack
                        // doc_id. The copy keeps any existing path or file name but always
                        // overwrites doc_id. On failure with continueOnError, the already enriched
                        // untransformed segments go forward.
                        segments = segmentTransformer.transformAll(segments);
                        segments = enrichSegmentsWithJourneyMetadata(segments, identity);
                        statistics.recordSegmentTransform(transformStartTime, System.currentTimeMillis(), segments.size());
                    } catch (Exception e) {
                        statistics.recordSegmentTransformError(transformStartTime, System.currentTimeMillis(), e);
                        RAGLogger.logError(
                            "DocumentPipelineProcessor",
                            "PIPELINE_ITEM",
                            "SEGMENT_TRANSFORM_FAILED",
                            e,
                            item.getIdentifier(),
                            e.getMessage()
                        );
                        if (!config.isContinueOnError()) {
                            throw e;
                        }
                    }
                }

                // Return batch item for writer
                SegmentBatchItem segmentItem = new SegmentBatchItem(item.getIdentifier(), segments);

                RAGLogger.logDebug(
                    "DocumentPipelineProcessor",
                    "PIPELINE_ITEM",
                    "PROCESSED",
                    String.format("doc=%s, segments=%d (ready for batch ingestion)", item.getIdentifier(), segments.size())
                );

                return segmentItem;

            } catch (Exception e) {

                // Catches failures from every step, including those already logged by the
                // transform handlers. With continueOnError set, a load or split failure skips only
                // this document instead of failing the job.
                RAGLogger.logError(
                    "DocumentPipelineProcessor",
                    "PIPELINE_ITEM",
                    "PROCESSING_FAILED",
                    e,
                    item.getIdentifier(),
                    e.getMessage()
                );

                if (!config.isContinueOnError()) {
                    throw e;
                }

                return null;
            }
        }
    }

    // ========================================================================
    // BATCH PATTERN - Writer
    // ========================================================================

    /**
     * Pipeline writer - accumulates segments from the documents of a chunk and ingests them in a single batch.
     */
    private static class PipelineItemWriter implements BatchItemWriter<SegmentBatchItem> {

        private final Struct ingestionConfig;

        private final PipelineStatistics statistics;
        private final RequestMonitorData requestMonitorData;
        private final AIServiceStat aiServiceStat;
        private final DocumentJourneyTracker journeyTracker;
        private final String sourceNode;

        PipelineItemWriter(Struct config,
                           PipelineStatistics statistics,
                           RequestMonitorData requestMonitorData,
                           AIServiceStat aiServiceStat,
                           DocumentJourneyTracker journeyTracker,
                           String sourceNode) {
            this.ingestionConfig = config;
            this.statistics = statistics;
            this.requestMonitorData = requestMonitorData;
            this.aiServiceStat = aiServiceStat;
            this.journeyTracker = journeyTracker;
            this.sourceNode = sourceNode;
        }

        @Override
        public void write(List<SegmentBatchItem> items) {
            // Request monitor data is attached only when this thread has none. In that case it is
            // detached in finally, so a pool thread does not keep the caller's data.
            RequestMonitorData existingRmd = RequestMonitorData.getCurrent();
            boolean attachedRmd = false;
            if (existingRmd == null && requestMonitorData != null) {
                RequestMonitorData.attachToCurrentThread(requestMonitorData);
                attachedRmd = true;
            }

            RequestMonitorData currentRmd = RequestMonitorData.getCurrent();
            AIServiceStat previousActiveAIStat = currentRmd != null
                ? currentRmd.getActiveAIServiceStat()
                : null;
            boolean swappedActiveAIStat = false;
            // Makes the AI service stat that was active when the pipeline started the active one
            // while ingestion runs. The previous stat is restored in finally.
            if (currentRmd != null
                && aiServiceStat != null
                && currentRmd.getActiveAIServiceStat() != aiServiceStat) {
                currentRmd.setActiveAIServiceStat(aiServiceStat);
                swappedActiveAIStat = true;
            }

            try {
                // Collect all segments from all documents in this batch
                List<CFTextSegment> allSegments = new ArrayList<>();
                int totalDocs = 0;

                // totalDocs counts only documents that contributed segments. It is used solely in
                // log messages.
                for (SegmentBatchItem item : items) {
                    if (item != null && item.getData() != null) {
                        allSegments.addAll(item.getData());
                        totalDocs++;
                    }
                }

                // A chunk whose documents were all skipped causes no ingestion call and records no
                // ingestion statistics.
                if (allSegments.isEmpty()) {
                    RAGLogger.logWarn(
                        "DocumentPipelineProcessor",
                        "PIPELINE_WRITER",
                        "NO_SEGMENTS_TO_INGEST",
                        String.format("docs=%d", totalDocs)
                    );
                    return;
                }

                long ingestStartTime = System.currentTimeMillis();

                try {
                    // The result must hold numeric "successfulSegments" and "failedSegments". If
                    // either is missing, the cast value is null and calling longValue throws a
                    // NullPointerException, which the catch below handles as a failed chunk.
                    Struct ingestResult = DocumentProcessingServiceImpl.getInstance()
                        .ingestSegmentsInternal(allSegments, ingestionConfig);

                    long successfulSegments = ((Number) ingestResult.get("successfulSegments")).longValue();
                    long failedSegments = ((Number) ingestResult.get("failedSegments")).longValue();

                    statistics.addIngested(successfulSegments);
                    statistics.addFailed(failedSegments);
                    // The ingestion stage records every segment sent plus the failures reported by
                    // the service. For example, 50 sent with 5 failed adds 50 total and 5 failed,
                    // which resolves to "partial_failure".
                    statistics.recordIngestion(ingestStartTime, System.currentTimeMillis(), allSegments.size(), (int) failedSegments);
                    updateJourneyOnSuccessfulIngestion(journeyTracker, allSegments, sourceNode, successfulSegments, failedSegments);

                    RAGLogger.logInfo(
                        "DocumentPipelineProcessor",
                        "PIPELINE_WRITER",
                        "BATCH_INGESTED",
                        String.format("docs=%d, totalSegments=%d, ingested=%d, failed=%d", totalDocs, allSegments.size(), successfulSegments,
                            failedSegments)
                    );
                } catch (Exception e) {
                    // A thrown ingestion error marks every segment of the chunk as failed. This
                    // applies to the stage aggregate, the journey of each document in the chunk,
                    // and the run's segmentsFailed total.
                    statistics.recordIngestionError(ingestStartTime, System.currentTimeMillis(), allSegments.size(), e);
                    updateJourneyOnFailedIngestion(journeyTracker, allSegments, e);
                    RAGLogger.logError(
                        "DocumentPipelineProcessor",
                        "PIPELINE_WRITER",
                        "BATCH_INGEST_FAILED",
                        e,
                        totalDocs,
                        allSegments.size(),
                        e.getMessage()
                    );

                    statistics.addFailed(allSegments.size());

                    // Governed by the ingestion struct's own "continueonerror" key, which defaults
                    // to true. This is independent of the pipeline-level continueOnError, so by
                    // default a failing chunk is only counted and the job goes on.
                    if (!Cast._boolean(ingestionConfig.getOrDefault("continueonerror", true))) {
                        throw new RuntimeException(
                            RAGException.getMessage(
                                "BATCH_INGESTION_FAILED", e.getMessage()
                            ),
                            e
                        );
                    }
                }
            } finally {
                // The AI stat is restored before the monitor data is detached, because the restore
                // goes through currentRmd.
                if (swappedActiveAIStat && currentRmd != null) {
                    currentRmd.setActiveAIServiceStat(previousActiveAIStat);
                }
                if (attachedRmd) {
                    RequestMonitorData.detachFromCurrentThread();
                }
            }
        }
    }

    /**
     * Each field takes the first non-blank candidate in order. For example, metadata {fileName:
     * "report.pdf"} with no path gives docPath and docName "report.pdf", fileType "pdf" and a
     * docId seeded from "report.pdf". With empty metadata and identifier "/data/a.txt", docPath
     * and docName are both "/data/a.txt" and fileType is "txt".
     */
    private static DocumentIdentity resolveDocumentIdentity(CFDocument document, String fallbackPath) {
        Map<String, Object> metadata = document != null ? document.getMetadata() : new HashMap<>();
        String docPath = firstNonBlank(
            metadata.get("path"),
            metadata.get("fileName"),
            metadata.get("file_name"),
            fallbackPath
        );
        String docName = firstNonBlank(
            metadata.get("fileName"),
            metadata.get("file_name"),
            docPath
        );
        Long fileSize = longValue(
            metadata.get("fileSize"),
            metadata.get("file_size"),
            metadata.get("size")
        );
        String fileType = firstNonBlank(
            metadata.get("fileType"),
            metadata.get("file_type"),
            metadata.get("extension"),
            extensionOf(docName)
        );
        // docName falls back to docPath, so the seed is null only when the metadata has no path or
        // name and the fallback identifier is blank too.
        String idSeed = docPath != null ? docPath : docName;
        String docId = idSeed != null ? DocumentJourneyTracker.generateDocId(idSeed) : null;

        return new DocumentIdentity(docId, docName, docPath, fileSize, fileType);
    }

    /**
     * Returns the input list unchanged when there is nothing to stamp. Otherwise it builds new
     * segments over copied metadata maps, leaving the original segments' maps untouched. doc_id is
     * always overwritten, while path, fileName and file_name are added only when absent.
     */
    private static List<CFTextSegment> enrichSegmentsWithJourneyMetadata(
        List<CFTextSegment> segments,
        DocumentIdentity identity
    ) {
        if (segments == null || segments.isEmpty() || identity == null || identity.docId == null) {
            return segments;
        }

        List<CFTextSegment> enriched = new ArrayList<>(segments.size());
        for (CFTextSegment segment : segments) {
            Map<String, Object> metadata = new HashMap<>(segment.getMetadata());
            metadata.put("doc_id", identity.docId);
            if (identity.docPath != null) {
                metadata.putIfAbsent("path", identity.docPath);
            }
            if (identity.docName != null) {
                metadata.putIfAbsent("fileName", identity.docName);
                metadata.putIfAbsent("file_name", identity.docName);
            }
            enriched.add(new CFTextSegment(segment.getText(), metadata));
        }
        return enriched;
    }

    /**
     * Average length is truncated to an int. For example, texts of length 100, 150 and 151 give
     * average 133, min 100 and max 151. Each segment's text must be non-null, because its length
     * is read directly.
     */
    private static void updateSegmentStats(DocumentJourneyTracker journeyTracker,
                                           String docId,
                                           List<CFTextSegment> segments,
                                           int chunkOverlap) {
        if (journeyTracker == null || docId == null || segments == null || segments.isEmpty()) {
            return;
        }

        IntSummaryStatistics stats = segments.stream()
            .mapToInt(segment -> segment.getText().length())
            .summaryStatistics();

        journeyTracker.updateSegmentStats(
            docId,
            segments.size(),
            (int) stats.getAverage(),
            stats.getMin(),
            stats.getMax(),
            chunkOverlap
        );
    }

    /**
     * Ingestion results are chunk-wide, so every document in the chunk gets the same outcome. For
     * example, 90 succeeded and 10 failed across three documents gives each document a partial
     * failure with total 100 and failed 10. When all fail, total and failed are both the failed
     * count.
     */
    private static void updateJourneyOnSuccessfulIngestion(DocumentJourneyTracker journeyTracker,
                                                           List<CFTextSegment> segments,
                                                           String sourceNode,
                                                           long successfulSegments,
                                                           long failedSegments) {
        if (journeyTracker == null || segments == null || segments.isEmpty()) {
            return;
        }

        Set<String> docIds = collectDocIds(segments);
        if (failedSegments == 0) {
            for (String docId : docIds) {
                journeyTracker.updateIngestionSuccess(docId);
                journeyTracker.updateSourceNode(docId, sourceNode);
            }
        } else {
            if(successfulSegments == 0) {
                String errorMsg = RAGException.getMessage(
                    "MONITOR_INGEST_ALL_FAILED", failedSegments
                );
                for (String docId : docIds) {
                    journeyTracker.updatePartialIngestionFailure(
                        docId,
                        (int) failedSegments,
                        (int) failedSegments,
                        errorMsg
                    );
                    journeyTracker.updateSourceNode(docId, sourceNode);
                }
            } else {
                String errorMsg = RAGException.getMessage(
                    "MONITOR_INGEST_PARTIAL_FAILED", failedSegments, failedSegments + successfulSegments
                );
                int total = (int) (successfulSegments + failedSegments);
                for (String docId : docIds) {
                    journeyTracker.updatePartialIngestionFailure(
                        docId,
                        total,
                        (int) failedSegments,
                        errorMsg
                    );
                    journeyTracker.updateSourceNode(docId, sourceNode);
                }
            }
        }
    }

    /**
     * A thrown ingestion error is attributed to every document whose segments were in the chunk.
     */
    private static void updateJourneyOnFailedIngestion(DocumentJourneyTracker journeyTracker,
                                                       List<CFTextSegment> segments,
                                                       Exception error) {
        if (journeyTracker == null || segments == null || segments.isEmpty()) {
            return;
        }

        for (String docId : collectDocIds(segments)) {
            journeyTracker.updateIngestionError(docId, error);
        }
    }

    /**
     * The LinkedHashSet removes repeated ids and keeps first-seen order, so each document is
     * updated once per chunk, in the order its segments appeared.
     */
    private static Set<String> collectDocIds(List<CFTextSegment> segments) {
        Set<String> docIds = new LinkedHashSet<>();
        for (CFTextSegment segment : segments) {
            String docId = stringValue(segment.getMetadata().get("doc_id"));
            if (docId != null) {
                docIds.add(docId);
            }
        }
        return docIds;
    }

    /**
     * Returns the simple class name of the value VectorStoreExtractor produces. If extraction
     * throws, it returns the class name of the raw configured value instead, so a vector store
     * entry that cannot be resolved still yields a label rather than failing the run.
     */
    private static String resolveSourceNodeId(Struct ingestionConfig) {
        if (ingestionConfig == null) {
            return null;
        }

        Object vectorStore = ingestionConfig.get("vectorStore");
        if (vectorStore == null) {
            return null;
        }

        try {
            Object processedVectorStore = VectorStoreExtractor.extractRequired(vectorStore);
            return processedVectorStore.getClass().getSimpleName();
        } catch (Exception ignored) {
            return vectorStore.getClass().getSimpleName();
        }
    }

    /**
     * Values are converted with String.valueOf and trimmed, so the returned string is the trimmed
     * form. Whitespace-only candidates are skipped like nulls.
     */
    private static String firstNonBlank(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            String stringValue = stringValue(value);
            if (stringValue != null) {
                return stringValue;
            }
        }
        return null;
    }

    /**
     * Whitespace-only and empty input both map to null, so callers can treat blank metadata as
     * absent.
     */
    private static String stringValue(Object value) {
        if (value == null) {
            return null;
        }
        String stringValue = String.valueOf(value).trim();
        return stringValue.isEmpty() ? null : stringValue;
    }

    /**
     * Returns the first Number, truncated (12.9 gives 12), or the first string that parses as a
     * long. Strings are not trimmed, so " 12" or "12 KB" are skipped and the next candidate is
     * tried.
     */
    private static Long longValue(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            if (value != null) {
                try {
                    return Long.parseLong(String.valueOf(value));
                } catch (NumberFormatException ignored) {
                    // continue
                }
            }
        }
        return null;
    }

    /**
     * Returns the text after the last dot. For example, "archive.tar.gz" gives "gz" and ".env"
     * gives "env", while "README" and "name." give null.
     */
    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return null;
        }
        int idx = fileName.lastIndexOf('.');
        return idx >= 0 && idx + 1 < fileName.length() ? fileName.substring(idx + 1) : null;
    }
}
