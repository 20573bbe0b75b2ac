package coldfusion.ai.simplerag;

import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.modelwrapper.aiservice.CFAiService;
import coldfusion.ai.llm.modelwrapper.aiservice.CFAiServicePerUser;
import coldfusion.ai.llm.modelwrapper.chatmodel.CFChatModel;
import coldfusion.ai.rag.audit.CFRAGAuditTrail;
import coldfusion.ai.rag.consumer.SimpleRAGOptionsConsumer;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.exception.SimpleRAGBuildException;
import coldfusion.ai.rag.exception.SimpleRAGIngestionException;
import coldfusion.ai.rag.exception.SimpleRAGQueryException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.model.QueryCompressionOptions;
import coldfusion.ai.rag.model.SimpleRAGOptions;
import coldfusion.ai.rag.monitor.DocumentJourneyTracker;
import coldfusion.ai.rag.monitor.PhaseTracker;
import coldfusion.ai.rag.monitor.RAGMonitoringContext;
import coldfusion.ai.rag.monitor.RAGMonitoringHelper;
import coldfusion.ai.rag.pipeline.RAGPipelineBuilder;
import coldfusion.ai.simplerag.impl.IngestionCallable;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.ai.util.StructBuilder;
import coldfusion.ai.util.VectorStoreExtractor;
import coldfusion.ai.vectorstore.VectorStoreServiceFactory;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.config.VectorStoreConfigurationFactory;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.filter.FusionContext;
import coldfusion.log.Logger;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.RagPipelineSummary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.osgi.services.SimpleRAGService;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.GenerateCFNamedInvoke;
import coldfusion.runtime.InvokeNamedMethodInvocationMap;
import coldfusion.runtime.NamedInvokable;
import coldfusion.runtime.NamedMethodInvoker;
import coldfusion.runtime.Struct;
import coldfusion.runtime.async.Executor;
import coldfusion.runtime.async.Future;
import coldfusion.security.CfDocumentPathFilter;
import coldfusion.security.SsrfUrlValidator;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.PageContext;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Main service implementation for Simple RAG (Retrieval-Augmented Generation) operations.
 *
 * <p>This service provides a unified interface for document ingestion, retrieval,
 * and question-answering using vector stores and AI models. It integrates with
 * ColdFusion's AI service framework and supports both synchronous and asynchronous
 * operations.</p>
 *
 * <h3>Lazy Initialization Pattern:</h3>
 * <pre>
 * The service uses lazy initialization for AI services to reduce upfront memory usage:
 *
 * 1. build() - Creates pipeline infrastructure only:
 *    - Document source and loader configuration
 *    - Vector store client
 *    - Retrieval settings
 *    - AI services NOT created yet
 *
 * 2. First ask() call - Creates stateless AI service:
 *    - Thread-safe using volatile with double-check locking
 *    - Created once and reused for all subsequent ask() calls
 *
 * 3. First chat() call - Creates stateful AI service:
 *    - Thread-safe using volatile with double-check locking
 *    - Created once and reused for all subsequent chat() calls
 *
 * Memory optimization: If a user only uses ask(), the stateful service is never created.
 * If a user only uses chat(), the stateless service is never created.
 * </pre>
 *
 * <h3>Chat Memory Behavior:</h3>
 * <pre>
 * Shared Memory Mode (perUser=false, default):
 * - All users share the same conversation memory
 * - Created during first chat() call
 *
 * Per-User Memory Mode (perUser=true):
 * - Each user has isolated conversation memory
 * - Created during first chat() call
 * - userId can be passed as parameter: chat(message, userId)
 * - If userId not passed, extracted from options or session
 * </pre>
 *
 * <h3>Two Modes of Operation:</h3>
 * <ol>
 *   <li><strong>ask()</strong> - Stateless Q&A (no conversation memory)</li>
 *   <li><strong>chat()</strong> - Stateful conversational AI (with memory)</li>
 * </ol>
 */
@GenerateCFNamedInvoke
public class SimpleRAGServiceImpl implements SimpleRAGService, NamedInvokable{
    // ========== Core fields ==========

    /** Source location (file, directory, or URL) */
    private final Object source;

    /** The actual CFChatModel instance from the user */
    private final CFChatModel cfChatModel;

    /** Validated options */
    private final SimpleRAGOptions validatedOptions;

    /** Resolved configuration - clean output */
    private final Struct configuration;

    /** Ingestion statistics */
    private final Struct statistics;

    /** Vector store client instance */
    private VectorStoreClient vectorStoreClient;

    /** Lazily-created stateless AI service instance for ask() operations (thread-safe) */
    private volatile CFAiService statelessAiService;

    /** Lazily-created stateful AI service instance for chat() operations (thread-safe) */
    private volatile Object statefulAiService;

    /** Flag indicating whether build() was called successfully */
    private volatile boolean pipelineBuilt = false;

    /** Lock object for stateless service lazy initialization */
    private final Object statelessLock = new Object();

    /** Lock object for stateful service lazy initialization */
    private final Object statefulLock = new Object();

    /**
     * One shared validator instance for all services; it is used only by detectSourceType.
     */
    private static final SsrfUrlValidator URL_FILTER = new SsrfUrlValidator();

    // ========== Constants ==========

    private static final int DEFAULT_CHUNK_SIZE = 1000;
    /**
     * Default overlap is 200 of a 1000-character chunk, i.e. 20% shared between neighbouring
     * chunks.
     */
    private static final int DEFAULT_CHUNK_OVERLAP = 200;
    private static final int DEFAULT_MAX_RESULTS = 5;
    private static final double DEFAULT_MIN_SCORE = 0.7;

    /**
     * Scheme syntax: a letter, then letters, digits, '+', '-' or '.', then "://".
     */
    private static final Pattern URI_SCHEME_PATTERN =
        Pattern.compile("^[a-zA-Z][a-zA-Z0-9+\\-.]*://");

    private Logger logger = ServiceFactory.getLoggingService().getLogger("coldfusion.simplerag");

	 private static InvokeNamedMethodInvocationMap<SimpleRAGServiceImpl> __InvokeNamedMethodInvocationMap;

    static {
    	__InvokeNamedMethodInvocationMap = new InvokeNamedMethodInvocationMap<>();
		__InvokeNamedMethodInvocationMap.put("build", (obj, args) -> {
			ArgumentCollection argColl = null;
			// A null argument map counts as zero arguments.
			int count = args != null ? args.size() : 0;
			switch (count) {
				case 0:
					return obj.build();
				default:
					throw new CfJspPage.UnsupportedBaseTypeException("build", obj);
				}
		});
		__InvokeNamedMethodInvocationMap.put("ingest", (obj, args) -> {
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
			switch (count) {
				case 0:
					return obj.ingest();
				default:
					throw new CfJspPage.UnsupportedBaseTypeException("ingest", obj);
				}
		});
		__InvokeNamedMethodInvocationMap.put("ingestAsync", (obj, args) -> {
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
			switch (count) {
				case 0:
					return obj.ingestAsync();
				default:
					throw new CfJspPage.UnsupportedBaseTypeException("ingestAsync", obj);
				}
		});
		__InvokeNamedMethodInvocationMap.put("ask", (obj, args) -> {
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
			switch (count) {
				case 1:
					argColl = new ArgumentCollection(new String[] {"message"}, args);
					return obj.ask(Cast._String(argColl.get("message")));
				default:
					throw new CfJspPage.UnsupportedBaseTypeException("ask", obj);
				}
		});
		__InvokeNamedMethodInvocationMap.put("chat", (obj, args) -> {
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
			switch (count) {
				// The argument count selects the overload: one argument binds to message, two to
				// message and userId; any other count throws.
				case 1:
					argColl = new ArgumentCollection(new String[] {"message"}, args);
					return obj.chat(Cast._String(argColl.get("message")));
				case 2:
					argColl = new ArgumentCollection(new String[] {"message","userId"}, args);
					return obj.chat(Cast._String(argColl.get("message")), Cast._String(argColl.get("userId")));
				default:
					throw new CfJspPage.UnsupportedBaseTypeException("chat", obj);
				}
		});
		__InvokeNamedMethodInvocationMap.put("getConfiguration", (obj, args) -> {
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
			switch (count) {
				case 0:
					return obj.getConfiguration();
				default:
					throw new CfJspPage.UnsupportedBaseTypeException("getConfiguration", obj);
				}
		});
		__InvokeNamedMethodInvocationMap.put("getStatistics", (obj, args) -> {
			ArgumentCollection argColl = null;
			int count = args != null ? args.size() : 0;
			switch (count) {
				case 0:
					return obj.getStatistics();
				default:
					throw new CfJspPage.UnsupportedBaseTypeException("getStatistics", obj);
				}
		});
    }

