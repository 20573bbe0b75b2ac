package coldfusion.ai.rag.pipeline;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.document.DocumentProcessingServiceImpl;
import coldfusion.ai.llm.modelwrapper.chatmodel.CFChatModel;
import coldfusion.ai.llm.service.CFChatModelService;
import coldfusion.ai.rag.consumer.DocumentSplitterConfigConsumer;
import coldfusion.ai.rag.content.SafeContentInjector;
import coldfusion.ai.rag.content.SourceCapturingContentAggregator;
import coldfusion.ai.rag.exception.DocumentLoadingException;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.factory.RAGComponentFactory;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.model.DocumentSplitterConfig;
import coldfusion.ai.rag.monitor.DocumentJourneyTracker;
import coldfusion.ai.rag.monitor.PhaseTracker;
import coldfusion.ai.rag.monitor.RAGMonitoringContext;
import coldfusion.ai.rag.monitor.RAGMonitoringHelper;
import coldfusion.ai.rag.router.CFQueryRouter;
import coldfusion.ai.rag.transformer.CFQueryTransformer;
import coldfusion.ai.rag.udf.CFUDFDocumentTransformer;
import coldfusion.ai.rag.udf.CFUDFTextSegmentTransformer;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.ai.util.StructBuilder;
import coldfusion.ai.util.VectorStoreExtractor;
import coldfusion.ai.vectorstore.VectorStoreServiceFactory;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.config.VectorStoreConfigurationFactory;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.security.PromptInjectionDetector;
import coldfusion.security.SsrfUrlValidator;
import coldfusion.vectorstore.common.BaseVectorStoreClient;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.input.PromptTemplate;
import dev.langchain4j.rag.DefaultRetrievalAugmentor;
import dev.langchain4j.rag.RetrievalAugmentor;
import dev.langchain4j.rag.content.aggregator.ContentAggregator;
import dev.langchain4j.rag.content.aggregator.DefaultContentAggregator;
import dev.langchain4j.rag.content.injector.ContentInjector;
import dev.langchain4j.rag.content.injector.DefaultContentInjector;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.query.router.DefaultQueryRouter;
import dev.langchain4j.rag.query.router.LanguageModelQueryRouter;
import dev.langchain4j.rag.query.router.QueryRouter;
import dev.langchain4j.rag.query.transformer.CompressingQueryTransformer;
import dev.langchain4j.rag.query.transformer.QueryTransformer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Orchestrates RAG and query compression pipeline execution — builds and wires together
 * document loading, transformation, splitting, segment transformation, vector store ingestion,
 * query compression, and AI service components.
 *
 * <p>It processes each phase in dependency order, delegating
 * to {@code DocumentProcessingServiceImpl} for document and segment operations,
 * to {@link coldfusion.ai.rag.factory.RAGComponentFactory} for retriever and augmentor
 * construction, and to {@link CFChatModelService} for AI service assembly.</p>
 *
 * <h3>Public API</h3>
 * <ul>
 *   <li>{@link #performIngestion(Struct)} — unified entry point accepting flat or nested CF config;
 *       uses batching when {@code batchSize} is present</li>
 *   <li>{@link #performIngestion(Object, Struct)} — in-memory ingestion with monitoring</li>
 *   <li>{@link #performBatchIngestion(Object, Struct)} — batch ingestion via
 *       {@code processDocumentPipeline}</li>
 *   <li>{@link #buildContentRetriever(Struct)} — builds a {@link
 *       dev.langchain4j.rag.content.retriever.ContentRetriever} from config</li>
 *   <li>{@link #buildRetrievalAugmentor(Struct)} — builds a {@link
 *       dev.langchain4j.rag.RetrievalAugmentor} with query routing, query transformation,
 *       content aggregation, and content injection</li>
 *   <li>{@link #buildAIServices(Struct)} — assembles stateless and stateful AI service
 *       instances via {@link CFChatModelService}</li>
 *   <li>{@link #buildLoaderConfig(Object, Struct)}, {@link #buildSplitterConfig(Struct)},
 *       {@link #buildPipelineConfig(Struct)}, {@link #buildIngestorConfig(Struct)} — config
 *       transformation helpers</li>
 * </ul>
 *
 * <p>Private phase methods (not part of the public API):</p>
 * <ul>
 *   <li>{@link #loadDocuments(Object, Struct)} — delegates to {@code loadDocumentsInternal}</li>
 *   <li>{@link #splitDocuments(List, Struct)} — delegates to {@code splitDocumentsInternal}</li>
 *   <li>{@link #ingestSegments(List, Struct)} — delegates to {@code ingestSegmentsInternal}</li>
 * </ul>
 *
 * <p>Ingestion phases emit monitoring events via {@link PhaseTracker} and
 * {@link DocumentJourneyTracker} where those trackers are active.</p>
 */
public class RAGPipelineBuilder {
    
    private static final String COMPONENT = "RAGPipelineBuilder";
    
    /**
     * This constructor throws even when reached through reflection; every member of the class is
     * static.
     */
    private RAGPipelineBuilder() {
        throw new UnsupportedOperationException(
            RAGException.getMessage("UTILITY_CLASS_NO_INSTANTIATION"));
    }
    
    /**
     * Perform batch document ingestion.
     *
     * <p>Delegates the whole pipeline to {@code DocumentProcessingServiceImpl.processDocumentPipeline}.</p>
     *
     * @param source String (single path), Array of strings (multiple paths), or CF source Struct
     * @param config Configuration Struct:
     *   <ul>
     *     <li><strong>vectorStore</strong> - Vector store client</li>
     *     <li><strong>splitterType (String)</strong> - Splitter type</li>
     *     <li><strong>chunkSize (Numeric)</strong> - Chunk size in characters</li>
     *     <li><strong>chunkOverlap (Numeric)</strong> - Overlap between chunks</li>
     *     <li><strong>ingestionBatchSize (Numeric)</strong> - Segments per ingestion batch</li>
     *     <li><strong>continueOnError (Boolean)</strong> - Continue on document failure</li>
     *     <li><strong>recursive (Boolean)</strong> - Recursive directory traversal</li>
     *     <li><strong>documentTransformer (UDF)</strong> - Optional document transformer CFML UDF</li>
     *     <li><strong>textSegmentTransformer (UDF)</strong> - Optional segment transformer CFML UDF</li>
     *     <li><strong>metadata (Struct)</strong> - Additional metadata for loaded documents</li>
     *   </ul>
     * @return Struct with the pipeline results returned by the document processing service
     * @throws RAGException if config is null or empty, or batch processing fails
     */
    public static Struct performBatchIngestion(Object source, Struct config) {
        long startTime = System.currentTimeMillis();
        String operation = "PERFORM_INGESTION_WITH_BATCHING";
    
        RAGLogger.logOperationStart(COMPONENT, operation, "RAG_PIPELINE_BATCHING_START");
    
        try {
            // Every exception in this block, including the IllegalArgumentException for an empty
            // config, is caught below and reaches the caller as a RAGException.
            if (config == null || config.isEmpty()) {
                String errorMsg = RAGException.getMessage("SOURCE_CONFIG_NULL");
                RAGLogger.logError(COMPONENT, operation, "SOURCE_CONFIG_NULL");
                throw new IllegalArgumentException(errorMsg);
            }

            RAGLogger.logInfo(COMPONENT, operation, "DELEGATING_TO_DOCUMENT_PIPELINE_PROCESSOR");
            Struct result = DocumentProcessingServiceImpl.getInstance().processDocumentPipeline(source, config);
            
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logOperationComplete(COMPONENT, operation, "RAG_PIPELINE_BATCHING_COMPLETE",
                result.get("documentsLoaded"), result.get("segmentsCreated"), duration);
            
            return result;
            
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(COMPONENT, operation, "RAG_PIPELINE_BATCHING_FAILED", e, duration, e.getMessage());
            throw new RAGException(
                RAGException.getMessage("RAG_PIPELINE_FAILED", "batching ingestion", 
                    RAGException.ensureSentenceEndingForDetail(RAGException.resolveUserSafeMessage(e))), 
                e);
        }
    }
    
    /**
     * Performs document ingestion pipeline with monitoring support.
     *
     * <p>This method executes the complete ingestion workflow with phase tracking and
     * journey monitoring when monitoring trackers are active:</p>
     * <ul>
     *   <li>Document loading</li>
     *   <li>Document transformation (if configured)</li>
     *   <li>Document splitting/chunking</li>
     *   <li>Segment transformation (if configured)</li>
     *   <li>Vector store ingestion (with partial failure tracking)</li>
     * </ul>
     *
     * @param source String (single path), Array of strings (multiple paths), or CF source Struct
     * @param config Configuration Struct:
     *   <ul>
     *     <li><strong>vectorStore</strong> - Vector store client</li>
     *     <li><strong>splitterType (String)</strong> - Splitter type (default: "recursive")</li>
     *     <li><strong>chunkSize (Numeric)</strong> - Chunk size in characters (default: 1000)</li>
     *     <li><strong>chunkOverlap (Numeric)</strong> - Overlap between chunks (default: 200)</li>
     *     <li><strong>ingestionBatchSize (Numeric)</strong> - Segments per ingestion batch</li>
     *     <li><strong>continueOnError (Boolean)</strong> - Continue on ingestion errors</li>
     *     <li><strong>recursive (Boolean)</strong> - Recursive directory traversal (default: true)</li>
     *     <li><strong>documentTransformer (UDF)</strong> - Optional document transformer CFML UDF</li>
     *     <li><strong>textSegmentTransformer (UDF)</strong> - Optional segment transformer CFML UDF</li>
     *     <li><strong>metadata (Struct)</strong> - Additional metadata for loaded documents</li>
     *   </ul>
     * @return Struct with complete pipeline results:
     *   <ul>
     *     <li>documentsLoaded: Total documents loaded</li>
     *     <li>segmentsCreated: Total segments created</li>
     *     <li>segmentsIngested: Successfully ingested segments</li>
     *     <li>segmentsFailed: Segments that failed ingestion</li>
     *     <li>totalDurationMs: Total pipeline execution time in milliseconds</li>
     *     <li>status: Pipeline status derived from the failed and successful segment counts</li>
     *   </ul>
     * @throws RAGException if document loading or ingestion fails
     */
    public static Struct performIngestion(Object source, Struct config) {
        long startTime = System.currentTimeMillis();
        String operation = "PERFORM_INGESTION";

        RAGLogger.logOperationStart(COMPONENT, operation, "RAG_PIPELINE_INGESTION_START");

        try {
            PhaseTracker tracker = RAGMonitoringContext.getPhaseTracker();
            DocumentJourneyTracker journeyTracker = RAGMonitoringContext.getJourneyTracker();

            // Phase 1: Document Loading
            List<CFDocument> cfDocuments;

            try (PhaseTracker.PhaseContext phase = PhaseTracker.startPhase(tracker, "document_loading")) {
                try {
                    // The error is recorded on the phase and rethrown. The try-with-resources then
                    // closes the phase before the outer catch wraps the error in a RAGException.
                    // Every phase below follows the same pattern.
                    cfDocuments = loadDocuments(source, config);
                    phase.setSourcePath(String.valueOf(source));
                    phase.setDocCount(cfDocuments != null ? cfDocuments.size() : 0);
                } catch (Exception e) {
                    phase.recordError("DocumentLoadingError", e.getMessage());
                    throw e;
                }
            }

            // Journey: track documents after loading
            if (journeyTracker != null && cfDocuments != null) {
                for (CFDocument doc : cfDocuments) {
                    Map<String, Object> docMeta = (doc != null && doc.getMetadata() != null) ? doc.getMetadata() : new HashMap<>();
                    String path = firstNonBlank(docMeta.get("path"), docMeta.get("fileName"), docMeta.get("file_name"));
                    // A document with none of path, fileName or file_name gets no journey entry.
                    // The id prefers path, while the display name prefers fileName and falls back
                    // to path. Example: metadata {path: "/d/a.pdf"} gives fileName "/d/a.pdf" and
                    // fileType "pdf" through extensionOf.
                    if (path == null) continue; // skip documents without a path or file name
                    String docId = DocumentJourneyTracker.generateDocId(path);
                    String fileName = firstNonBlank(docMeta.get("fileName"), docMeta.get("file_name"), path);
                    // fileSize is taken from the first of fileSize, file_size and size that is a
                    // Number or parses as a long. A candidate that cannot be parsed moves on to
                    // the next one.
                    Long fileSize = longValue(docMeta.get("fileSize"), docMeta.get("file_size"), docMeta.get("size"));
                    String fileType = firstNonBlank(docMeta.get("fileType"), docMeta.get("file_type"), docMeta.get("extension"), extensionOf(fileName));
                    journeyTracker.trackDocument(docId, fileName, fileSize, fileType);
                }
            }

            // Phase 2: Document Transformation (if configured)
            cfDocuments = applyDocumentTransformer(cfDocuments, config, tracker);

            // Validate empty-document result.
            // For directory sources: an empty directory is a valid state → return success immediately.
            // For all other source types (single file, URL, array): zero documents means the source
            // yielded no content — that is an error.
            if (cfDocuments == null || cfDocuments.isEmpty()) {
                // This check runs after the document transformer, so a transformer that returns an
                // empty list is judged by the same rule as an empty source. The
                // DocumentLoadingException below is caught by the outer catch and reaches the
                // caller as a RAGException.
                if (isDirectorySource(source)) {
                    long duration = System.currentTimeMillis() - startTime;
                    RAGLogger.logWarn(COMPONENT, operation, "RAG_PIPELINE_NO_DOCUMENTS", String.valueOf(source));
                    return buildEmptyResult(duration);
                }
                throw new DocumentLoadingException(
                        RAGException.getMessage("LOAD_NO_CONTENT", String.valueOf(source)));
            }

            // Phase 3: Document Splitting
            List<CFTextSegment> cfSegments;

            try (PhaseTracker.PhaseContext phase = PhaseTracker.startPhase(tracker, "document_splitting")) {
                try {
                    cfSegments = splitDocuments(cfDocuments, config);
                    phase.setDocCount(cfDocuments.size());
                    phase.setSegmentCountTotal(cfSegments != null ? cfSegments.size() : 0);
                } catch (Exception e) {
                    phase.recordError("DocumentSplittingError", e.getMessage());
                    throw e;
                }
            }

            // Journey: segment stats per doc_id (lightweight)
            if (journeyTracker != null && cfSegments != null) {
                // Segments are grouped by their doc_id metadata, and segments without one are left
                // out of the stats. Worked example: three segments of 900, 1000 and 1000
                // characters give total 3, avg 966 (the 966.67 average is truncated), min 900 and
                // max 1000. A list in byDocId always holds at least one segment, so getMin and
                // getMax always have a value.
                Map<String, List<CFTextSegment>> byDocId = new HashMap<>();
                for (CFTextSegment seg : cfSegments) {
                    String docId = (String) seg.getMetadata().get("doc_id");
                    if (docId != null) {
                        byDocId.computeIfAbsent(docId, k -> new ArrayList<>()).add(seg);
                    }
                }
                for (Map.Entry<String, List<CFTextSegment>> e : byDocId.entrySet()) {
                    List<CFTextSegment> segs = e.getValue();
                    int total = segs.size();
                    IntSummaryStatistics stats = segs.stream().mapToInt(s -> s.getText().length()).summaryStatistics();
                    int avg = (int) stats.getAverage();
                    int min = stats.getMin();
                    int max = stats.getMax();
                    int overlap = 0;
                    Object overlapVal = config.get("chunkOverlap");
                    if (overlapVal != null) {
                        // chunkOverlap is parsed from its text form. 200 gives 200, but a value
                        // rendered as "200.0", or anything that is not an integer, fails parsing
                        // and is reported as 0.
                        try { overlap = Integer.parseInt(String.valueOf(overlapVal)); } catch (Exception ignored) {}
                    }
                    journeyTracker.updateSegmentStats(e.getKey(), total, avg, min, max, overlap);
                }
            }

            // Phase 4: Segment Transformation (if configured)
            cfSegments = applySegmentTransformer(cfSegments, config, tracker);

            String sourceNode = resolveSourceNodeId(config);

            Struct ingestionResult;

            // Phase 5: Segment Ingestion (with partial failure detection)
            try (PhaseTracker.PhaseContext phase = PhaseTracker.startPhase(tracker, "segment_ingestion")) {
                try {
                    ingestionResult = ingestSegments(cfSegments, config);
                    // The count recorded here is the segment list after the segment transformer,
                    // which is the list actually ingested.
                    phase.setSegmentCountTotal(cfSegments != null ? cfSegments.size() : 0);
                    // Harvest embedding tokens accumulated during ingestion for this request
                    AIServiceStat activeStat = RAGMonitoringHelper.getActiveAIServiceStat();
                    String aiId = activeStat != null ? activeStat.getAiserviceRequestId() : null;
                    phase.setTokenCount(RAGMonitoringHelper.sumEmbeddingTokensForRequest(aiId));
                    // Vector store provider identity
                    if (sourceNode != null) phase.setVectorStore(sourceNode);
                    // Embedding model provider identity — from the BaseVectorStoreClient in config
                    try {
                        // The embedding model name is read only from a BaseVectorStoreClient. Any
                        // other client type, or any failure while reading its configuration,
                        // leaves the field unset and does not fail the phase.
                        Object vs = config.get("vectorStore");
                        if (vs instanceof BaseVectorStoreClient) {
                            Object em = ((BaseVectorStoreClient) vs).getConfiguration().getEmbeddingModel();
                            if (em != null) phase.setEmbeddingModel(em.getClass().getSimpleName());
                        }
                    } catch (Exception ignored) { /* metadata enrichment is non-fatal */ }

                    // Classify the ingestion outcome as complete failure, partial failure, or success.
                    int failedSegments = ingestionResult.containsKey("failedSegments")
                            ? ((Number) ingestionResult.get("failedSegments")).intValue() : 0;
                    int successfulSegments = ingestionResult.containsKey("successfulSegments")
                            ? ((Number) ingestionResult.get("successfulSegments")).intValue() : 0;

                    // Each count becomes 0 when its key is absent, so a result with neither key is
                    // classified as success. Worked example: failed 3 and successful 0 is a
                    // complete failure with total 3; failed 3 and successful 7 is a partial
                    // failure with total 10; failed 0 is success whatever the successful count is.
                    // The counts cover the whole run, so every document in it receives the same
                    // totals and the same first error. A value that is not a Number fails the cast
                    // and is recorded by the catch below as a SegmentIngestionError.
                    if (failedSegments > 0 && successfulSegments == 0) {
                        // Complete failure — record phase error and report every segment as failed
                        String firstError = extractFirstError(ingestionResult);
                        phase.recordError("SegmentIngestionError", firstError);
                        phase.setSegmentCountFailed(failedSegments);
                        // collectUniqueDocIds returns an empty set when journeyTracker is null.
                        // That is why these loops, and the one in the catch below, call
                        // journeyTracker without a null check of their own.
                        for (String docId : collectUniqueDocIds(cfSegments, journeyTracker)) {
                            journeyTracker.updatePartialIngestionFailure(docId, failedSegments, failedSegments, firstError);
                            journeyTracker.updateSourceNode(docId, sourceNode);
                        }
                    } else if (failedSegments > 0) {
                        // Partial failure — record counts and error samples
                        String firstError = extractFirstError(ingestionResult);
                        List<String> errorSamples = extractErrorSamples(ingestionResult);
                        phase.recordPartialFailure(successfulSegments, failedSegments, "SegmentIngestionError", errorSamples);
                        phase.setSegmentCountFailed(failedSegments);
                        for (String docId : collectUniqueDocIds(cfSegments, journeyTracker)) {
                            journeyTracker.updatePartialIngestionFailure(docId, failedSegments + successfulSegments, failedSegments, firstError);
                            journeyTracker.updateSourceNode(docId, sourceNode);
                        }
                    } else {
                        for (String docId : collectUniqueDocIds(cfSegments, journeyTracker)) {
                            journeyTracker.updateIngestionSuccess(docId);
                            journeyTracker.updateSourceNode(docId, sourceNode);
                        }
                    }
                } catch (Exception e) {
                    phase.recordError("SegmentIngestionError", e.getMessage());
                    for (String docId : collectUniqueDocIds(cfSegments, journeyTracker)) {
                        journeyTracker.updateIngestionError(docId, e);
                    }
                    throw e;
                }
            }

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logOperationComplete(COMPONENT, operation, "RAG_PIPELINE_INGESTION_COMPLETE",
                cfSegments.size(), duration);

            // documentsLoaded and segmentsCreated count the lists after the transformers ran, not
            // the raw loaded or split counts.
            return buildPipelineResult(cfDocuments, cfSegments, ingestionResult, duration);

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(COMPONENT, operation, "RAG_PIPELINE_INGESTION_FAILED", e, duration, e.getMessage());
            throw new RAGException(
                RAGException.getMessage("RAG_PIPELINE_FAILED", "ingestion",
                    RAGException.ensureSentenceEndingForDetail(RAGException.resolveUserSafeMessage(e))), e);
        }
    }

    /**
     * Returns an identifier for the target vector store from the config,
     * or null if vectorStore is absent.
     *
     * @param config  the pipeline configuration Struct
     * @return        the simple class name of the vector store object, or null
     */
    private static String resolveSourceNodeId(Struct config) {
        // sourceNodeId is derived from the vectorStore slot — the same slot used for storage and retrieval.
        Object vs = config.get("vectorStore");
        // The id is the client's simple class name, so two stores backed by the same client class
        // report the same id.
        if (vs == null) return null;
        // Use the concrete class simple name of the vector store client as the sourceNodeId.
        return vs.getClass().getSimpleName();
    }

    /**
     * Perform document ingestion with unified config - automatically detects batch mode.
     *
     * <p>This is the unified ingestion entry point - it determines whether
     * to use batch processing or in-memory processing based on configuration.</p>
     *
     * <h3>Mode Detection:</h3>
     * <ul>
     *   <li><strong>Batch Mode:</strong> If config contains "batchSize" key</li>
     *   <li><strong>Memory Mode:</strong> If config does not contain "batchSize"</li>
     * </ul>
     *
     * @param config Configuration Struct with ingestion settings (nested or flat format):
     *   <ul>
     *     <li><strong>source (String|Array)</strong> - Source path(s) to ingest (required, top level or in documentLoader)</li>
     *     <li><strong>vectorStoreIngestor (Struct)</strong> - Ingestor settings including vectorStore (required)</li>
     *     <li><strong>splitterType (String)</strong> - Splitter type (default: "recursive")</li>
     *     <li><strong>chunkSize (Numeric)</strong> - Chunk size in characters (default: 1000)</li>
     *     <li><strong>chunkOverlap (Numeric)</strong> - Overlap between chunks (default: 200)</li>
     *     <li><strong>batchSize (Numeric)</strong> - If present, enables batch mode</li>
     *     <li><strong>continueOnError (Boolean)</strong> - Continue on document failure</li>
     *     <li><strong>pattern (String)</strong> - Glob/regex pattern for file filtering</li>
     *   </ul>
     * @return Struct with complete pipeline results
     * @throws RAGException if config or source is missing, or document loading or ingestion fails
     * @throws IllegalArgumentException if vectorStoreIngestor or its vectorStore is missing or invalid
     */
    public static Struct performIngestion(Struct config) {
        String operation = "PERFORM_INGESTION_UNIFIED";
        // Errors raised before normalization are thrown directly as RAGException and are not
        // logged. The IllegalArgumentException thrown by normalizeIngestionConfig is not wrapped
        // here.
        if (config == null) {
            throw new RAGException(RAGException.getMessage("CONFIG_NULL"));
        }

        // Extract source from config (may be at top level or nested in documentLoader)
        Object source = extractSource(config);
        if (source == null) {
            throw new RAGException(RAGException.getMessage("INGESTION_SOURCE_REQUIRED"));
        } 

        // Normalize nested config structure to flat structure
        // This allows users to use either:
        // - Nested format: { documentLoader: {...}, documentSplitter: {...}, vectorStoreIngestor: {...} }
        // - Flat format: { source: "...", vectorStore: ..., splitterType: "...", ... }
        RAGLogger.logInfo(COMPONENT, operation, "RAG_PIPELINE_NORMALIZING_CONFIG");
        Struct normalizedConfig = normalizeIngestionConfig(config);

        // Detect batch mode based on presence of batchSize key
        if (config.containsKey("batchSize")) {
            // Only a top-level batchSize selects batch mode. A batchSize inside
            // vectorStoreIngestor is renamed to ingestionBatchSize by normalization and keeps the
            // in-memory path.
            return performBatchIngestion(source, normalizedConfig);
        } else {
            return performIngestion(source, normalizedConfig);
        }
    }

    /**
     * Extract source from config - supports both nested and flat structures.
     */
    private static Object extractSource(Struct config) {
        // Direct "source" key (flat structure)
        if (config.containsKey("source")) {
            // A top-level source key wins even when its value is null. The documentLoader source
            // is then not consulted, and the caller gets INGESTION_SOURCE_REQUIRED.
            return config.get("source");
        }

        // Nested "documentLoader" structure
        if (config.containsKey("documentLoader")) {
            Object loaderObj = config.get("documentLoader");
            if (loaderObj instanceof Struct) {
                Struct loader = (Struct) loaderObj;
                if (loader.containsKey("source")) {
                    return loader.get("source");
                }
            }
        }

        return null;
    }

    /**
     * Copies validated splitter fields from a consumer-filled {@link DocumentSplitterConfig}
     * into the flat map consumed by downstream builders.
     */
    private static void mergeValidatedDocumentSplitterIntoFlat(Struct flat, DocumentSplitterConfig splitterConfig) {
        flat.put("splitterType", splitterConfig.getSplitterType());
        flat.put("chunkSize", splitterConfig.getChunkSize());
        flat.put("chunkOverlap", splitterConfig.getChunkOverlap());
        if (splitterConfig.getSeparators() != null && splitterConfig.getSeparators().length > 0) {
            flat.put("separators", splitterConfig.getSeparators());
        }
        if (splitterConfig.getRegexPattern() != null && !splitterConfig.getRegexPattern().isBlank()) {
            flat.put("regexPattern", splitterConfig.getRegexPattern());
        }
    }

    /**
     * Normalize ingestion config from nested structure to flat structure.
     *
     * Accepts the nested format:
     * {
     *   documentLoader: { source: "...", recursive: true, ... },
     *   documentSplitter: { splitterType: "...", chunkSize: 1000, ... },
     *   vectorStoreIngestor: { vectorStore: {...}, batchSize: 100, ... }
     * }
     *
     * Converts to flat structure expected by downstream methods:
     * {
     *   source: "...",
     *   recursive: true,
     *   splitterType: "...",
     *   chunkSize: 1000,
     *   vectorStore: {...},
     *   ingestionBatchSize: 100
     * }
     */
    private static Struct normalizeIngestionConfig(Struct config) {
        Struct flat = new Struct();

        // Extract documentLoader fields (can be "source" for path or URL)
        if (config.containsKey("documentLoader")) {
            Object loaderObj = config.get("documentLoader");
            if (loaderObj instanceof Struct) {
                Struct loader = (Struct) loaderObj;
                // Order matters here. Loader fields go in first, so splitter fields, ingestor
                // fields and finally the top-level direct keys overwrite any entries with the same
                // name.
                flat.putAll(loader);
                flat.remove("type");  // Remove the DocumentLoader type field, not needed for flat structure
            }
        }

        // Extract documentSplitter fields, validated through the splitter config consumer
        if (config.containsKey("documentSplitter")) {
            Object splitterObj = config.get("documentSplitter");
            if (splitterObj instanceof Struct) {
                DocumentSplitterConfig splitterConfig = new DocumentSplitterConfig();
                ValidatorFiller.INSTANCE.fillObject(splitterConfig, (Struct) splitterObj,
                        DocumentSplitterConfigConsumer.INSTANCE.getConsumerMap());
                // The validated object is merged field by field. splitterType, chunkSize and
                // chunkOverlap are always written from splitterConfig, while separators and
                // regexPattern are written only when set. Top-level keys of the same name that are
                // copied later still win.
                mergeValidatedDocumentSplitterIntoFlat(flat, splitterConfig);
            }
        }

        // Extract vectorStoreIngestor fields (required)
        if (config.containsKey("vectorStoreIngestor")) {
            Object ingestorObj = config.get("vectorStoreIngestor");
            if (ingestorObj instanceof Struct) {
                Struct ingestor = (Struct) ingestorObj;

                // vectorStore is required within vectorStoreIngestor
                if (!ingestor.containsKey("vectorStore")) {
                    throw new IllegalArgumentException(
                        RAGException.getMessage("INGESTION_VECTOR_STORE_REQUIRED"));
                }

                // Validate vectorStore type
                Object vectorStore = ingestor.get("vectorStore");
                // A vectorStore key with a null value passes this check; resolveVectorStoreIfAlias
                // then returns null, and null is stored.
                if (vectorStore != null &&
                    !(vectorStore instanceof String) &&
                    !(vectorStore instanceof Struct) &&
                    !(vectorStore instanceof VectorStoreClient)) {
                    throw new IllegalArgumentException(
                        RAGException.getMessage("INGESTION_VECTOR_STORE_INVALID_TYPE", vectorStore.getClass().getName()));
                }
                // If vectorStore is a String or Struct, resolve it to VectorStoreClient
                flat.put("vectorStore", resolveVectorStoreIfAlias(vectorStore));

                // batchSize from vectorStoreIngestor is the ingestion batch size (how many segments to ingest at once)
                if (ingestor.containsKey("batchSize")) {
                    flat.put("ingestionBatchSize", ingestor.get("batchSize"));
                }
                // ingestionBatchSize is copied after batchSize, so when both are set inside
                // vectorStoreIngestor the explicit ingestionBatchSize wins.
                if (ingestor.containsKey("ingestionBatchSize")) {
                    flat.put("ingestionBatchSize", ingestor.get("ingestionBatchSize"));
                }
                if (ingestor.containsKey("continueOnError")) {
                    flat.put("continueOnError", ingestor.get("continueOnError"));
                }
            }

            // These top-level keys are copied after the nested sections and overwrite them.
            // Example: documentSplitter.chunkSize 500 with a top-level chunkSize of 800 yields
            // 800. batchSize is copied too, so batch mode receives it alongside
            // ingestionBatchSize.
            String[] directKeys = {
                "chunkSize",
                "chunkOverlap",
                "splitterType",
                "batchSize",
                "ingestionBatchSize",
                "continueOnError",
                "recursive",
                "metadata",
                "documentTransformer",
                "textSegmentTransformer",
                "regexPattern",
                "separators",
                "parallel",
                "maxThreads",
                "pattern",
                "patternType",
                "includePatterns",
                "excludePatterns",
                "maxFileSize",
                "charset"
            };

            for (String key : directKeys) {
                if (config.containsKey(key)) {
                    flat.put(key, config.get(key));
                }
            }

            // A top-level vectorStore replaces the one from vectorStoreIngestor and skips the type
            // check above. Types other than String, Struct and VectorStoreClient pass through
            // resolveVectorStoreIfAlias unchanged.
            if (config.containsKey("vectorStore")) {
                Object vectorStore = config.get("vectorStore");
                flat.put("vectorStore", resolveVectorStoreIfAlias(vectorStore));
            }

            return flat;
        } else {
            // vectorStoreIngestor is completely missing
            throw new IllegalArgumentException(
                RAGException.getMessage("INGESTION_VECTOR_STORE_REQUIRED"));
        }
    }

    /**
     * Loads documents from source path using centralized service.
     *
     * <p>Calls loadDocumentsInternal() directly so that loading errors propagate
     * to the caller's fail-fast error handling. Array sources are loaded path by path
     * and merged.</p>
     */
    private static List<CFDocument> loadDocuments(Object source, Struct config) {
        if (source instanceof Array arr) {
            // An empty Array is rejected here instead of producing an empty merge. Paths are
            // loaded in array order, and each one goes through buildLoaderConfig on its own, so
            // each gets its own source-type detection and URL validation. The first path that
            // fails aborts the whole load.
            if (arr.size() == 0) {
                throw new IllegalArgumentException(RAGException.getMessage("SIMPLE_RAG_SOURCE_ARRAY_EMPTY"));
            }
            // Use CFTypeConverter for CF Array → Java List conversion
            List<String> paths = CFTypeConverter.arrayToSourcePathList(arr);
            List<CFDocument> merged = new ArrayList<>();
            for (String path : paths) {
                List<CFDocument> docs = loadDocuments(path, config);
                merged.addAll(docs);
            }
            return merged;
        }
        Struct loaderConfig = buildLoaderConfig(source, config);
        // Call loadDocumentsInternal directly so errors propagate to our outer catch block
        return DocumentProcessingServiceImpl.getInstance().loadDocumentsInternal(loaderConfig);
    }
    
    /**
     * Splits documents using centralized service and returns CFTextSegments directly.
     *
     * <p>Calls splitDocumentsInternal() directly so that splitting errors propagate.</p>
     */
    private static List<CFTextSegment> splitDocuments(List<CFDocument> cfDocuments, Struct config) {
        Struct splitterConfig = buildSplitterConfig(config);
        // splitDocumentsInternal takes parameters from Struct and returns List<CFTextSegment>
        return DocumentProcessingServiceImpl.getInstance().splitDocumentsInternal(cfDocuments, splitterConfig);
    }
    
    /**
     * Ingests segments into vector store using centralized service.
     *
     * <p>Calls ingestSegmentsInternal() directly so that ingestion errors propagate.</p>
     */
    private static Struct ingestSegments(List<CFTextSegment> cfSegments, Struct config) {
        Struct ingestorConfig = buildIngestorConfig(config);
        // ingestSegmentsInternal takes parameters from Struct
        return DocumentProcessingServiceImpl.getInstance().ingestSegmentsInternal(cfSegments, ingestorConfig);
    }
    
    /**
     * Apply document transformer UDF to cfDocuments.
     *
     * <p>Transforms cfDocuments after loading and before splitting.</p>
     *
     * @param cfDocuments List of loaded cfDocuments
     * @param config Configuration with optional documentTransformer UDF
     * @return Transformed cfDocuments (or original if no transformer)
     */
    private static List<CFDocument> applyDocumentTransformer(List<CFDocument> cfDocuments, Struct config, PhaseTracker tracker) {
        Object transformerObj = config.get("documentTransformer");

        // Only a UDFMethod counts as a transformer. A missing key, or a value of any other type,
        // skips the step and opens no phase.
        if (!(transformerObj instanceof UDFMethod)) {
            RAGLogger.logDebug(COMPONENT, "APPLY_DOCUMENT_TRANSFORMER",
                "SIMPLE_RAG_DOCUMENT_TRANSFORMER_SKIPPED");
            return cfDocuments;
        }

        try (PhaseTracker.PhaseContext phase = PhaseTracker.startPhase(tracker, "document_transformation")) {
            try {
                UDFMethod transformerUDF = (UDFMethod) transformerObj;

                RAGLogger.logInfo(COMPONENT, "APPLY_DOCUMENT_TRANSFORMER",
                    "SIMPLE_RAG_DOCUMENT_TRANSFORMER_START", cfDocuments.size());
                long startTime = System.currentTimeMillis();

                Struct transformerConfig = StructBuilder.of("transformerUDF", transformerUDF);

                CFUDFDocumentTransformer transformer =
                    RAGComponentFactory.getInstance().createDocumentTransformer(transformerConfig);

                List<CFDocument> transformed = transformer.transformAll(cfDocuments);

                // The recorded count is the transformer's output, which can differ from the number
                // of documents passed in.
                phase.setDocCount(transformed.size());
                long duration = System.currentTimeMillis() - startTime;
                RAGLogger.logInfo(COMPONENT, "APPLY_DOCUMENT_TRANSFORMER",
                    "SIMPLE_RAG_DOCUMENT_TRANSFORMER_COMPLETE", transformed.size(), duration);
                return transformed;
            } catch (Exception e) {
                phase.recordError("DocumentTransformationError", e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Apply segment transformer UDF to cfSegments.
     *
     * <p>Transforms cfSegments after splitting and before ingestion.</p>
     *
     * @param cfSegments List of split cfSegments
     * @param config Configuration with optional textSegmentTransformer UDF
     * @return Transformed cfSegments (or original if no transformer)
     */
    private static List<CFTextSegment> applySegmentTransformer(List<CFTextSegment> cfSegments, Struct config, PhaseTracker tracker) {
        Object transformerObj = config.get("textSegmentTransformer");

        // As for documents, only a UDFMethod triggers the step. Anything else returns the input
        // list unchanged and opens no phase.
        if (!(transformerObj instanceof UDFMethod)) {
            RAGLogger.logDebug(COMPONENT, "APPLY_SEGMENT_TRANSFORMER",
                "SIMPLE_RAG_SEGMENT_TRANSFORMER_SKIPPED");
            return cfSegments;
        }

        try (PhaseTracker.PhaseContext phase = PhaseTracker.startPhase(tracker, "segment_transformation")) {
            try {
                UDFMethod transformerUDF = (UDFMethod) transformerObj;

                RAGLogger.logInfo(COMPONENT, "APPLY_SEGMENT_TRANSFORMER",
                    "SIMPLE_RAG_SEGMENT_TRANSFORMER_START", cfSegments.size());
                long startTime = System.currentTimeMillis();

                Struct transformerConfig = StructBuilder.of("transformerUDF", transformerUDF);

                CFUDFTextSegmentTransformer transformer =
                    RAGComponentFactory.getInstance().createTextSegmentTransformer(transformerConfig);

                List<CFTextSegment> transformed = transformer.transformAll(cfSegments);

                phase.setSegmentCountTotal(transformed.size());
                long duration = System.currentTimeMillis() - startTime;
                RAGLogger.logInfo(COMPONENT, "APPLY_SEGMENT_TRANSFORMER",
                    "SIMPLE_RAG_SEGMENT_TRANSFORMER_COMPLETE", transformed.size(), duration);
                return transformed;
            } catch (Exception e) {
                phase.recordError("SegmentTransformationError", e.getMessage());
                throw e;
            }
        }
    }
    
    /**
     * Builds content retriever from config.
     *
     * @param config CF struct containing content retriever configuration
     * @return Built ContentRetriever, or null if no retriever configuration is present
     */
    public static Object buildContentRetriever(Struct config) {
        String operation = "BUILD_CONTENT_RETRIEVER";
        long startTime = System.currentTimeMillis();

        try {
            // Check if retriever configuration is provided
            if (!hasRetrieverConfiguration(config)) {
                RAGLogger.logDebug(COMPONENT, operation, "RAG_RETRIEVER_SKIPPED");
                return null;
            }

            // Extract retriever parameters with defaults
            int maxResults = Cast._int(config.getOrDefault("maxResults", 5));
            double minScore = Cast._double(config.getOrDefault("minScore", 0.70));

            RAGLogger.logDebug(COMPONENT, operation,
                "RAG_RETRIEVER_BUILDING", maxResults, minScore);

            // Build content retriever using factory
            Object retriever = RAGComponentFactory.getInstance().createContentRetriever(config);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(COMPONENT, operation,
                "RAG_RETRIEVER_CREATED", maxResults, minScore, duration);

            return retriever;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(COMPONENT, operation,
                "RAG_RETRIEVER_FAILED", e, duration, e.getMessage());
            throw new RAGException(
                RAGException.getMessage("RAG_RETRIEVER_FAILED",
                    RAGException.resolveUserSafeMessage(e)), e);
        }
    }
    
    /**
     * Builds document loader config from source and config.
     *
     * @param source Document source path (String or Array)
     * @param config Configuration struct
     * @return Loader config struct
     */
    public static Struct buildLoaderConfig(Object source, Struct config) {
        String sourceType = detectSourceType(source);

        StructBuilder builder = StructBuilder.builder();
        builder
            .put("sourceType", sourceType)
            .put("path", source)
            .put("recursive", config.getOrDefault("recursive", true));

        // Add document loader nested config
        if (config.containsKey("documentLoader")) {
            // Nested documentLoader entries overwrite the sourceType, path and recursive values
            // set above. The non-null top-level keys merged below overwrite them in turn. Configs
            // produced by normalizeIngestionConfig have documentLoader already flattened, so this
            // branch only applies to a raw config. A value that is not a Struct fails the cast.
            builder.putAll((Struct) config.get("documentLoader"));
        }

        if(config.containsKey("charset")){
             if(!config.containsKey("parserConfigs")){
                 // This writes parserConfigs into the caller's config struct, not only into the
                 // builder. For an Array source every path calls this method with the same config,
                 // so the first call creates parserConfigs and later calls find the charset
                 // already there. An existing parserConfigs.charset is never overwritten by the
                 // top-level charset, and a parserConfigs value that is not a Struct fails the
                 // cast below.
                 config.put("parserConfigs",StructBuilder.of("charset",config.get("charset")));
             }else{
                 Struct parserConfig = (Struct)config.get("parserConfigs");
                 if(!parserConfig.containsKey("charset")){
                     parserConfig.put("charset",config.get("charset"));
                 }
             }
        }

        // Merge top-level settings into loader config
        builder
            .putIfNotNull("metadata", config.get("metadata"))
            .putIfNotNull("pattern", config.get("pattern"))
            .putIfNotNull("patternType", config.get("patternType"))
            .putIfNotNull("includePatterns", config.get("includePatterns"))
            .putIfNotNull("excludePatterns", config.get("excludePatterns"))
            .putIfNotNull("maxFileSize", config.get("maxFileSize"))
            .putIfNotNull("charset", config.get("charset"))
            .putIfNotNull("parserType", config.get("parserType"))
            .putIfNotNull("parserConfigs", config.get("parserConfigs"))
            .putIfNotNull("parallel", config.get("parallel"))
            .putIfNotNull("maxThreads", config.get("maxThreads"));

        return builder.build();
    }
    
    /**
     * Builds document splitter config from config.
     *
     * @param config Configuration struct
     * @return Splitter config struct
     */
    public static Struct buildSplitterConfig(Struct config) {
        // Defaults are 1000 characters with 200 overlap. Nested documentSplitter entries overwrite
        // them, and non-null top-level separators and regexPattern overwrite the nested ones.
        StructBuilder builder = StructBuilder.builder()
            .put("splitterType", config.getOrDefault("splitterType", "recursive"))
            .put("chunkSize", config.getOrDefault("chunkSize", 1000))
            .put("chunkOverlap", config.getOrDefault("chunkOverlap", 200));

        // Add document splitter nested config
        if (config.containsKey("documentSplitter")) {
            builder.putAll((Struct) config.get("documentSplitter"));
        }

        // Merge top-level settings into splitter config
        builder
            .putIfNotNull("separators", config.get("separators"))
            .putIfNotNull("regexPattern", config.get("regexPattern"));

        return builder.build();
    }
    
    /**
     * Builds pipeline config from config.
     *
     * @param config Configuration struct
     * @return Pipeline config struct
     */
    public static Struct buildPipelineConfig(Struct config) {
        StructBuilder builder = StructBuilder.builder()
            .put("batchSize", config.getOrDefault("batchSize", 100))
            .put("continueOnError", config.getOrDefault("continueOnError", true));
        // Parallel, maxThreads, recursive only move to loaderConfig
        return builder.build();
    }
    
    /**
     * Builds ingestor config from config.
     *
     * @param config Configuration struct
     * @return Ingestor config struct
     */
    public static Struct buildIngestorConfig(Struct config) {
        // The segment batch size comes only from ingestionBatchSize; a top-level batchSize is not
        // read here. Null values are left out instead of being passed on.
        StructBuilder builder = StructBuilder.builder()
            .putIfNotNull("vectorStore", config.get("vectorStore"))
            .putIfNotNull("batchSize", config.get("ingestionBatchSize"))    // we use ingestionBatchSize as batchSize
            .putIfNotNull("continueOnError", config.get("continueOnError"));

        return builder.build();
    }
    
    /**
     * Builds pipeline result struct with ingestion metadata.
     */
    private static Struct buildPipelineResult(
            List<CFDocument> cfDocuments,
            List<CFTextSegment> cfSegments,
            Struct ingestionResult,
            long totalDuration) {
        int failed    = ingestionResult.containsKey("failedSegments")
                ? ((Number) ingestionResult.get("failedSegments")).intValue() : 0;
        int succeeded = ingestionResult.containsKey("successfulSegments")
                ? ((Number) ingestionResult.get("successfulSegments")).intValue() : 0;
        String status = RAGMonitoringHelper.deriveIngestionStatus(failed, succeeded);
        return StructBuilder.of(
                "documentsLoaded",    cfDocuments.size(),
                "segmentsCreated",    cfSegments.size(),
                "segmentsIngested",   succeeded,
                "segmentsFailed",     failed,
                "totalDurationMs",    totalDuration,
                "status",             status
        );
    }

    /**
     * Builds an empty result for the "no documents found" case.
     * Status is "success"; all count fields are 0.
     */
    private static Struct buildEmptyResult(long totalDuration) {
        return StructBuilder.of(
                "documentsLoaded",    0,
                "segmentsCreated",    0,
                "segmentsIngested",   0,
                "segmentsFailed",     0,
                "totalDurationMs",    totalDuration,
                "status",             "success"
        );
    }
    
    /**
     * Returns true if source is a filesystem directory path or an array whose first path is a directory.
     * Used to distinguish "empty directory (valid success)" from "empty single file (error)".
     */
    private static boolean isDirectorySource(Object source) {
        if (source instanceof Array arr) {
            if (arr.size() == 0) return false;
            List<String> paths = CFTypeConverter.arrayToSourcePathList(arr);
            // Only the first path decides. ["emptyDir", "a.pdf"] is treated as a directory source,
            // and ["a.pdf", "emptyDir"] is not.
            return !paths.isEmpty() && isDirectorySource(paths.get(0));
        }
        if (source instanceof String) {
            String path = (String) source;
            // http and https are excluded before Paths.get is called. Paths.get can reject text it
            // cannot parse as a path; that is caught below and counts as not a directory.
            if (path.startsWith("http://") || path.startsWith("https://")) return false;
            try {
                return Files.isDirectory(Paths.get(path));
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /** Matches any RFC 3986 URI scheme: letter, then alphanumeric/+/-/. followed by :// */
    private static final Pattern URI_SCHEME =
            Pattern.compile("^[a-zA-Z][a-zA-Z0-9+\\-.]*://");

    /** Shared SSRF filter used to validate URL sources. */
    private static final SsrfUrlValidator URL_FILTER = new SsrfUrlValidator();

    /**
     * Detects source type from source object.
     *
     * <p>Any source that begins with a recognised URI scheme (RFC 3986 {@code ^scheme://})
     * is treated as a URL — this covers http, https, ftp and any other URI-schemed endpoint.
     * Everything else is treated as a filesystem path.</p>
     *
     * <p>SSRF prevention is delegated entirely to {@link SsrfUrlValidator}; a URL it rejects
     * raises a {@link RAGException}. No additional allow/blocklist is applied here.</p>
     */
    public static String detectSourceType(Object source) {
        if (source instanceof String path) {
            if (URI_SCHEME.matcher(path).find()) {
                // A rejected URL throws before any load is attempted. buildLoaderConfig calls this
                // method, so the error surfaces inside the document_loading phase and is rewrapped
                // by performIngestion's outer catch.
                if (!URL_FILTER.validateUrl(path, true)) {
                    throw new RAGException(RAGException.getMessage("URL_NOT_ALLOWED", path));
                }
                return "url";
            }
            return "filesystem";
        }
        // Non-String sources such as a Struct are classified as filesystem. loadDocuments splits
        // an Array into single paths before this method is reached.
        return "filesystem";
    }
    
    /**
     * Checks if retriever configuration is present.
     */
    private static boolean hasRetrieverConfiguration(Struct config) {
        if (config == null) {
            return false;
        }

        // Check for vector store configuration (dynamic or static)
        if (config.containsKey("vectorStore")) {
            return true;
        }

        // Check for legacy embedding store configuration
        if (config.containsKey("embeddingModel") && config.containsKey("embeddingStore")) {
            return true;
        }

        return false;
    }
    
    /**
     * Builds AI services (stateless and stateful) from configuration.
     *
     * <p>Creates both a stateless and a stateful AI service instance from the
     * chat model and retrieval configuration.</p>
     *
     * @param config CF struct containing:
     *               - chatModel - required, LLM configuration
     *               - vectorStore - optional, vector store for retrieval
     *               - maxResults, minScore, metadataFilter - optional retrieval settings
     *               - queryCompression - optional, query compression configuration
     *               - chatMemory (Struct) - optional, chat memory configuration
     * @return Struct containing:
     *         - stateless: Stateless AI service instance
     *         - stateful: Stateful AI service instance with chat memory
     *         - chatMemoryEnabled: Boolean indicating if chat memory is configured
     * @throws RAGException if AI service building fails
     */
    public static Struct buildAIServices(Struct config) {
        String operation = "BUILD_AI_SERVICES";
        long startTime = System.currentTimeMillis();
        RAGLogger.logOperationStart(COMPONENT, operation, "RAG_PIPELINE_AI_SERVICES_START");

        try {
            // Validate required parameters
            validateAIServiceConfig(config);

            // Extract parameters
            Object chatModel = config.get("chatModel");
            CFChatModelService chatModelService = new CFChatModelService();

            RAGLogger.logInfo(COMPONENT, operation, "BUILDING_STATELESS_SERVICE");

            // Build stateless AI service (no chat memory)
            Struct statelessParams = new Struct();
            // Both parameter structs use the same key spellings, uppercase for CHATMODEL,
            // MAXRESULTS, MINSCORE and METADATAFILTER and camelCase for vectorStore and
            // queryCompression, because that is how createAiService receives them. An optional key
            // is copied only when it exists in config.
            statelessParams.put("CHATMODEL", chatModel);
            if (config.containsKey("vectorStore")) {
                statelessParams.put("vectorStore", config.get("vectorStore"));
            }
            if (config.containsKey("maxResults")) {
                statelessParams.put("MAXRESULTS", config.get("maxResults"));
            }
            if (config.containsKey("minScore")) {
                statelessParams.put("MINSCORE", config.get("minScore"));
            }
            if (config.containsKey("metadataFilter")) {
                statelessParams.put("METADATAFILTER", config.get("metadataFilter"));
            }
            if (config.containsKey("queryCompression")) {
                statelessParams.put("queryCompression", config.get("queryCompression"));
            }
            Object statelessService = chatModelService.createAiService(statelessParams);

            RAGLogger.logInfo(COMPONENT, operation, "STATELESS_SERVICE_CREATED");

            // Build stateful AI service (with chat memory)
            RAGLogger.logInfo(COMPONENT, operation, "BUILDING_STATEFUL_SERVICE");

            // This struct is built separately from statelessParams so that CHATMEMORY is added
            // only to the stateful service.
            Struct statefulParams = new Struct();
            statefulParams.put("CHATMODEL", chatModel);
            if (config.containsKey("vectorStore")) {
                statefulParams.put("vectorStore", config.get("vectorStore"));
            }
            if (config.containsKey("maxResults")) {
                statefulParams.put("MAXRESULTS", config.get("maxResults"));
            }
            if (config.containsKey("minScore")) {
                statefulParams.put("MINSCORE", config.get("minScore"));
            }
            if (config.containsKey("metadataFilter")) {
                statefulParams.put("METADATAFILTER", config.get("metadataFilter"));
            }
            if (config.containsKey("queryCompression")) {
                statefulParams.put("queryCompression", config.get("queryCompression"));
            }
            
            // Chat Memory is always enabled for RAG pipelines - configure with defaults if not provided
            configureChatMemoryForAIService(statefulParams, config);

            // configureChatMemoryForAIService always puts CHATMEMORY, so chatMemoryEnabled in the
            // result is always true.
            Object statefulService = chatModelService.createAiService(statefulParams);

            RAGLogger.logInfo(COMPONENT, operation, "STATEFUL_SERVICE_CREATED");

            // Build result
            Struct result = StructBuilder.of(
                "stateless", statelessService,
                "stateful", statefulService,
                "chatMemoryEnabled", statefulParams.containsKey("CHATMEMORY")
            );

            // Log completion
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logOperationComplete(
                COMPONENT,
                operation,
                "RAG_PIPELINE_AI_SERVICES_COMPLETE",
                2, // 2 services created
                duration
            );

            return result;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(COMPONENT, operation,
                "RAG_PIPELINE_AI_SERVICES_FAILED", e, duration, e.getMessage());
            throw new RAGException(
                RAGException.getMessage("RAG_PIPELINE_FAILED", "AI services",
                    RAGException.ensureSentenceEndingForDetail(
                        RAGException.resolveUserSafeMessage(e))),
                e);
        }
    }

    /**
     * Validates configuration for AI service building.
     *
     * @param config Configuration struct to validate
     * @throws IllegalArgumentException if required parameters are missing
     */
    private static void validateAIServiceConfig(Struct config) {
        if (config == null) {
            throw new IllegalArgumentException(
                RAGException.getMessage("AI_SERVICE_CONFIG_NULL"));
        }

        // Only the presence of the key is checked, so a null chatModel passes. A vector store is
        // optional, and embeddingModel is required only alongside embeddingStore.
        if (!config.containsKey("chatModel")) {
            throw new IllegalArgumentException(
                RAGException.getMessage("AI_SERVICE_CHAT_MODEL_REQUIRED"));
        }

        boolean hasVectorStore = config.containsKey("vectorStore");
        boolean hasEmbeddingStore = config.containsKey("embeddingStore");
        
        // embeddingModel is only required if using embeddingStore (legacy path)
        if (hasEmbeddingStore && !config.containsKey("embeddingModel")) {
            throw new IllegalArgumentException(
                "embeddingModel is required when using embeddingStore (legacy path)");
        }
    }

    /**
     * Configures chat memory for stateful AI service with defaults.
     *
     * <p>Chat Memory is always enabled for RAG pipeline AI services. A user-provided
     * chatMemory struct is copied and missing properties are filled in; otherwise a
     * message window chat memory (10 messages, PERUSER false) is used.</p>
     *
     * @param aiServiceParams Parameters to pass to AI service creation
     * @param config Original configuration struct (may contain chatMemory config)
     */
    private static void configureChatMemoryForAIService(Struct aiServiceParams, Struct config) {
        Struct chatMemoryConfig = new Struct();
        
        // Check if user provided chat memory configuration
        if (config.containsKey("chatMemory") && config.get("chatMemory") != null) {
            // The user struct is copied so that the defaults added below never write into the
            // caller's chatMemory. A value that is not a Struct fails this cast and the whole AI
            // service build fails. Example: {maxMessages: 20} becomes type
            // messageWindowChatMemory, maxMessages 20 and PERUSER false.
            Struct userMemoryConfig = (Struct) config.get("chatMemory");
            
            // Copy user configuration
            for (Object key : userMemoryConfig.keySet()) {
                chatMemoryConfig.put(key.toString(), userMemoryConfig.get(key));
            }
            
            // Apply defaults for missing properties
            chatMemoryConfig.putIfAbsent("type", "messageWindowChatMemory");
            chatMemoryConfig.putIfAbsent("maxMessages", 10);
            chatMemoryConfig.putIfAbsent("PERUSER", new CFBoolean("false", false));
            
            RAGLogger.logInfo(COMPONENT, "CONFIGURE_CHAT_MEMORY",
                "CHAT_MEMORY_USER_CONFIG",
                chatMemoryConfig.get("type"),
                chatMemoryConfig.get("maxMessages"),
                chatMemoryConfig.get("PERUSER"));
        } else {
            // Defaults: always enable message window chat memory
            chatMemoryConfig.put("type", "messageWindowChatMemory");
            chatMemoryConfig.put("maxMessages", 10);
            chatMemoryConfig.put("PERUSER", new CFBoolean("false", false));
            
            RAGLogger.logInfo(COMPONENT, "CONFIGURE_CHAT_MEMORY",
                "CHAT_MEMORY_INTELLIGENT_DEFAULTS");
        }
        
        aiServiceParams.put("CHATMEMORY", chatMemoryConfig);
    }

    /**
     * Builds a QueryTransformer based on configuration.
     *
     * Reads from config.queryTransformer struct (preferred) or config.queryCompression (backward compat).
     *
     * Supported transformer types:
     * - "compressing" (default): CompressingQueryTransformer - rewrites query based on conversation history
     * - any other type (including "expanding" and "rewriting") is rejected as unsupported
     *
     * @param config Struct containing query transformer configuration
     *               Expected structure: queryTransformer = {type: "compressing", prompt: "...", enabled: true}
     *                                OR queryCompression = {type: "compressing", prompt: "...", enabled: true} (backward compat)
     * @return QueryTransformer instance or null if not configured, disabled, or no CHATMODEL is present
     */
    private static QueryTransformer buildQueryTransformer(Struct config) {
        String operation = "BUILD_QUERY_TRANSFORMER";
        long startTime = System.currentTimeMillis();

        try {
            // Step 1: Check for new queryTransformer struct first (priority)
            Struct transformerConfig = null;
            // queryTransformer takes priority, so queryCompression is ignored when both keys
            // exist. Either value must be a Struct, or the cast fails and so does the augmentor
            // build.
            if (config.containsKey("queryTransformer")) {
                transformerConfig = (Struct) config.get("queryTransformer");
                RAGLogger.logDebug(COMPONENT, operation, "QUERY_TRANSFORMER_PRIORITY_NESTED");
            } else if (config.containsKey("queryCompression")) {
                // Backward compatibility: use old queryCompression option
                transformerConfig = (Struct) config.get("queryCompression");
                RAGLogger.logDebug(COMPONENT, operation, "QUERY_TRANSFORMER_LEGACY_COMPRESSION_DETECTED");
            }

            // Step 2: If no transformer config, return null
            if (transformerConfig == null) {
                RAGLogger.logDebug(COMPONENT, operation, "QUERY_TRANSFORMER_NOT_CONFIGURED");
                return null;
            }

            // Step 3: Check if enabled flag exists (default true if struct exists)
            boolean enabled = Cast._boolean(transformerConfig.getOrDefault("enabled", true));
            if (!enabled) {
                RAGLogger.logInfo(COMPONENT, operation, "QUERY_TRANSFORMER_DISABLED");
                return null;
            }

            // Step 4: Extract configuration parameters
            String type = (String) transformerConfig.getOrDefault("type", "compressing");
            String customPrompt = (String) transformerConfig.get("prompt");

            RAGLogger.logInfo(COMPONENT, operation,
                "QUERY_TRANSFORMER_CONFIGURED",
                type, enabled);

            // Step 5: Extract ChatModel (required for query compression)
            ChatModel chatModel = (ChatModel) config.get("CHATMODEL");
            if (chatModel == null) {
                RAGLogger.logInfo(COMPONENT, operation, "QUERY_COMPRESSION_NO_CHAT_MODEL");
                return null;
            }

            // Step 6: Build transformer based on type
            QueryTransformer transformer = null;

            // The type is matched case-insensitively, so "Compressing" is accepted. The
            // RAGException for any other type is caught below, rethrown as
            // QUERY_TRANSFORMER_BUILD_FAILED, and then fails buildRetrievalAugmentor.
            switch (type.toLowerCase()) {
                case "compressing":
                    // LangChain4j CompressingQueryTransformer
                    // Rewrites query to be self-contained based on conversation history
                    if (customPrompt != null && !customPrompt.trim().isEmpty()) {
                        // Use custom prompt template
                        PromptTemplate promptTemplate = PromptTemplate.from(customPrompt);
                        // A prompt is used only when it has non-whitespace text. A blank prompt
                        // gets the transformer's default prompt instead.
                        transformer = new CompressingQueryTransformer(chatModel, promptTemplate);

                        RAGLogger.logInfo(COMPONENT, operation,
                            "QUERY_TRANSFORMER_CUSTOM_PROMPT");
                    } else {
                        // Use default CompressingQueryTransformer (no custom prompt)
                        transformer = new CompressingQueryTransformer(chatModel);

                        RAGLogger.logInfo(COMPONENT, operation,
                            "QUERY_TRANSFORMER_DEFAULT_PROMPT");
                    }
                    break;

                case "expanding":
                case "rewriting":
                default:
                    throw new RAGException(RAGException.getMessage("QUERY_TRANSFORMER_UNSUPPORTED_TYPE", type));
            }

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(COMPONENT, operation,
                "QUERY_TRANSFORMER_BUILT",
                type, duration);

            return transformer;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(COMPONENT, operation,
                "QUERY_TRANSFORMER_BUILD_FAILED",
                e, duration, e.getMessage());
            throw new RAGException(
                RAGException.getMessage("QUERY_TRANSFORMER_BUILD_FAILED",
                    RAGException.resolveUserSafeMessage(e)), e);
        }
    }

    /**
     * Build retrieval augmentor with advanced RAG features (query router, query transformer,
     * content aggregator, content injector).
     *
     * <ul>
     *   <li>Query Router mode - routes queries to specific content retrievers</li>
     *   <li>Query Transformer - compresses queries using the chat model</li>
     *   <li>Content Aggregator - controls how multiple retrievers' results are combined</li>
     *   <li>Content Injector - customizes how retrieved content is injected into prompts</li>
     * </ul>
     *
     * <p>For simple scenarios (vector store or embedding store only), use buildContentRetriever()
     * which is the lightweight entry point.</p>
     *
     * <p>Example configuration:
     * <pre>
     * {
     *   vectorStore: "myVectorStore",
     *   chatModel: {...},
     *   maxResults: 5,
     *   queryTransformer: {...},
     *   queryRouter: {...},
     *   contentAggregator: {...},
     *   contentInjector: {...}
     * }
     * </pre>
     *
     * @param config Configuration struct for retrieval augmentation:
     *               - vectorStore (String|Struct): Vector store client or name
     *               - maxResults (int): Max results to retrieve (default: 5)
     *               - minScore (double): Min similarity score threshold (default: 0.7)
     *               - metadataFilter (Any): LangChain4j filter object (optional)
     *               - queryTransformer (Struct): Query transformer config (optional)
     *               - queryRouter (Struct): Query routing config (optional)
     *               - contentRetriever (Struct): Nested content retriever config (optional)
     *               - contentAggregator (Struct): Content aggregation config (optional)
     *               - contentInjector (Struct): Content injection config (optional)
     * @return RetrievalAugmentor instance ready for use in AIServices builder,
     *         or null if no content retriever could be built
     * @throws RuntimeException if RetrievalAugmentor building fails
     */
    public static RetrievalAugmentor buildRetrievalAugmentor(Struct config) {
        String operation = "BUILD_RETRIEVAL_AUGMENTOR";
        long startTime = System.currentTimeMillis();

        try {
            RAGLogger.logOperationStart(COMPONENT, operation, "BUILDING_AUGMENTOR");

            QueryRouter queryRouter = null;
            ContentRetriever contentRetriever = null;

            // Step 1: Check for query router configuration
            if (config.containsKey("queryRouter")) {
                // Precedence is queryRouter, then contentRetriever, then retriever keys at the top
                // level. When queryRouter is set, the other two are ignored.
                queryRouter = buildQueryRouter(config);
                RAGLogger.logInfo(COMPONENT, operation, "QUERY_ROUTER_CONFIGURED");
            } else if (config.containsKey("contentRetriever")) {
                Object retrieverConfigObj = config.get("contentRetriever");
                if (!(retrieverConfigObj instanceof Struct retrieverConfig)) {
                    throw new IllegalArgumentException(
                        RAGException.getMessage("INVALID_CONTENT_RETRIEVER_CONFIG",
                            retrieverConfigObj != null ? retrieverConfigObj.getClass().getName() : "null"));
                }

                contentRetriever = (ContentRetriever) buildContentRetriever(retrieverConfig);
                // A missing retriever is not treated as an error.
                if (contentRetriever == null) {
                    RAGLogger.logDebug(COMPONENT, operation,
                        "NESTED_CONTENT_RETRIEVER_BUILD_RETURNED_NULL");
                    // Returning null also skips the aggregator, injector and query transformer
                    // settings, because no augmentor is built at all.
                    return null;
                }

                RAGLogger.logInfo(COMPONENT, operation,
                    "NESTED_CONTENT_RETRIEVER_CONFIGURED");
            } else {
                contentRetriever = (ContentRetriever) buildContentRetriever(config);
                if (contentRetriever == null) {
                    RAGLogger.logDebug(COMPONENT, operation, "NO_CONTENT_RETRIEVER_IN_CONFIG");
                    return null;
                }
                RAGLogger.logInfo(COMPONENT, operation,
                    "TOP_LEVEL_CONTENT_RETRIEVER_CONFIGURED");
            }

            // Step 2: Build DefaultRetrievalAugmentor with all components
            DefaultRetrievalAugmentor.DefaultRetrievalAugmentorBuilder builder = DefaultRetrievalAugmentor.builder();

            // Add query router if configured, otherwise wrap content retriever in a default router.
            if (queryRouter != null) {
                // Extract model name from queryRouter config
                String modelName = extractRouterModelName(config);

                // Wrap in CFQueryRouter
                queryRouter = new CFQueryRouter(queryRouter, modelName);

                // The wrapper carries the routing model name, which is empty unless the router
                // type is languageModel.
                builder.queryRouter(queryRouter);
            } else if (contentRetriever != null) {
                // A single retriever still goes through CFQueryRouter, with an empty model name,
                // so both paths share the same router wrapper.
                builder.queryRouter(new CFQueryRouter(new DefaultQueryRouter(contentRetriever), ""));
            }

            // Always use SourceCapturingContentAggregator to capture source metadata
            ContentAggregator baseAggregator;

            // Add custom content aggregator if provided, will be wrapped
            if (config.containsKey("contentAggregator")) {
                baseAggregator = buildContentAggregator(config);
                if (baseAggregator == null) {
                    // Fallback to default if custom config is invalid
                    RAGLogger.logWarn(COMPONENT, operation, "CONTENT_AGGREGATOR_BUILD_FAILED_USING_DEFAULT");
                    // buildContentAggregator returns null only when the contentAggregator value is
                    // null. Every non-null config yields a DefaultContentAggregator.
                    baseAggregator = new DefaultContentAggregator();
                }
                RAGLogger.logInfo(COMPONENT, operation, "CONTENT_AGGREGATOR_CONFIGURED");
            } else {
                // Use default content aggregator as base
                baseAggregator = new DefaultContentAggregator();
                RAGLogger.logDebug(COMPONENT, operation, "USING_DEFAULT_CONTENT_AGGREGATOR_FOR_SOURCE_CAPTURE");
            }

            // Wrap ALL aggregators with SourceCapturingContentAggregator for consistent source extraction
            ContentAggregator capturingAggregator = new SourceCapturingContentAggregator(baseAggregator);

            builder.contentAggregator(capturingAggregator);

            // Add custom content injector if provided
            if (config.containsKey("contentInjector")) {
                // A contentInjector key with a null value gives a null injector. Nothing is set
                // here in that case, and the SafeContentInjector wrapping from the else branch is
                // not applied.
                ContentInjector injector = buildContentInjector(config);
                if (injector != null) {
                    builder.contentInjector(injector);
                    RAGLogger.logInfo(COMPONENT, operation, "CONTENT_INJECTOR_CONFIGURED");
                }
            } else {
                // Wrap the built-in DefaultContentInjector with an injection guard so
                // untrusted document text cannot smuggle prompt-injection directives.
                ContentInjector defaultInjector = DefaultContentInjector.builder().build();
                builder.contentInjector(new SafeContentInjector(defaultInjector));
                RAGLogger.logDebug(COMPONENT, operation, "DEFAULT_SAFE_CONTENT_INJECTOR_APPLIED");
            }

            // The query transformer is built last. An unsupported transformer type fails the whole
            // build even when the router and retriever were built successfully.
            QueryTransformer queryTransformer = buildQueryTransformer(config);

            if( queryTransformer != null){
                queryTransformer = new CFQueryTransformer(queryTransformer);

                builder.queryTransformer(queryTransformer);
            }

            RetrievalAugmentor retrievalAugmentor = builder.build();

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logOperationComplete(COMPONENT, operation,
                "RETRIEVAL_AUGMENTOR_BUILT", 1, duration);

            return retrievalAugmentor;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(COMPONENT, operation,
                "RETRIEVAL_AUGMENTOR_BUILD_FAILED", e, duration);
            // Callers receive a RuntimeException here, not a RAGException, and this includes
            // validation failures from the content injector.
            throw new RuntimeException(
                RAGException.getMessage("RETRIEVAL_AUGMENTOR_BUILD_FAILED",
                    RAGException.resolveUserSafeMessage(e)), e);
        }
    }

    /**
     * Build query router from configuration.
     *
     * <p>Directs queries to specific content retrievers. Supports two modes:</p>
     * <ul>
     *   <li><strong>default mode:</strong> Always routes to all configured retrievers</li>
     *   <li><strong>languageModel mode:</strong> Uses an LLM to decide which retrievers to use</li>
     * </ul>
     *
     * <p>Configuration structure:</p>
     * <pre>
     * queryRouter: {
     *   type: "default|languageModel",  // Routing mode (default: "default")
     *   contentRetrievers: [            // Required: array of content retriever configs
     *     {type: "text", vectorStore: "textStore", description: "..."},
     *     {type: "image", vectorStore: "imageStore", description: "..."}
     *   ],
     *   routingModel: Object            // Required for languageModel mode
     * }
     * </pre>
     *
     * @param config Configuration containing queryRouter settings
     * @return QueryRouter instance
     * @throws IllegalArgumentException if queryRouter configuration is missing or invalid
     */
    private static QueryRouter buildQueryRouter(Struct config) {
        // Extract queryRouter configuration
        Struct routerConfig = (Struct) config.get("queryRouter");
        if (routerConfig == null) {
            throw new IllegalArgumentException(RAGException.getMessage("QUERY_ROUTER_CONFIG_NULL"));
        }

        // Get router type (default: "default")
        String routerType = (String) routerConfig.getOrDefault("type", "default");

        // Extract content retrievers
        Array retrieversConfig = (Array) routerConfig.get("contentRetrievers");
        if (retrieversConfig == null || retrieversConfig.size() == 0) {
            // An empty contentRetrievers array is rejected for both router types. Every element
            // must be a Struct, or the cast below fails.
            throw new IllegalArgumentException(RAGException.getMessage("QUERY_ROUTER_RETRIEVER_REQUIRED"));
        }

        // Build content retrievers from configurations
        List<ContentRetriever> retrievers = new ArrayList<>();
        Map<ContentRetriever, String> retrieverToDescription = new HashMap<>();

        RAGComponentFactory factory = RAGComponentFactory.getInstance();

        // Iterate through Array and build retrievers
        Object[] retrieverConfigs = retrieversConfig.toArray();
        for (int i = 0; i < retrieverConfigs.length; i++) {
            Struct retrieverConfig = (Struct) retrieverConfigs[i];

            // Build retriever using existing factory method
            ContentRetriever retriever = factory.createContentRetriever(retrieverConfig);
            retrievers.add(retriever);

            // Extract description for routing decisions
            String description = retrieverConfig.containsKey("description")
                ? (String) retrieverConfig.get("description")
                : "Content retriever " + (i + 1);
            // A missing description defaults to a 1-based label, so the third entry becomes
            // "Content retriever 3". Only the languageModel router reads these descriptions.
            retrieverToDescription.put(retriever, description);
        }

        // Build router based on type
        if ("default".equalsIgnoreCase(routerType)) {
            // The router type is compared case-insensitively. Any value other than default or
            // languageModel is rejected below.
            RAGLogger.logInfo(COMPONENT, "BUILD_QUERY_ROUTER", "DEFAULT_ROUTER_CONFIGURED", retrievers.size());
            return new DefaultQueryRouter(retrievers.toArray(new ContentRetriever[0]));

        } else if ("languageModel".equalsIgnoreCase(routerType)) {
            // Extract routing model (required for languageModel)
            Object routingModelInput = routerConfig.get("routingModel");
            if (routingModelInput == null) {
                // routingModel is required only for the languageModel type; the default router
                // never reads it.
                throw new IllegalArgumentException(RAGException.getMessage("ROUTING_MODEL_REQUIRED"));
            }

            ChatModel routingModel = factory.extractChatModel(routingModelInput);

            RAGLogger.logInfo(COMPONENT, "BUILD_QUERY_ROUTER", "LANGUAGE_MODEL_ROUTER_CONFIGURED", retrievers.size());
            return LanguageModelQueryRouter.builder()
                .chatModel(routingModel)
                .retrieverToDescription(retrieverToDescription)
                .build();

        } else {
            throw new IllegalArgumentException(
                RAGException.getMessage("INVALID_QUERY_ROUTER_TYPE", routerType));
        }
    }

    /**
     * Extracts the router model name from the configuration.
     *
     * <p>Examines the queryRouter config to find the routing model name.
     * Handles Struct, CFChatModel and ChatModel inputs.</p>
     *
     * @param config Configuration containing queryRouter settings
     * @return Router model name, or empty string if not found
     */
    private static String extractRouterModelName(Struct config) {
        // This method never throws. Any missing or unreadable value, including a failed cast,
        // yields an empty string, so building the augmentor never depends on it.
        try {
            // Get queryRouter configuration
            Struct routerConfig = (Struct) config.get("queryRouter");
            if (routerConfig == null) {
                return "";
            }

            // Get router type to check if it's languageModel
            String routerType = (String) routerConfig.getOrDefault("type", "default");

            // Only languageModel type has a model name to extract
            if (!"languageModel".equalsIgnoreCase(routerType)) {
                return "";
            }

            // Get routing model from config
            Object routingModelInput = routerConfig.get("routingModel");
            if (routingModelInput == null) {
                return "";
            }

            // Handle different input types
            if (routingModelInput instanceof Struct) {
                // Struct config - use the configured model name, not runtime object contents.
                return extractConfiguredRouterModel((Struct) routingModelInput);
            } else if (routingModelInput instanceof CFChatModel) {
                // CFChatModel wrapper - extract from wrapper and ChatModel
                CFChatModel cfModel = (CFChatModel) routingModelInput;
                // The wrapper's own model name wins over anything reflection finds on the wrapped
                // ChatModel.
                return firstNonBlank(cfModel.getModelName(),
                    extractRuntimeRouterModel(cfModel.getChatModel()));
            } else if (routingModelInput instanceof ChatModel) {
                // Direct ChatModel object
                return extractRuntimeRouterModel((ChatModel) routingModelInput);
            }

            // Unknown type
            return "";

        } catch (Exception e) {
            // If extraction fails, return empty string
            RAGLogger.logWarn(COMPONENT, "EXTRACT_ROUTER_MODEL_NAME",
                "Failed to extract router model name", e.getMessage());
            return "";
        }
    }

    private static String extractConfiguredRouterModel(Struct modelConfig) {
        if (modelConfig == null) {
            return "";
        }
        // The candidates are tried in this order, and the first non-blank one wins; both spellings
        // of modelName are checked.
        String configuredModel = firstNonBlank(
            modelConfig.get("modelName"),
            modelConfig.get("MODELNAME"),
            modelConfig.get("model"),
            modelConfig.get("deploymentName"),
            modelConfig.get("deployment")
        );
        return configuredModel != null ? configuredModel : "";
    }

    private static String extractRuntimeRouterModel(ChatModel chatModel) {
        if (chatModel == null) {
            return "";
        }
        String runtimeModel = firstNonBlank(
            invokeStringAccessor(chatModel, "modelName"),
            invokeStringAccessor(chatModel, "model"),
            invokeStringAccessor(chatModel, "deploymentName"),
            invokeStringAccessor(chatModel, "deployment")
        );
        return runtimeModel != null ? runtimeModel : "";
    }

    /**
     * Reflectively calls a no-arg accessor (public or declared) and returns its non-blank
     * string value, or null if the accessor is missing or fails.
     */
    private static String invokeStringAccessor(Object target, String methodName) {
        if (target == null || methodName == null) {
            return null;
        }
        try {
            Method method;
            try {
                // getMethod finds public methods, inherited ones included. getDeclaredMethod looks
                // only at the concrete class, so a non-public accessor on a superclass is not
                // found and the result is null. A failure in setAccessible is caught below like
                // any other error.
                method = target.getClass().getMethod(methodName);
            } catch (NoSuchMethodException missingPublicMethod) {
                method = target.getClass().getDeclaredMethod(methodName);
                method.setAccessible(true);
            }
            if (method.getParameterCount() != 0) {
                return null;
            }
            Object value = method.invoke(target);
            // The value is converted with String.valueOf and trimmed. A blank result becomes null,
            // so the caller moves on to the next accessor name.
            return firstNonBlank(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Build content aggregator from configuration.
     *
     * <p>Controls how multiple retrievers' results are combined. Currently every type,
     * including "rewrite", yields the default aggregator.</p>
     *
     * <p>Configuration structure:</p>
     * <pre>
     * contentAggregator: {
     *   type: "default"
     * }
     * </pre>
     *
     * @param config Configuration containing contentAggregator settings
     * @return ContentAggregator instance, or null if not configured
     */
    private static ContentAggregator buildContentAggregator(Struct config) {
        Struct aggConfig = (Struct) config.get("contentAggregator");
        if (aggConfig == null) {
            return null;
        }

        // Every branch below ends in a DefaultContentAggregator; the type only changes what is
        // logged.
        String aggType = (String) aggConfig.getOrDefault("type", "default");
        if ("rewrite".equalsIgnoreCase(aggType)) {
            ChatModel chatModel = (ChatModel) config.get("CHATMODEL");
            if (chatModel == null) {
                RAGLogger.logInfo(COMPONENT, "BUILD_CONTENT_AGGREGATOR", "REWRITE_AGGREGATOR_NO_CHAT_MODEL");
                return buildDefaultContentAggregator(aggConfig);
            }
            // Rewrite aggregation is not implemented; fall back to the default aggregator
            RAGLogger.logInfo(COMPONENT, "BUILD_CONTENT_AGGREGATOR", "REWRITE_AGGREGATOR_NOT_IMPLEMENTED");
            return buildDefaultContentAggregator(aggConfig);
        }
        else {
            return buildDefaultContentAggregator(aggConfig);
        }
    }

    private static DefaultContentAggregator buildDefaultContentAggregator(Struct aggConfig) {
        String aggType = aggConfig != null ? (String) aggConfig.getOrDefault("type", "default") : "default";
        RAGLogger.logInfo(COMPONENT, "BUILD_CONTENT_AGGREGATOR", "CONTENT_AGGREGATOR_CONFIGURED", aggType);
        return new DefaultContentAggregator();
    }

    /**
     * Validates metadata keys for content injector configuration.
     * Accepts both CF Array and List types.
     *
     * @param keysValue The metadataKeys value to validate (Array or List)
     * @return Validated List of metadata key strings
     * @throws IllegalArgumentException if validation fails
     */
    private static List<String> validateMetadataKeys(Object keysValue) {
        if (keysValue == null) {
            throw new IllegalArgumentException("contentInjector.metadataKeys cannot be null");
        }

        List<String> keys;

        // Handle CF Array (ColdFusion array from struct literals)
        if (keysValue instanceof Array) {
            Array keysArray = (Array) keysValue;
            Object[] keysObjects = keysArray.toArray();

            // Convert Object[] to List<String> with validation
            keys = new ArrayList<>();
            for (int i = 0; i < keysObjects.length; i++) {
                Object item = keysObjects[i];
                if (item == null) {
                    throw new IllegalArgumentException(
                        "contentInjector.metadataKeys[" + i + "] cannot be null");
                }
                if (!(item instanceof String)) {
                    throw new IllegalArgumentException(
                        "contentInjector.metadataKeys[" + i + "] must be a String, got: " +
                        item.getClass().getName());
                }
                // Array entries are trimmed before they are stored, so " title " becomes "title".
                String key = ((String) item).trim();
                if (key.isEmpty()) {
                    throw new IllegalArgumentException(
                        "contentInjector.metadataKeys[" + i + "] cannot be empty");
                }
                keys.add(key);
            }
        }
        // Handle List (Java List type)
        else if (keysValue instanceof List) {
            // List entries are checked for blank values but kept exactly as given, without
            // trimming. An element that is not a String fails with a ClassCastException when it is
            // read.
            keys = (List<String>) keysValue;

            // Validate each item
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                if (key == null || key.trim().isEmpty()) {
                    throw new IllegalArgumentException(
                        "contentInjector.metadataKeys[" + i + "] cannot be empty");
                }
            }
        }
        else {
            throw new IllegalArgumentException(
                "contentInjector.metadataKeys must be an Array or List, got: " +
                keysValue.getClass().getName());
        }

        // Additional validation: empty array
        if (keys.isEmpty()) {
            // Between 1 and MAX_METADATA_KEYS (50) keys are accepted in either form; an empty list
            // and a list of 51 keys are both rejected.
            throw new IllegalArgumentException("contentInjector.metadataKeys cannot be empty array");
        }

        // Additional validation: reasonable size limit
        if (keys.size() > MAX_METADATA_KEYS) {
            throw new IllegalArgumentException(
                "contentInjector.metadataKeys too large: " + keys.size() +
                " keys (max: " + MAX_METADATA_KEYS + ")");
        }

        return keys;
    }

    /**
     * Maximum allowed template length for content injector prompts.
     */
    private static final int MAX_TEMPLATE_LENGTH = 10000;

    /**
     * Maximum allowed number of metadata keys for content injector.
     */
    private static final int MAX_METADATA_KEYS = 50;

    /**
     * Build content injector from configuration.
     *
     * <p>Customizes how retrieved content is injected into LLM prompts. Supports:</p>
     * <ul>
     *   <li><strong>Custom prompt template:</strong> Full control over prompt structure with validation</li>
     *   <li><strong>Metadata selection:</strong> Choose which metadata fields to include</li>
     *   <li><strong>Prompt injection patterns:</strong> Extra patterns for the injection detector</li>
     * </ul>
     *
     * <p>Configuration structure:</p>
     * <pre>
     * contentInjector: {
     *   promptTemplate: "String",          // Optional: custom prompt template (validated)
     *   metadataKeys: ["String"],          // Optional: metadata fields to include (validated)
     *   promptInjectionPatterns: ["String"] // Optional: additional injection detection patterns
     * }
     * </pre>
     *
     * <p><strong>Validation:</strong></p>
     * <ul>
     *   <li>Template length: max 10,000 characters</li>
     *   <li>A warning is logged if the template lacks {{userMessage}} or {{contents}}</li>
     *   <li>Metadata keys: max 50 keys, each must be non-empty String</li>
     *   <li>Metadata keys may be a CF Array or a List</li>
     * </ul>
     *
     * <p>The resulting injector is always wrapped in a {@link SafeContentInjector}.</p>
     *
     * @param config Configuration containing contentInjector settings
     * @return ContentInjector instance, or null if no contentInjector is configured
     * @throws IllegalArgumentException if validation fails
     */
    static ContentInjector buildContentInjector(Struct config) {
        String operation = "BUILD_CONTENT_INJECTOR";
        long startTime = System.currentTimeMillis();

        try {
            // A contentInjector value that is not a Struct fails this cast. The generic catch
            // below reports it as an IllegalArgumentException.
            Struct injectorConfig = (Struct) config.get("contentInjector");
            if (injectorConfig == null) {
                return null;  // No custom injector configuration provided
            }

            DefaultContentInjector.DefaultContentInjectorBuilder builder = DefaultContentInjector.builder();

            // Add custom prompt template if provided
            Object templateValue = injectorConfig.get("promptTemplate");
            if (templateValue != null) {
                // Validate is String
                if (!(templateValue instanceof String)) {
                    throw new IllegalArgumentException(
                        "contentInjector.promptTemplate must be a string");
                }
                String template = (String) templateValue;

                // Security: validate not empty
                if (template.trim().isEmpty()) {
                    throw new IllegalArgumentException(
                        "contentInjector.promptTemplate cannot be empty");
                }

                // Check expected placeholders
                if (!template.contains("{{userMessage}}")) {
                    // A missing placeholder only logs a warning; the template is still accepted.
                    RAGLogger.logWarn(COMPONENT, operation, "TEMPLATE_MISSING_USER_MESSAGE");
                }
                if (!template.contains("{{contents}}")) {
                    RAGLogger.logWarn(COMPONENT, operation, "TEMPLATE_MISSING_CONTENTS");
                }

                // Security: validate reasonable length
                if (template.length() > MAX_TEMPLATE_LENGTH) {
                    // The length check runs after the placeholder warnings. A template of exactly
                    // 10,000 characters passes, and 10,001 is rejected.
                    throw new IllegalArgumentException(
                        "contentInjector.promptTemplate too large: " + template.length() +
                        " chars (max: " + MAX_TEMPLATE_LENGTH + ")");
                }

                // Create PromptTemplate with error handling
                try {
                    PromptTemplate promptTemplate = PromptTemplate.from(template);
                    if (promptTemplate == null) {
                        throw new IllegalArgumentException(
                            "Failed to create PromptTemplate from: " + template);
                    }
                    builder.promptTemplate(promptTemplate);
                    RAGLogger.logDebug(COMPONENT, operation, "CUSTOM_PROMPT_TEMPLATE", template.length());
                } catch (Exception e) {
                    // Any failure here, including the null check above, is rethrown with the
                    // underlying error message.
                    RAGLogger.logError(COMPONENT, operation, "INVALID_PROMPT_TEMPLATE", e.getMessage());
                    throw new IllegalArgumentException(
                        "Invalid contentInjector.promptTemplate: " + e.getMessage(), e);
                }
            }

            // Add metadata keys if provided
            if (injectorConfig.containsKey("metadataKeys")) {
                Object metadataKeysValue = injectorConfig.get("metadataKeys");

                // Validate and convert to List<String>
                List<String> keys = validateMetadataKeys(metadataKeysValue);

                builder.metadataKeysToInclude(keys);
                RAGLogger.logDebug(COMPONENT, operation, "METADATA_KEYS_CONFIGURED", keys.size());
            }

            ContentInjector injector = builder.build();

            // Allow caller to extend the default injection pattern set
            // via config.contentInjector.promptInjectionPatterns (array of regex strings).
            PromptInjectionDetector customDetector = null;
            if (injectorConfig.containsKey("promptInjectionPatterns")) {
                Object patternsValue = injectorConfig.get("promptInjectionPatterns");
                List<String> patterns = FieldTypecastUtil.INSTANCE.getStringListProperty(patternsValue);
                // A missing, null or empty pattern list leaves customDetector null, so the
                // injector is wrapped with the default detector.
                if (patterns != null && !patterns.isEmpty()) {
                    customDetector = PromptInjectionDetector.builder()
                            .withCustomPatterns(patterns)
                            .build();
                    RAGLogger.logDebug(COMPONENT, operation, "CUSTOM_PROMPT_INJECTION_PATTERNS_CONFIGURED", patterns.size());
                }
            }

            // Wrap with SafeContentInjector to add a security layer.
            // The default detector is still applied when no custom patterns are provided.
            ContentInjector safeInjector = (customDetector != null)
                    ? new SafeContentInjector(injector, customDetector)
                    : new SafeContentInjector(injector);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(COMPONENT, operation, "CONTENT_INJECTOR_BUILT", duration);

            return safeInjector;

        } catch (IllegalArgumentException e) {
            // Re-throw validation errors
            long duration = System.currentTimeMillis() - startTime;
            // Validation errors pass through unchanged so the caller sees the original message.
            // Everything else is rewrapped below as an IllegalArgumentException.
            RAGLogger.logError(COMPONENT, operation, "CONTENT_INJECTOR_BUILD_FAILED", duration, e.getMessage());
            throw e;

        } catch (Exception e) {
            // Wrap unexpected errors
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(COMPONENT, operation, "CONTENT_INJECTOR_BUILD_FAILED", duration, e.getMessage());
            throw new IllegalArgumentException(
                "Failed to build ContentInjector: " + e.getMessage(), e);
        }
    }

    /**
     * Resolves vector store alias/name to VectorStoreClient instance.
     *
     * <ul>
     *   <li>String alias: Builds a configuration for the alias and resolves it via
     *       {@code VectorStoreServiceFactory.getInstance().get(config)}</li>
     *   <li>Struct config: Extracts the client via {@link VectorStoreExtractor#extractRequired}</li>
     *   <li>VectorStoreClient: Returns as-is (already resolved)</li>
     *   <li>Other types: Returns as-is</li>
     *   <li>null: Returns null</li>
     * </ul>
     *
     * @param vectorStore Vector store client, alias/name String, or inline Struct config
     * @return Resolved VectorStoreClient, the original object, or null
     * @throws RAGException if vector store resolution fails
     */
    private static Object resolveVectorStoreIfAlias(Object vectorStore) {
        if (vectorStore == null) {
            return null;
        }

        // Case 1: Alias/name String - resolve via VectorStoreServiceFactory
        if (vectorStore instanceof String alias) {
            // String is tested first, so a name always goes through the registered-store lookup.
            // Any failure, including a lookup result that is not a VectorStoreClient, is rethrown
            // as a RAGException that names the alias.
            RAGLogger.logInfo(COMPONENT, "ALIAS_RESOLUTION",
                    "RESOLVING_VECTOR_STORE_ALIAS", alias);

            try {
                // Resolve through the registered-store configuration for this alias
                VectorStoreConfiguration config =
                        VectorStoreConfigurationFactory.INSTANCE.createConfig(alias);

                VectorStoreClient client = (VectorStoreClient)
                    VectorStoreServiceFactory.getInstance().get(config);

                RAGLogger.logInfo(COMPONENT, "ALIAS_RESOLUTION",
                    "VECTOR_STORE_ALIAS_RESOLVED", alias);

                return client;

            } catch (Exception e) {
                RAGLogger.logError(COMPONENT, "ALIAS_RESOLUTION",
                    "VECTOR_STORE_ALIAS_RESOLUTION_FAILED", e, alias, e.getMessage());
                throw new RAGException(
                    "Failed to resolve vector store alias '" + alias + "': " + e.getMessage(), e);
            }
        }

        // Case 2: Inline config Struct - extract client via VectorStoreExtractor
        if (vectorStore instanceof Struct) {
            RAGLogger.logDebug(COMPONENT, "ALIAS_RESOLUTION",
                "RESOLVING_VECTOR_STORE_STRUCT");

            try {
                VectorStoreClient client = VectorStoreExtractor.extractRequired((Struct) vectorStore);

                RAGLogger.logDebug(COMPONENT, "ALIAS_RESOLUTION",
                    "VECTOR_STORE_STRUCT_RESOLVED");

                return client;
            } catch (Exception e) {
                RAGLogger.logError(COMPONENT, "ALIAS_RESOLUTION",
                    "VECTOR_STORE_STRUCT_RESOLUTION_FAILED", e, e.getMessage());
                throw new RAGException(
                    "Failed to resolve vector store from Struct: " + e.getMessage(), e);
            }
        }

        // Case 3: VectorStoreClient instance - return as-is (already resolved)
        if (vectorStore instanceof VectorStoreClient) {
            RAGLogger.logDebug(COMPONENT, "ALIAS_RESOLUTION",
                "VECTOR_STORE_CLIENT_ALREADY_RESOLVED");
            return vectorStore;
        }

        // Case 4: Other types - return as-is
        RAGLogger.logDebug(COMPONENT, "ALIAS_RESOLUTION",
            "VECTOR_STORE_UNKNOWN_TYPE", vectorStore.getClass().getName());

        // Unrecognised types are returned unchanged. normalizeIngestionConfig rejects them inside
        // vectorStoreIngestor, but a top-level vectorStore reaches this point without a type
        // check.
        return vectorStore;
    }

    /**
     * Returns the trimmed text of the first value that is not blank; values that are not Strings
     * are converted with String.valueOf. Example: (null, "  ", " a.pdf ") gives "a.pdf". All-null
     * or all-blank input gives null.
     */
    private static String firstNonBlank(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            String text = String.valueOf(value).trim();
            if (!text.isEmpty()) {
                return text;
            }
        }
        return null;
    }

    /**
     * Numbers are truncated, so 12.9 gives 12. Strings must parse as a whole long, so "2048" gives
     * 2048 while "2 KB" is skipped for the next candidate. Returns null when no candidate
     * converts.
     */
    private static Long longValue(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(String.valueOf(value).trim());
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * The last dot is used, so "a.tar.gz" gives "gz" and ".env" gives "env", while "README" and
     * "archive." give null.
     */
    private static String extensionOf(String fileName) {
        if (fileName == null) return null;
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot < 0 || lastDot == fileName.length() - 1) return null;
        return fileName.substring(lastDot + 1);
    }

    // ====================================================================
    // INTERNAL HELPERS for ingestion monitoring
    // ====================================================================

    /**
     * Extracts the first error string from the ingestion result Struct.
     * Returns null if no errors array is present or it is empty.
     */
    private static String extractFirstError(Struct ingestionResult) {
        // Only an Array errors value is read. Any other type, or a null first entry, gives null.
        Object errorsObj = ingestionResult.get("errors");
        if (errorsObj instanceof Array) {
            Array errors = (Array) errorsObj;
            if (!errors.isEmpty()) {
                Object first = errors.get(0);
                return first != null ? String.valueOf(first) : null;
            }
        }
        return null;
    }

    /**
     * Extracts up to 3 error strings from the ingestion result Struct
     * for enriching the PhaseTracker partial-failure event.
     */
    private static List<String> extractErrorSamples(Struct ingestionResult) {
        // Null entries are skipped, so fewer than three samples can come back even when the array
        // holds three or more entries.
        List<String> samples = new ArrayList<>();
        Object errorsObj = ingestionResult.get("errors");
        if (errorsObj instanceof Array) {
            Array errors = (Array) errorsObj;
            int limit = Math.min(errors.size(), 3);
            for (int i = 0; i < limit; i++) {
                Object item = errors.get(i);
                if (item != null) samples.add(String.valueOf(item));
            }
        }
        return samples;
    }

    /**
     * Collects the distinct doc_id values from a list of cfSegments.
     * Returns an empty set if the journey tracker is null or cfSegments is empty.
     */
    private static Set<String> collectUniqueDocIds(
            List<CFTextSegment> segments, DocumentJourneyTracker journeyTracker) {
        // With no journey tracker there is nothing to update, so the ingestion loops in
        // performIngestion iterate over an empty set.
        if (journeyTracker == null || segments == null || segments.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> docIds = new HashSet<>();
        for (CFTextSegment seg : segments) {
            String docId = (String) seg.getMetadata().get("doc_id");
            if (docId != null) docIds.add(docId);
        }
        return docIds;
    }
}