    /**
     * Constructor - creates service with cfChatModel instance.
     *
     * <p><strong>Priority Resolution:</strong></p>
     * <ol>
     *   <li>User-provided values from options struct</li>
     *   <li>Intelligent defaults (optimized for typical use cases)</li>
     * </ol>
     *
     * @param source Document source (file path, directory, or URL) - NOT NULL
     * @param cfChatModel Chat model for LLM operations - NOT NULL
     * @param options User-provided configuration options (can be null)
     * @throws IllegalArgumentException if source or cfChatModel is null
     */
    public SimpleRAGServiceImpl(Object source, CFChatModel cfChatModel, Struct options) {
        // Validate required parameters
        if (source == null) {
            throw new IllegalArgumentException(
                RAGException.getMessage("SIMPLE_RAG_SOURCE_NULL")
            );
        }
        if (cfChatModel == null) {
            throw new IllegalArgumentException(
                RAGException.getMessage("SIMPLE_RAG_CHAT_MODEL_NULL")
            );
        }

        // Store core components
        this.source = source;
        this.cfChatModel = cfChatModel;

        // Parse and validate options
        this.validatedOptions = SimpleRAGOptionsConsumer.INSTANCE.validateAndExtract(options);

        // Initialize configuration and statistics structs
        this.configuration = new Struct();
        this.statistics = new Struct();
    }

    /**
     * Complete pipeline build method with comprehensive logging.
     * Uses intelligent defaults and comprehensive validation.
     *
     * <p>Initializes embedding store and retrieval pipeline configuration.</p>
     * <p>Note: AI services (ask/chat) are created lazily on first use.</p>
     *
     * @return this service instance for method chaining
     * @throws SimpleRAGBuildException if build fails
     */
    public SimpleRAGServiceImpl build() {

        // pipelineBuilt is set only after every step succeeds, so a failed build leaves lazy AI
        // service creation blocked and a later ingest() retries build().
        try {
            // Step -1: Documents loader
            reportProgress("initialization", 0, "Starting RAG setup...");
            configureDocumentLoader();
            reportProgress("initialization", 5, "Source configured");

            // Step 0: Apply intelligent defaults
            applyIntelligentDefaults();
            reportProgress("initialization", 10, "Defaults applied");

            // Step 1: Create vector store client
            reportProgress("initialization", 30, "Creating vector store client...");
            // Use private helper with priority logic:
            // 1. Use provided vectorStore if available
            // 2. Create default vector store if not provided
            vectorStoreClient = createVectorStoreClient();

            // Step 2: Store chat memory configuration (actual AI service creation is lazy)
            storeChatMemoryConfiguration();

            // Mark pipeline as built
            pipelineBuilt = true;

            // Update statistics
            statistics.put("initialized", true);
            statistics.put("pipelineBuilt", true);
            // finalizeStatistics overwrites this timestamp after each successful ingestion.
            statistics.put("timestamp", System.currentTimeMillis());

            reportProgress("initialization", 100, "RAG service ready (AI services will be created on first use)");

            return this;

        } catch (IllegalArgumentException | FieldValidationFailedException e) {
            // Validation exceptions keep their own message; all others go through
            // resolveUserSafeMessage so internal details stay out of the thrown message.
            throw new SimpleRAGBuildException(
                RAGException.getMessage("SIMPLE_RAG_BUILD_FAILED", e.getMessage()), e);
        } catch (Exception e) {
            throw new SimpleRAGBuildException(
                RAGException.getMessage("SIMPLE_RAG_BUILD_FAILED", RAGException.resolveUserSafeMessage(e)), e);
        }
    }
    
    /**
     * Ingest documents from the source into the vector store.
     *
     * <p>Comprehensive ingestion implementation using complete ingestion pipeline.
     * Builds the pipeline first if build() has not been called.</p>
     *
     * @return Struct containing comprehensive ingestion statistics
     * @throws SimpleRAGIngestionException if ingestion fails
     */
    public Struct ingest() {

        long totalStartTime = System.currentTimeMillis();
        String operation = "SIMPLE_RAG_INGEST";
        String userId = extractUserId();
        // The audit entry is written before build and before ingestion, so failed attempts are
        // audited too.
        CFRAGAuditTrail.auditCFPageMethodCall(userId, "simpleRag.ingest", configuration);

        RAGLogger.logOperationStart("SimpleRAGServiceImpl", operation, "SIMPLE_RAG_INGEST_START");

        // Monitoring setup
        boolean monitoringEnabled = isRagMonitoringEnabled();
        RagPipelineSummary summary = null;
        PhaseTracker tracker = null;
        DocumentJourneyTracker journeyTracker = null;
        RequestMonitorData rmd = monitoringEnabled ? RequestMonitorData.getCurrent() : null;
        // The previously active stat is captured before syncStat replaces it, so the finally block
        // can put it back.
        AIServiceStat previousActiveStat = (rmd != null) ? rmd.getActiveAIServiceStat() : null;
        AIServiceStat syncStat = null;

        try {
            // Ensure pipeline is built
            if (!pipelineBuilt) {
                // ingest() builds on demand; a build failure is caught below and rethrown as a
                // SimpleRAGIngestionException, not as a build exception.
                build();
            }

            reportProgress("initialization", 0, "Starting ingestion pipeline...");

            // Build comprehensive ingestion configuration
            Struct ingestionConfig = buildComprehensiveIngestionConfig();

            // Build summary and tracker when monitoring is enabled
            if (monitoringEnabled) {
                summary = createPipelineSummary("ingest");
                boolean detailedIngestion = isDetailedIngestionMonitoringEnabled();
                tracker = new PhaseTracker(summary, detailedIngestion);
                journeyTracker = new DocumentJourneyTracker();
                RAGMonitoringContext.setJourneyTracker(journeyTracker);

                // Create an AIServiceStat for the sync ingestion dashboard
                syncStat = RAGMonitoringHelper.createSyncIngestAIServiceStat(summary, rmd);
                if (syncStat != null) {
                    rmd.setActiveAIServiceStat(syncStat);
                }
            }

            // Use comprehensive ingestion pipeline
            // Automatically chooses between single/batch based on config
            Struct pipelineResult;
            // tracker is null when monitoring is off; the scope is opened either way and always
            // closed by try-with-resources, even if ingestion throws.
            try (RAGMonitoringContext.MonitoringScope ignored = RAGMonitoringContext.scope(tracker)) {
                // The key exists only when the batchSize option was set (putIfNotNull), so an
                // unset option always takes the single-ingestion path.
                if (ingestionConfig.containsKey("batchSize")) {
                    // Batch ingestion mode
                    pipelineResult = RAGPipelineBuilder.performBatchIngestion(source, ingestionConfig);
                } else {
                    // Single ingestion mode
                    pipelineResult = RAGPipelineBuilder.performIngestion(source, ingestionConfig);
                }
            }

            // Copy pipeline results to our statistics
            statistics.putAll(pipelineResult);

            // Add success status
            finalizeStatistics(
                totalStartTime,
                ((Number)pipelineResult.get("documentsLoaded")).longValue(),
                ((Number)pipelineResult.get("segmentsCreated")).longValue()
            );

            long totalDuration = System.currentTimeMillis() - totalStartTime;

            RAGLogger.logOperationComplete(
                "SimpleRAGServiceImpl",
                operation,
                "SIMPLE_RAG_INGEST_COMPLETE",
                pipelineResult.get("segmentsIngested"),
                totalDuration);

            // Audit segment ingestion details from pipeline statistics
            CFRAGAuditTrail.auditSegmentIngestion(
                userId,
                ((Number)pipelineResult.get("segmentsCreated")).longValue(),
                ((Number)pipelineResult.get("segmentsIngested")).longValue(),
                ((Number)pipelineResult.get("segmentsFailed")).longValue(),
                totalDuration);

            reportProgress("complete", 100, "Ingestion completed successfully");

            // Completion monitoring
            if (summary != null) {
                if (journeyTracker != null) {
                    // Journey data is flushed into the summary before the summary is finalized,
                    // otherwise it would be missing from the finished record.
                    journeyTracker.flushTo(summary);
                }
                // The journey tracker set before the pipeline ran is cleared on both the success
                // and failure paths so it does not outlive this call.
                RAGMonitoringContext.clearJourneyTracker();
                RAGMonitoringHelper.propagateSegmentFailureToSummary(summary, pipelineResult,
                    "MONITOR_INGEST_ALL_FAILED", "MONITOR_INGEST_PARTIAL_FAILED");
                RAGMonitoringHelper.propagatePhaseErrorToSummary(summary);
                finalizePipelineSummary(summary);
                // Promote the phase error into syncStat before finally restores the previous stat
                RAGMonitoringHelper.forceSyncStatErrorFromSummary(summary);
            }

            return statistics;

        } catch (Exception e) {
            long totalDuration = System.currentTimeMillis() - totalStartTime;
            // Only the user-safe message reaches the statistics, the progress hook and the thrown
            // exception; the raw message goes to the log only.
            String userSafe = RAGException.resolveUserSafeMessage(e);

            // Statistics keep whatever earlier runs wrote; a failure only overwrites status and
            // error.
            statistics.put("status", "failed");
            statistics.put("error", userSafe);

            RAGLogger.logError(
                "SimpleRAGServiceImpl",
                operation,
                "SIMPLE_RAG_INGEST_FAILED",
                e,
                totalDuration,
                e.getMessage());

            reportProgress("error", 0, "Ingestion failed: " + userSafe);

            // Attach error to summary
            if (summary != null) {
                if (journeyTracker != null) {
                    journeyTracker.flushTo(summary);
                }
                RAGMonitoringContext.clearJourneyTracker();
                summary.setError(userSafe);
                summary.setErrorType(e.getClass().getSimpleName());
                finalizePipelineSummary(summary);
            }

            throw new SimpleRAGIngestionException(
                RAGException.getMessage("SIMPLE_RAG_INGESTION_FAILED", userSafe), e);
        } finally {
            // Restore the previously active stat
            if (syncStat != null && rmd != null) {
                // Runs on success and failure alike; it only acts when this call actually swapped
                // in syncStat.
                rmd.setActiveAIServiceStat(previousActiveStat);
            }
        }
    }

    /**
     * Asynchronously ingest documents from the source into the vector store.
     *
     * <p>Comprehensive async ingestion implementation using complete ingestion pipeline.
     * Builds the pipeline first if build() has not been called.</p>
     *
     * @return Future containing ingestion statistics
     * @throws SimpleRAGIngestionException if ingestion fails
     */
    public Future ingestAsync() {
        String operation = "SIMPLE_RAG_INGEST_ASYNC";
        long startTime = System.currentTimeMillis();
        String userId = extractUserId();

        // Monitoring placeholder - declared before try/catch so catch can mark it failed
        AIServiceStat asyncAIStat = null;
        RagPipelineSummary summary = null;

        // Unlike ingest(), the audit call sits inside the try, so a failure while auditing is also
        // reported as an ingestion failure.
        try {
            CFRAGAuditTrail.auditCFPageMethodCall(userId, "simpleRag.ingestAsync", configuration);

            RAGLogger.logOperationStart(
                "SimpleRAGServiceImpl",
                "SIMPLE_RAG_INGEST_ASYNC",
                "SIMPLE_RAG_INGEST_ASYNC_START");

            // Ensure pipeline is built
            if (!pipelineBuilt) {
                build();
            }

            // Build comprehensive ingestion configuration
            Struct ingestionConfig = buildComprehensiveIngestionConfig();

            // Create monitoring summary and AIServiceStat placeholder
            boolean monitoringEnabled = isRagMonitoringEnabled();
            PhaseTracker tracker = null;
            String requestId = null;
            RequestMonitorData rmd = null;

            if (monitoringEnabled) {
                summary = createPipelineSummary("ingest");
                RagPipelineSummary.AsyncContext asyncCtx = summary.getAsyncContext();
                asyncCtx.setAsync(true);
                asyncCtx.setStatus("submitted");

                boolean detailedIngestion = isDetailedIngestionMonitoringEnabled();
                tracker = new PhaseTracker(summary, detailedIngestion);

                rmd = RequestMonitorData.getCurrent();
                requestId = (rmd != null) ? rmd.getRequestId() : null;
                // The placeholder is registered before submission so the job is visible while it
                // runs; it stays null when monitoring is off or no request data exists.
                asyncAIStat = createAsyncPlaceholderAIServiceStat(summary, rmd);
            }

            // Create callable for comprehensive async ingestion
            IngestionCallable callable = new IngestionCallable(
                source,
                ingestionConfig,
                "SIMPLE_RAG_INGEST_ASYNC",
                summary, tracker, requestId, rmd, asyncAIStat);

            // Submit to executor
            java.util.concurrent.Future<Struct> javaFuture = Executor.getInstance().submit(callable);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(
                "SimpleRAGServiceImpl",
                "SIMPLE_RAG_INGEST_ASYNC",
                "SIMPLE_RAG_INGEST_ASYNC_SUBMITTED",
                duration);

            statistics.put("asyncIngestionSubmitted", true);
            statistics.put("asyncSubmitTimestamp", System.currentTimeMillis());

            // Wrap in Future
            return new Future(javaFuture);

        } catch (Exception e) {
            // Mark placeholder AIServiceStat as failed so CF Admin doesn't show a stuck "inprogress"
            markAsyncPlaceholderFailed(asyncAIStat, summary, e);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(
                "SimpleRAGServiceImpl",
                "SIMPLE_RAG_INGEST_ASYNC",
                "SIMPLE_RAG_INGEST_ASYNC_FAILED",
                e,
                duration,
                e.getMessage());

            throw new SimpleRAGIngestionException(
                RAGException.getMessage("SIMPLE_RAG_INGEST_FAILED", RAGException.resolveUserSafeMessage(e)), e);
        }
    }

    /**
     * Ask a question using RAG without conversation memory.
     *
     * <p>This method uses the stateless AI service which does not maintain
     * conversation history. Each ask() call is independent.</p>
     *
     * <p><strong>Prerequisites:</strong> build() must be called first</p>
     *
     * @param message The question/prompt to ask
     * @return Struct containing the answer and metadata
     * @throws SimpleRAGQueryException if query fails
     */
    public Struct ask(String message) {
        String operation = "SIMPLE_RAG_ASK";
        long startTime = System.currentTimeMillis();

        try {
            RAGLogger.logOperationStart(
                "SimpleRAGServiceImpl",
                operation,
                "SIMPLE_RAG_ASK_START");

            // Validate message
            if (message == null || message.trim().isEmpty()) {
                throw new IllegalArgumentException(
                    coldfusion.ai.rag.exception.RAGException.getMessage("SIMPLE_RAG_MESSAGE_NULL"));
            }

            // Get or lazily create stateless service (created once on first ask() call)
            CFAiService aiService = getOrCreateStatelessAiService();

            // Execute query using stateless service (no memory)
            Struct response = aiService.chat(message);

            // Update statistics
            int queryCount = (Integer) statistics.getOrDefault("askQueryCount", 0);
            statistics.put("askQueryCount", queryCount + 1);
            statistics.put("lastAskTimestamp", System.currentTimeMillis());

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logOperationComplete(
                "SimpleRAGServiceImpl",
                operation,
                "SIMPLE_RAG_ASK_COMPLETE",
                1,
                duration);

            return response;

        } catch (IllegalArgumentException e) {
            // Validation errors - re-throw as-is (already have user-friendly messages)
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(
                "SimpleRAGServiceImpl",
                operation,
                "SIMPLE_RAG_ASK_VALIDATION_FAILED",
                e,
                duration,
                e.getMessage());
            throw e;
        } catch (Exception e) {
            // Other errors - wrap in SimpleRAGQueryException
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(
                "SimpleRAGServiceImpl",
                operation,
                "SIMPLE_RAG_ASK_FAILED",
                e,
                duration,
                e.getMessage());
            throw new SimpleRAGQueryException("Ask failed: " + RAGException.resolveUserSafeMessage(e), e);
        }
    }

    /**
     * Chat with AI using conversation memory (single parameter version).
     *
     * <p>Delegates to chat(message, null).</p>
     *
     * @param message The message/question
     * @return Struct containing the response and metadata
     * @throws SimpleRAGQueryException if chat fails
     */
    public Struct chat(String message) {
        // A null userId makes the two-argument form resolve the user itself in per-user mode.
        return chat(message, null);
    }

    /**
     * Chat with AI using conversation memory (two parameter version).
     *
     * <p><b>Per-User Mode:</b> When perUser=true, each user has isolated conversation history.
     * If userId is null or empty, it is extracted from options or the session.</p>
     *
     * <p><b>Shared Mode:</b> When perUser=false (default), all users share the same conversation memory.
     * userId parameter is ignored.</p>
     *
     * <p><strong>Prerequisites:</strong> build() must be called first</p>
     *
     * @param message The message/question
     * @param userId Optional user identifier for per-user mode (ignored if perUser=false)
     * @return Struct containing the response and metadata
     * @throws SimpleRAGQueryException if chat fails
     */
    public Struct chat(String message, String userId) {
        String operation = "SIMPLE_RAG_CHAT";
        long startTime = System.currentTimeMillis();

        // Same error split as ask(): blank messages rethrow IllegalArgumentException, other
        // failures are wrapped.
        try {
            RAGLogger.logOperationStart(
                "SimpleRAGServiceImpl",
                operation,
                "SIMPLE_RAG_CHAT_START");

            // Validate message
            if (message == null || message.trim().isEmpty()) {
                throw new IllegalArgumentException(
                    coldfusion.ai.rag.exception.RAGException.getMessage("SIMPLE_RAG_MESSAGE_NULL"));
            }

            // Get or lazily create stateful service (created once on first chat() call)
            Object aiService = getOrCreateStatefulAiService();

            Struct response;

            // Handle different chat modes
            if (aiService instanceof CFAiServicePerUser) {
                // Per-User Mode: requires userId
                CFAiServicePerUser aiServicePerUser = (CFAiServicePerUser) aiService;

                // Determine userId to use
                String resolvedUserId = userId;
                // A blank userId argument, like a null one, means "resolve it here"; a non-blank
                // argument is used as given and skips the anonymous check below.
                if (resolvedUserId == null || resolvedUserId.trim().isEmpty()) {
                    // Fallback: extract from options or session
                    resolvedUserId = extractUserId();

                    // extractUserId() falls back to "anonymous" when it finds neither an options
                    // userId nor a session, so that value is only accepted when the options set
                    // userId to "anonymous" explicitly; otherwise every caller without an identity
                    // would share one per-user memory bucket.
                    if (resolvedUserId == null || resolvedUserId.trim().isEmpty()
                            || ("anonymous".equals(resolvedUserId)
                                && !"anonymous".equals(validatedOptions.getUserId()))) {
                        throw new SimpleRAGQueryException(
                            "userId is required for per-user chat memory. " +
                            "Either pass userId parameter or set userId in options. " +
                            "Current configuration: chatMemory.perUser=true");
                    }
                }

                RAGLogger.logInfo(
                    "SimpleRAGServiceImpl",
                    operation,
                    "CHAT_PER_USER_MODE",
                    resolvedUserId);

                response = aiServicePerUser.chat(message, resolvedUserId);
                // lastUserId is recorded only in per-user mode.
                statistics.put("lastUserId", resolvedUserId);

            } else {
                // Shared Mode: all users share memory (userId ignored)
                CFAiService sharedAiService = (CFAiService) aiService;

                RAGLogger.logInfo(
                    "SimpleRAGServiceImpl",
                    operation,
                    "CHAT_SHARED_MEMORY_MODE");

                response = sharedAiService.chat(message);
            }

            // Update statistics
            int queryCount = (Integer) statistics.getOrDefault("chatQueryCount", 0);
            statistics.put("chatQueryCount", queryCount + 1);
            statistics.put("lastChatTimestamp", System.currentTimeMillis());

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logOperationComplete(
                "SimpleRAGServiceImpl",
                operation,
                "SIMPLE_RAG_CHAT_COMPLETE",
                1,
                duration);

            return response;

        } catch (IllegalArgumentException e) {
            // Validation errors - re-throw as-is (already have user-friendly messages)
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(
                "SimpleRAGServiceImpl",
                operation,
                "SIMPLE_RAG_CHAT_VALIDATION_FAILED",
                e,
                duration,
                e.getMessage());
            throw e;
        } catch (Exception e) {
            // Other errors - wrap in SimpleRAGQueryException
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logError(
                "SimpleRAGServiceImpl",
                operation,
                "SIMPLE_RAG_CHAT_FAILED",
                e,
                duration,
                e.getMessage());
            throw new SimpleRAGQueryException("Chat failed: " + RAGException.resolveUserSafeMessage(e), e);
        }
    }

    /**
     * Get the resolved configuration.
     *
     * <p>Returns the actual configuration used for pipeline construction.
     * Includes both user-provided values and intelligent defaults.</p>
     *
     * @return Struct containing resolved configuration with both user-provided and default values
     */
    public Struct getConfiguration() {
        // Returns the live struct that build() and ingestion keep updating, not a snapshot.
        return configuration;
    }

    /**
     * Get ingestion statistics.
     *
     * <p>Returns statistics collected by build(), ingest() and query operations.
     * Includes timing information and document processing stats.</p>
     *
     * @return Struct containing comprehensive statistics
     */
    public Struct getStatistics() {
        // Returns the live statistics struct; ingest() copies every pipeline result key into it.
        return statistics;
    }

    /**
     * Configure document loader based on source type.
     *
     * <p>Supports filesystem paths and remote URLs.</p>
     * <p>Array sources convert to first element (filesystem path)</p>
     */
    private void configureDocumentLoader() {
        StructBuilder loaderConfig = StructBuilder.builder();

        // Detect source type and configure accordingly
        if (source instanceof String) {
            String sourcePath = (String) source;

            if (isURL(sourcePath)) {
                // Remote URL source - no path/recursive needed
                loaderConfig
                    .put("sourceType", "url")
                    .put("url", sourcePath);
            } else {
                // Filesystem source
                loaderConfig
                    .put("sourceType", "filesystem")
                    .put("path", sourcePath)
                    .put("recursive", isDirectory(sourcePath));
            }

        } else if (source instanceof Array) {
            // Array source - convert to first element
            Array sourceArray = (Array) source;

            // Two separate checks: an empty array, and an array whose elements yield no usable
            // paths.
            if (sourceArray.size() == 0) {
                throw new IllegalArgumentException(
                    RAGException.getMessage("SIMPLE_RAG_SOURCE_ARRAY_EMPTY")
                );
            }

            List<String> paths = CFTypeConverter.arrayToSourcePathList(sourceArray);
            if (paths.isEmpty()) {
                throw new IllegalArgumentException(
                    RAGException.getMessage("SIMPLE_RAG_SOURCE_ARRAY_EMPTY")
                );
            }

            // Use first source from array
            String firstSource = paths.get(0);
            // An array source configures only its first path and sets no recursive key, unlike the
            // string branch.
            loaderConfig
                .put("sourceType", "filesystem")
                .put("path", firstSource);
        }

        // For any other source type the loader entry is stored empty; detectSourceType rejects
        // such sources later, at ingestion.
        configuration.put("documentLoader", loaderConfig.build());
    }

    /**
     * Apply intelligent defaults for all configuration with user-provided values.
     *
     * <p><strong>Priority:</strong></p>
     * <ol>
     *   <li>User-provided values from options (via getters with null checks)</li>
     *   <li>Intelligent defaults (if user didn't provide)</li>
     * </ol>
     */
    private void applyIntelligentDefaults() {

        // Document splitter defaults (with user override)
        if (!configuration.containsKey("documentSplitter")) {
            configuration.put("documentSplitter", StructBuilder.of(
                "chunkSize", getChunkSize(),
                "chunkOverlap", getChunkOverlap()
            ));
        }

        // Vector store config (use provided struct or store reference)
        if (!configuration.containsKey("vectorStore")) {
            Object vectorStore = validatedOptions.getVectorStore();
            if (vectorStore == null) {
                // Intelligent defaults to in-memory vectorstore client
                configuration.put("vectorStore", StructBuilder.of("PROVIDER", "inmemory",
                                                                       "embeddingModel", StructBuilder.of("PROVIDER", "ALL_MINILM",
                                                                               "MODELNAME", "all-minilm-l6-v2")));
            } else if (vectorStore instanceof Struct) {
                configuration.put("vectorStore", vectorStore);
            } else {
                // Other vector store option - store a description
                configuration.put("vectorStore", "VectorStoreClient object (pre-created)");
            }
        }

        // Retrieval configuration (default for AI service tools)
        Struct retrievalConfig = StructBuilder.builder()
            .put("maxResults", getMaxResults())
            .put("minScore", getMinScore())
            .putIfNotNull("metadataFilter", validatedOptions.getMetadataFilter())
            .build();

        configuration.put("retrieval", retrievalConfig);
    }

    private CFAiService getOrCreateStatelessAiService() {
        // Double-check locking pattern for thread-safe lazy initialization
        CFAiService local = statelessAiService;
        if (local == null) {
            synchronized(statelessLock) {
                // Re-read under the lock: another thread may have created the service while this
                // one waited.
                local = statelessAiService;
                if (local == null) {
                    // Build AI services now (lazy initialization)
                    if (!pipelineBuilt) {
                        throw new IllegalStateException(
                            RAGException.getMessage("SIMPLE_RAG_PIPELINE_NOT_BUILT")
                        );
                    }

                    RAGLogger.logInfo(
                        "SimpleRAGServiceImpl",
                        "LAZY_INIT",
                        "CREATING_STATELESS_SERVICE");

                    // Build AI service configuration
                    // Note: No chatMemory in options = stateless
                    Struct aiServiceConfig = StructBuilder.builder()
                        .put("chatModel", cfChatModel)
                        .put("vectorStore", vectorStoreClient)
                        .put("maxResults", getMaxResults())
                        .put("minScore", getMinScore())
                        .putIfNotNull("metadataFilter", validatedOptions.getMetadataFilter())
                        .putIfNotNull("queryCompression", buildQueryCompressionConfig(false))  // false = stateless
                        .build();

                    // Create AI services using shared helper
                    Struct aiServices = RAGPipelineBuilder.buildAIServices(aiServiceConfig);

                    // Validate that the stateless service was created successfully
                    Object statelessServiceObj = aiServices.get("stateless");
                    // A missing or wrongly typed result throws before the field is set, so a
                    // failed creation is retried on the next ask() rather than cached.
                    if (statelessServiceObj == null) {
                        throw new IllegalStateException(
                            "Failed to create stateless Agent. " +
                            "RAGPipelineBuilder.buildAIServices() returned null for 'stateless' key. " +
                            "This may indicate a configuration issue."
                        );
                    }

                    // Validate type before casting
                    if (!(statelessServiceObj instanceof CFAiService)) {
                        throw new IllegalStateException(
                            "Invalid stateless Agent type. Expected CFAiService but got: " +
                            statelessServiceObj.getClass().getName()
                        );
                    }

                    local = (CFAiService) statelessServiceObj;

                    // Set default system prompt so the AI follows RAG principles
                    try {
                        // The default prompt is set before the service is published below, so no
                        // other thread can see the service without it.
                        String defaultPrompt = getDefaultRAGSystemPrompt();
                        local.systemMessage(defaultPrompt);
                        RAGLogger.logInfo("SimpleRAGServiceImpl", "LAZY_INIT", "DEFAULT_SYSTEM_PROMPT_SET");
                    } catch (Exception e) {
                        // Fallback: some services may not support systemMessage at runtime
                        RAGLogger.logInfo("SimpleRAGServiceImpl", "LAZY_INIT", "DEFAULT_SYSTEM_PROMPT_SKIPPED");
                    }

                    // Update statistics
                    statistics.put("hasStatelessService", true);
                    statistics.put("statelessServiceCreatedAt", System.currentTimeMillis());

                    // Assign to volatile field (publishes to other threads)
                    statelessAiService = local;

                    RAGLogger.logInfo(
                        "SimpleRAGServiceImpl",
                        "LAZY_INIT",
                        "STATELESS_SERVICE_CREATED");
                }
            }
        }
        return local;
    }

    /**
     * Lazily creates and caches the stateful AI service on first use.
     * Uses double-check locking pattern for thread-safe lazy initialization.
     *
     * @return CFAiService or CFAiServicePerUser depending on perUser configuration
     */
    private Object getOrCreateStatefulAiService() {
        // Double-check locking pattern for thread-safe lazy initialization
        Object local = statefulAiService;
        if (local == null) {
            synchronized(statefulLock) {
                // Same double-check as the stateless service, with its own lock so ask() and
                // chat() creation never block each other.
                local = statefulAiService;
                if (local == null) {
                    // Build AI services now (lazy initialization)
                    if (!pipelineBuilt) {
                        throw new IllegalStateException(
                            RAGException.getMessage("SIMPLE_RAG_PIPELINE_NOT_BUILT")
                        );
                    }

                    RAGLogger.logInfo(
                        "SimpleRAGServiceImpl",
                        "LAZY_INIT",
                        "CREATING_STATEFUL_SERVICE");

                    // Build AI service configuration
                    Struct aiServiceConfig = StructBuilder.builder()
                        .put("chatModel", cfChatModel)
                        .put("vectorStore", vectorStoreClient)
                        .put("maxResults", getMaxResults())
                        .put("minScore", getMinScore())
                        .putIfNotNull("metadataFilter", validatedOptions.getMetadataFilter())
                        .putIfNotNull("queryCompression", buildQueryCompressionConfig(true))  // true = stateful
                        .putIfNotNull("chatMemory", validatedOptions.getChatMemory())
                        .build();

                    // Create AI services using shared helper
                    Struct aiServices = RAGPipelineBuilder.buildAIServices(aiServiceConfig);

                    // Validate that the stateful service was created successfully
                    Object statefulServiceObj = aiServices.get("stateful");
                    if (statefulServiceObj == null) {
                        throw new IllegalStateException(
                            "Failed to create stateful Agent. " +
                            "RAGPipelineBuilder.buildAIServices() returned null for 'stateful' key. " +
                            "This may indicate a configuration issue."
                        );
                    }

                    // Validate type before casting (can be CFAiService or CFAiServicePerUser)
                    if (!(statefulServiceObj instanceof CFAiService) &&
                        !(statefulServiceObj instanceof CFAiServicePerUser)) {
                        // Only these two types are accepted, which is what lets chat() treat
                        // anything that is not CFAiServicePerUser as CFAiService.
                        throw new IllegalStateException(
                            "Invalid stateful Agent type. Expected CFAiService or CFAiServicePerUser but got: " +
                            statefulServiceObj.getClass().getName()
                        );
                    }

                    local = statefulServiceObj;

                    // Set default system prompt to ensure AI follows RAG principles
                    try {
                        String defaultPrompt = getDefaultRAGSystemPrompt();
                        if (local instanceof CFAiService) {
                            ((CFAiService) local).systemMessage(defaultPrompt);
                            RAGLogger.logInfo("SimpleRAGServiceImpl", "LAZY_INIT", "DEFAULT_SYSTEM_PROMPT_SET_SHARED");
                        } else if (local instanceof CFAiServicePerUser) {
                            ((CFAiServicePerUser) local).systemMessage(defaultPrompt);
                            RAGLogger.logInfo("SimpleRAGServiceImpl", "LAZY_INIT", "DEFAULT_SYSTEM_PROMPT_SET_PER_USER");
                        }
                    } catch (Exception e) {
                        // Fallback: some services may not support systemMessage at runtime
                        RAGLogger.logInfo("SimpleRAGServiceImpl", "LAZY_INIT", "DEFAULT_SYSTEM_PROMPT_SKIPPED");
                    }

                    // Update statistics
                    statistics.put("hasStatefulService", true);
                    // Taken from what buildAIServices reports, not from the configuration struct,
                    // so it reflects the service actually built.
                    statistics.put("chatMemoryEnabled", aiServices.get("chatMemoryEnabled"));
                    statistics.put("statefulServiceCreatedAt", System.currentTimeMillis());

                    // Assign to volatile field (publishes to other threads)
                    statefulAiService = local;

                    RAGLogger.logInfo(
                        "SimpleRAGServiceImpl",
                        "LAZY_INIT",
                        "STATEFUL_SERVICE_CREATED");
                }
            }
        }
        return local;
    }

    /**
     * Stores chat memory configuration for lazy AI service creation.
     * The actual AI service creation is deferred until the first chat() call.
     */
    private void storeChatMemoryConfiguration() {

        // ========== Determine Chat Memory Configuration ==========
        // Priority: User-provided chatMemory > Intelligent defaults (shared mode)

        boolean userProvidedConfig = (validatedOptions.getChatMemory() != null);
        String type;
        int maxMessages;
        boolean perUser;

        if (userProvidedConfig) {
            // ========== USER-PROVIDED: ChatMemory Configuration ==========
            Struct userMemoryConfig = validatedOptions.getChatMemory();
            // type must be a String and maxMessages an Integer; any other type throws
            // ClassCastException during build(), which surfaces as a SimpleRAGBuildException.
            type = (String) userMemoryConfig.getOrDefault("type", "messageWindowChatMemory");
            maxMessages = (Integer) userMemoryConfig.getOrDefault("maxMessages", 10);
            // perUser goes through Cast._boolean, unlike the two keys above, which are cast
            // directly.
            perUser = Cast._boolean(userMemoryConfig.getOrDefault("perUser", Boolean.FALSE));
        } else {
            type = "messageWindowChatMemory";
            maxMessages = 10;
            perUser = Boolean.FALSE;  // Default to shared mode
        }

        // Store chat memory configuration to show user what's being used
        Struct chatMemoryConfig = new Struct();
        chatMemoryConfig.put("type", type);
        chatMemoryConfig.put("maxMessages", maxMessages);
        chatMemoryConfig.put("perUser", perUser);
        chatMemoryConfig.put("source", userProvidedConfig ? "user" : "intelligent-defaults");
        configuration.put("chatMemory", chatMemoryConfig);

        // Flat keys
        configuration.put("chatMemoryEnabled", true);
        configuration.put("chatMemoryType", type);
        configuration.put("chatMemoryMaxMessages", maxMessages);
        configuration.put("chatMemoryPerUser", perUser);
        configuration.put("chatMemorySource", userProvidedConfig ? "user" : "intelligent-defaults");
    }

    // ========== Helper Methods (Progress, Getters, Utilities) ==========

    /**
     * Progress hook: reads the configured progress callback but does not invoke it.
     */
    private void reportProgress(String stage, int progress, String message) {
        validatedOptions.getProgressCallback();
    }

    // ========== Smart Getters (User Value or Default) ==========

    /**
     * Get chunk size - user value if provided, otherwise default.
     *
     * @return chunk size value
     */
    private int getChunkSize() {
        Integer chunkSize = validatedOptions.getChunkSize();
        // Only null falls back to the default; an explicit 0 from options is kept as given.
        return (chunkSize != null) ? chunkSize : DEFAULT_CHUNK_SIZE;
    }

    /**
     * Get chunk overlap - user value if provided, otherwise default.
     *
     * @return chunk overlap value
     */
    private int getChunkOverlap() {
        Integer chunkOverlap = validatedOptions.getChunkOverlap();
        return (chunkOverlap != null) ? chunkOverlap : DEFAULT_CHUNK_OVERLAP;
    }

    /**
     * Get max results - user value if provided, otherwise default.
     *
     * @return max results value
     */
    private int getMaxResults() {
        Integer maxResults = validatedOptions.getMaxResults();
        return (maxResults != null) ? maxResults : DEFAULT_MAX_RESULTS;
    }

    /**
     * Get min score - user value if provided, otherwise default.
     *
     * @return min score value
     */
    private double getMinScore() {
        Double minScore = validatedOptions.getMinScore();
        // As with the other getters, only a null minScore takes the 0.7 default.
        return (minScore != null) ? minScore : DEFAULT_MIN_SCORE;
    }

    /**
     * Build query compression configuration to pass to aiservice bodies.
     *
     * <p>Determines whether query compression should be enabled based on:
     * <ul>
     *   <li>Explicit enabled flag in queryCompression config</li>
     *   <li>For stateful services (chat): Always enabled if not explicitly configured</li>
     * </ul>
     *
     * @param isStatefulService true for chat() services, false for ask() services
     * @return Struct with {enabled: boolean, prompt: String} or null to use defaults
     */
    private Struct buildQueryCompressionConfig(boolean isStatefulService) {
        QueryCompressionOptions qcOptions = validatedOptions.getQueryCompression();

        // If user explicitly configured and enabled flag is present, use it
        if (qcOptions != null && qcOptions.hasEnabledFlag()) {
            // User explicitly disabled query compression - don't pass to body
            if (qcOptions.isDisabled()) {
                return null;
            }

            // User explicitly enabled - create struct with enabled=true and any custom prompt
            Struct config = new Struct();
            config.put("enabled", true);
            if (qcOptions.getPrompt() != null) {
                config.put("prompt", qcOptions.getPrompt());
            }
            return config;
        }

        // No explicit configuration (null or no enabled flag present)
        // For stateful chat services: Enable by default
        // For ask services: Use default (null - don't pass anything)
        if (isStatefulService) {
            Struct config = new Struct();
            config.put("enabled", true);
            // Include custom prompt if user provided it (without enabled flag)
            if (qcOptions != null && qcOptions.getPrompt() != null) {
                config.put("prompt", qcOptions.getPrompt());
            }
            return config;
        }

        // For ask (stateless) services without explicit config: Don't pass anything
        return null;
    }

    // ========== Utility Methods ==========

    /**
     * Check if the string is a URL with a protocol known to java.net.URL.
     * Relative paths are not accepted.
     *
     * @param source The source string to check
     * @return true if it's a valid URL, false otherwise
     */
    private boolean isURL(String source) {
        try {
            new URL(source);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if the path is a directory.
     *
     * @param path The path to check
     * @return true if it's a directory, false otherwise
     * @throws RAGException if the path is not allowed
     */
    private boolean isDirectory(String path) {
        try {
            // A disallowed path rethrows as RAGException; any other error, such as an unparsable
            // path, returns false and the path is loaded non-recursively.
            if (!CfDocumentPathFilter.getFilterForValidation().validatePath(path, true)) {
                throw new RAGException(RAGException.getMessage("SIMPLE_RAG_PATH_NOT_ALLOWED", path));
            }
            Path p = Paths.get(path);
            return Files.isDirectory(p);
        } catch (RAGException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Extract user ID for audit trail logging.
     *
     * <p>Priority order:</p>
     * <ol>
     *   <li>userId from options (if provided by user)</li>
     *   <li>session_{sessionid} from ColdFusion session (if available)</li>
     *   <li>anonymous (fallback)</li>
     * </ol>
     *
     * @return user ID string for audit logging
     */
    protected String extractUserId() {
        try {
            // Priority 1: User-provided userId from options
            String userId = validatedOptions.getUserId();
            // An empty userId in options counts as absent.
            if (userId != null && !userId.isEmpty()) {
                return userId;
            }

            // Priority 2: Get from ColdFusion session (for CFPage context)
            FusionContext fusionContext = FusionContext.getCurrent();
            if (fusionContext == null || fusionContext.pageContext == null) {
                return "anonymous";
            }

            Object sessionScope = fusionContext.pageContext.getSession();
            if (sessionScope == null) {
                return "anonymous";
            }

            // Get session ID
            HttpSession session = (HttpSession) sessionScope;
            String sessionId = session.getId();

            if (sessionId == null || sessionId.isEmpty()) {
                return "anonymous";
            }

            // Format: session_{sessionId} to distinguish from direct userId
            return "session_" + sessionId;

        } catch (Exception e) {
            // Any failure while resolving identity yields "anonymous" rather than failing the
            // audited or chat operation.
            return "anonymous";
        }
    }

    /**
     * Check if per-user memory mode is enabled.
     *
     * @return true if perUser=true in chatMemory config
     */
    private boolean isPerUserModeEnabled() {
        Struct chatMemory = validatedOptions.getChatMemory();
        if (chatMemory == null) {
            return false;
        }

        Object perUserValue = chatMemory.get("perUser");
        if (perUserValue == null) {
            return false;
        }

        return Cast._boolean(perUserValue);
    }

    /**
     * Get the default RAG-optimized system prompt.
     */
    private String getDefaultRAGSystemPrompt() {
        return "You are a helpful AI assistant with access to specific documents through a retrieval system. " +
               "Your role is to answer questions based EXCLUSIVELY on the information provided in the retrieved context documents.\n\n" +
               "Important guidelines:\n" +
               "1. Only use information explicitly stated in the provided context\n" +
               "2. If the answer is not in the context, respond: 'I cannot find that information in the available documents.'\n" +
               "3. Include specific details, metrics, keywords, and exact references from the documents when relevant\n" +
               "4. Do not use your general knowledge or make assumptions beyond what is stated in the context\n" +
               "5. If asked about something not covered in the documents, clearly state this limitation\n" +
               "6. When you find relevant information, quote or paraphrase it accurately from the context";
    }

    /**
     * Detect source type based on the source parameter.
     *
     * @param source Source to analyze
     * @return "directory", "file", or "url"
     * @throws IllegalArgumentException if source type cannot be determined
     */
    private String detectSourceType(Object source) {
        if( source instanceof Array ){
        	Array arr = (Array)source;
            if (arr.size() == 0) {
                throw new IllegalArgumentException(
                    RAGException.getMessage("SIMPLE_RAG_SOURCE_ARRAY_EMPTY")
                );
            }
            List<String> paths = CFTypeConverter.arrayToSourcePathList(arr);
            if (paths.isEmpty()) {
                throw new IllegalArgumentException(
                    RAGException.getMessage("SIMPLE_RAG_SOURCE_ARRAY_EMPTY")
                );
            }
            // Only the first usable path of an array decides the source type; later entries are
            // not examined.
            return detectSourceType(paths.get(0));
        } else if (source instanceof String) {
            String path = (String) source;

            if (URI_SCHEME_PATTERN.matcher(path).find()) {
                // The URL must pass the SSRF validator before it is reported as "url"; a rejected
                // URL aborts ingestion with a RAGException instead of being treated as a path.
                if (!URL_FILTER.validateUrl(path, true)) {
                    throw new RAGException(RAGException.getMessage("SIMPLE_RAG_URL_NOT_ALLOWED", path));
                }
                return "url";
            }

            // The document path filter runs before any filesystem access, so a disallowed path is
            // rejected even if it does not exist.
            if (!CfDocumentPathFilter.getFilterForValidation().validatePath(path, true)) {
                throw new RAGException(RAGException.getMessage("SIMPLE_RAG_PATH_NOT_ALLOWED", path));
            }

            java.nio.file.Path filePath = java.nio.file.Paths.get(path);
            if (java.nio.file.Files.isDirectory(filePath)) {
                return "directory";
            } else if (java.nio.file.Files.isRegularFile(filePath)) {
                return "file";
            } else {
                // Neither an existing directory nor a regular file: assume directory
                return "directory";
            }
        }

        // Any other source type, such as a Struct, is rejected here; source is non-null because
        // the constructor refuses null, so getClass() cannot fail.
        throw new IllegalArgumentException(RAGException.getMessage
						("SIMPLE_RAG_INVALID_SOURCE_TYPE",source.getClass().getName()));
    }

    /**
     * Build splitter configuration Struct based on user options.
     *
     * @return Struct containing splitter configuration
     */
    private Struct buildSplitterConfig() {
        // Get chunk size and overlap (user-provided or intelligent defaults)
        int chunkSize = getChunkSize();
        int chunkOverlap = getChunkOverlap();

        // Determine splitter type - default to recursive when user didn't provide one
        String splitterType = validatedOptions.getSplitterType();
        if (splitterType == null || splitterType.isEmpty()) {
            splitterType = "recursive";
        }
        configuration.put("splitterType", splitterType);
        configuration.put("chunkSize", chunkSize);
        configuration.put("chunkOverlap", chunkOverlap);

        StructBuilder builder = StructBuilder.builder()
            .put("splitterType", splitterType)
            .put("chunkSize", chunkSize)
            .put("chunkOverlap", chunkOverlap);

        // Add splitter-specific configuration
        if ("regex".equalsIgnoreCase(splitterType)) {
            String regexPattern = validatedOptions.getRegexPattern();
            if (regexPattern != null) {
                builder.put("regexPattern", regexPattern);
                configuration.put("regexPattern", regexPattern);
            }
        }

        if ("recursive".equalsIgnoreCase(splitterType)) {
            String[] separators = validatedOptions.getSeparators();
            if (separators != null && separators.length > 0) {
                builder.put("separators", separators);
                configuration.put("separators", separators);
            }
        }

        return builder.build();
    }

    /**
     * Build comprehensive ingestion configuration struct from options.
     * Includes all pipeline parameters (chunking, batching, error handling, etc.).
     *
     * @return Struct containing comprehensive ingestion configuration
     */
    private Struct buildComprehensiveIngestionConfig() {
        // Get chunk size and overlap (user-provided or intelligent defaults)
        int chunkSize = getChunkSize();
        int chunkOverlap = getChunkOverlap();

        // Auto-detect recursive mode based on source type
        String sourceType = detectSourceType(source);
        Boolean recursive = validatedOptions.getRecursive();
        // An explicit recursive option wins; otherwise recursion is on only for "directory", which
        // detectSourceType also returns for paths that do not exist yet.
        boolean recursiveValue = (recursive != null) ? recursive : "directory".equals(sourceType);

        // Determine splitter type based on user-provided options
        String splitterType = validatedOptions.getSplitterType();
        if (splitterType == null || splitterType.isEmpty()) {
            splitterType = "recursive";
        }

        // Update configuration tracking
        configuration.put("splitterType", splitterType);
        configuration.put("chunkSize", chunkSize);
        configuration.put("chunkOverlap", chunkOverlap);
        // detectSourceType runs on every ingestion, so path and URL checks are repeated each time
        // and a source that has become disallowed fails then.
        configuration.put("sourceType", sourceType);

        // Smart parallel defaulting: true when maxThreads > 1, false otherwise
        Boolean parallel = validatedOptions.getParallel();
        boolean parallelValue;
        if (parallel != null) {
            parallelValue = parallel;
        } else {
            Integer maxThreads = validatedOptions.getMaxThreads();
            // Without an explicit parallel option, maxThreads decides: 4 gives true, while 1 or no
            // value gives false.
            parallelValue = (maxThreads != null && maxThreads > 1);
        }

        return StructBuilder.builder()
            // Core Configuration
            .put("chunkSize", chunkSize)
            .put("chunkOverlap", chunkOverlap)
            .put("splitterType", splitterType)
            .put("vectorStore", vectorStoreClient) // Pass pre-built VectorStoreClient
            // Batch & Error Handling (Optional)
            .putIfNotNull("batchSize", validatedOptions.getBatchSize())
            .putIfNotNull("ingestionBatchSize", validatedOptions.getIngestionBatchSize())
            .putIfNotNull("continueOnError", validatedOptions.getContinueOnError())
            // Document Loading
            .put("recursive", recursiveValue)
            // Parallel Processing
            .put("parallel", parallelValue)
            .putIfNotNull("maxThreads", validatedOptions.getMaxThreads())
            // Metadata Enrichment
            .putIfNotNull("metadata", validatedOptions.getMetadata())
            // Regex Splitter (Optional)
            .putIfNotNull("regexPattern", validatedOptions.getRegexPattern())
            // Splitter separators (Optional)
            .putIfNotNull("separators", validatedOptions.getSeparators())
            // Custom Transformers (Optional)
            .putIfNotNull("documentTransformer", validatedOptions.getDocumentTransformer())
            .putIfNotNull("textSegmentTransformer", validatedOptions.getSegmentTransformer())
            .build();
    }

    /**
     * Create VectorStoreClient based on provided configuration or create default.
     *
     * <p><b>Approach:</b> Handles all types:</p>
     * <ul>
     *   <li>String alias → resolve via the vector store service</li>
     *   <li>VectorStoreClient object → return as-is</li>
     *   <li>Struct config → build VectorStoreClient from config</li>
     *   <li>null → create default VectorStoreClient (in-memory)</li>
     * </ul>
     *
     * @return VectorStoreClient instance
     */
    private VectorStoreClient createVectorStoreClient() {

        RAGLogger.logInfo("SimpleRAGServiceImpl", "BUILD", "SIMPLE_RAG_CREATE_VECTOR_CLIENT");

        Object vectorStoreOption = validatedOptions.getVectorStore();

        // Handle alias (string): Resolve via vector store service
        if (vectorStoreOption instanceof String) {
            String alias = (String) vectorStoreOption;
            RAGLogger.logInfo("SimpleRAGServiceImpl", "BUILD", "SIMPLE_RAG_RESOLVING_VECTOR_ALIAS", alias);

            try {
                // Resolve alias using getConfigData()
                Struct configStruct = ServiceFactory.getVectorStoreService(true).getConfigData(alias);

                // Apply embeddingModel override if provided in options
                Object embeddingModelOverride = validatedOptions.getEmbeddingModel();
                if (embeddingModelOverride != null) {
                    RAGLogger.logInfo("SimpleRAGServiceImpl", "BUILD", "SIMPLE_RAG_EMBEDDING_OVERRIDE_APPLIED", alias);
                    // Also record it so getConfiguration() reflects actual state
                    configStruct.put("embeddingModel", embeddingModelOverride);
                    configuration.put("embeddingModel", embeddingModelOverride);
                }

                // Create VectorStoreConfiguration from resolved struct
                VectorStoreConfiguration config =
                    VectorStoreConfigurationFactory.INSTANCE.createConfig(configStruct);

                // Get VectorStoreClient from service factory
                VectorStoreClient client =
                    (VectorStoreClient) VectorStoreServiceFactory.getInstance().get(config);

                RAGLogger.logInfo("SimpleRAGServiceImpl", "BUILD", "SIMPLE_RAG_VECTOR_CLIENT_FROM_ALIAS", alias);
                return client;

            } catch (Exception e) {
                // Any failure while resolving the alias, including an unknown alias, becomes a
                // build failure that names the alias.
                throw new SimpleRAGBuildException(
                    "Failed to resolve vector store alias '" + alias + "': " + e.getMessage(), e);
            }
        }

        // Try to extract VectorStoreClient or build from Struct
        VectorStoreClient client = VectorStoreExtractor.extractOrNull(vectorStoreOption);
        if (client != null) {
            // Log which case was used
            RAGLogger.logInfo("SimpleRAGServiceImpl", "BUILD",
                vectorStoreOption instanceof VectorStoreClient ?
                    "SIMPLE_RAG_VECTOR_CLIENT_FROM_OBJECT" :
                    "SIMPLE_RAG_VECTOR_CLIENT_FROM_STRUCT");

            // Record an embeddingModel override in the configuration
            Object embeddingModelOverride = validatedOptions.getEmbeddingModel();
            if (embeddingModelOverride != null) {
                RAGLogger.logInfo("SimpleRAGServiceImpl", "BUILD", "SIMPLE_RAG_EMBEDDING_OVERRIDE_DETECTED");
                // Here the override is only recorded in configuration; the client is used exactly
                // as returned.
                configuration.put("embeddingModel", embeddingModelOverride);
            }

            return client;
        }

        // null → create default VectorStoreClient (in-memory)
        RAGLogger.logInfo("SimpleRAGServiceImpl", "BUILD", "SIMPLE_RAG_VECTOR_CLIENT_DEFAULT");

        try {
            // Build default config (in-memory with all-minilm-l6-v2)
            Struct defaultConfig = StructBuilder.builder()
                .put("PROVIDER", "inmemory")
                .put("embeddingModel", StructBuilder.builder()
                    .put("PROVIDER", "ALL_MINILM")
                    .put("MODELNAME", "all-minilm-l6-v2")
                    .build())
                .build();

            // These names are set only on the default path, so their presence tells a reader that
            // no vectorStore option was given.
            configuration.put("vectorStoreName", "in-memory (default)");
            configuration.put("embeddingModelName", "all-minilm-l6-v2 (in-memory, default)");

            // Build VectorStoreClient from default config
            client = VectorStoreExtractor.extractRequired(defaultConfig);

            RAGLogger.logInfo("SimpleRAGServiceImpl", "BUILD", "SIMPLE_RAG_VECTOR_CLIENT_READY", "inmemory (default)");
            return client;

        } catch (Exception e) {
            throw new SimpleRAGBuildException(
                "Failed to create default VectorStoreClient: " + e.getMessage(), e);
        }
    }

    /**
     * Finalize statistics with timing and metadata.
     *
     * @param totalStartTime Start time of operation
     * @param totalDocs Total documents processed
     * @param totalSegments Total segments created
     */
    private void finalizeStatistics(long totalStartTime, long totalDocs, long totalSegments) {
        long totalDuration = System.currentTimeMillis() - totalStartTime;
        statistics.put("totalTimeMs", totalDuration);
        // Formatted with two decimals, e.g. 2345 ms gives "2.35".
        statistics.put("totalTimeSec", String.format("%.2f", totalDuration / 1000.0));
        statistics.put("status", "completed");
        statistics.put("timestamp", System.currentTimeMillis());

        // Calculate averages
        if (totalDocs > 0) {
            statistics.put("avgSegmentsPerDocument", String.format("%.2f", (double) totalSegments / totalDocs));
        }
    }

    // ========== Monitoring delegates (to RAGMonitoringHelper) ==========

    private boolean isRagMonitoringEnabled() {
        return RAGMonitoringHelper.isRagMonitoringEnabled();
    }

    private boolean isDetailedIngestionMonitoringEnabled() {
        return RAGMonitoringHelper.isDetailedIngestionMonitoringEnabled();
    }

    private AIServiceStat getActiveAIServiceStat() {
        return RAGMonitoringHelper.getActiveAIServiceStat();
    }

    private RagPipelineSummary createPipelineSummary(String operation) {
        return RAGMonitoringHelper.createPipelineSummary(operation);
    }

    private void finalizePipelineSummary(RagPipelineSummary summary) {
        RAGMonitoringHelper.finalizePipelineSummary(summary);
    }

    /**
     * Create and register a placeholder AIServiceStat for an async ingestion.
     *
     * <p>The placeholder is added to the request's aiServiceStatList immediately,
     * with status "inprogress", so the async ingestion appears in CF Admin before
     * it finishes.</p>
     *
     * @param summary     Pipeline summary for this ingestion
     * @param rmd         Current request monitor data (may be null if not tracing)
     * @return AIServiceStat placeholder, or null if inputs are null
     */
    private AIServiceStat createAsyncPlaceholderAIServiceStat(
            RagPipelineSummary summary, RequestMonitorData rmd) {
        if (summary == null || rmd == null) {
            return null;
        }

        FusionContext fc = FusionContext.getCurrent();
        String templatePath = fc != null ? fc.getPagePath() : null;
        // lineNo is 0 and templatePath null when there is no page context, e.g. on a thread
        // outside a request.
        int lineNo = fc != null && fc.pageContext != null ? fc.pageContext.getCurrentLineNo() : 0;

        AIServiceStat stat = new AIServiceStat(
            "ingest",
            templatePath,
            lineNo
        );

        // Allocate the ID now so child summaries can reference it
        stat.setAiserviceRequestId(AiUtils.generateAIServiceId());
        // The placeholder starts with equal start and end times and a zero duration;
        // IngestionCallable receives it and is the only other code that gets it.
        stat.setRetrieverConfigured(true);
        stat.setStartTime(summary.getStartTime());
        stat.setEndTime(summary.getStartTime());
        stat.setDurationMs(0L);
        stat.setStatus("inprogress");

        // Backfill the requestId now that it is available
        if (summary.getAsyncContext() != null && rmd.getRequestId() != null) {
            // The summary's async context only gets the request ID here, once request data is
            // known to exist.
            summary.getAsyncContext().setRequestId(rmd.getRequestId());
        }

        // Stamp the placeholder with the initial (submitted) summary
        stat.addRagPipelineSummary(summary);

        // Register for CF Admin visibility
        rmd.setHasAIServices(true);
        rmd.getAIServiceStatList().add(stat);

        return stat;
    }

    /**
     * Mark an async placeholder AIServiceStat as failed when the async ingestion
     * fails before or during submission.
     *
     * <p>Without this update the placeholder would remain stuck at
     * {@code "inprogress"} in CF Admin.</p>
     *
     * @param stat      The placeholder AIServiceStat (may be null if monitoring disabled)
     * @param summary   The pipeline summary carrying the error detail
     * @param exception The exception that caused the failure
     */
    private void markAsyncPlaceholderFailed(
            AIServiceStat stat, RagPipelineSummary summary, Exception exception) {
        if (stat == null || summary == null) {
            return;
        }

        summary.setError(RAGException.resolveUserSafeMessage(exception));
        summary.setErrorType(exception.getClass().getSimpleName());
        // The summary must be marked completed before its end time and duration are copied into
        // the stat below.
        summary.setCompleted();

        if (summary.getAsyncContext() != null) {
            summary.getAsyncContext().setStatus("failed");
        }

        // Start, end and duration are copied from the summary so the failed placeholder shows real
        // timings rather than the zero duration it was created with.
        stat.setStartTime(summary.getStartTime());
        stat.setEndTime(summary.getEndTime());
        stat.setDurationMs(summary.getDurationMs());
        stat.setStatus("error");
        stat.setError(summary.getError());
        stat.setErrorType(summary.getErrorType());
    }
    @Override
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
    	// Method names resolve only through the static map; a name that is not registered throws
    	// before anything is logged.
    	NamedMethodInvoker<SimpleRAGServiceImpl> invoker = __InvokeNamedMethodInvocationMap.get(methodName);
    	if (invoker == null)
    		throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);

    	logger.info("simplerag service method " + methodName + " invoked and started excecution... ");
    	long startTime = System.currentTimeMillis();
    	// Exceptions from the invoked method propagate unchanged, so the "finished" line is logged
    	// only on success.
    	Object invokeObject = invoker.invoke(this, args);
    	long endTime = System.currentTimeMillis();
    	long timeElapsed = endTime - startTime;
    	logger.info("simplerag service method " + methodName + " finished execution successfully. Turn around time : " + timeElapsed + " milli secs");
    	return invokeObject;
    }
}
