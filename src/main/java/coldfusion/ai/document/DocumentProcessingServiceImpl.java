package coldfusion.ai.document;

import coldfusion.ai.AiUtils;
import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.CFTextSegment;
import coldfusion.ai.data.ingest.IngestionResult;
import coldfusion.ai.data.ingest.InternalEmbeddingStoreIngestor;
import coldfusion.ai.data.ingest.impl.CFVectorStoreIngestor;
import coldfusion.ai.data.iterable.DocumentIterable;
import coldfusion.ai.data.loader.DocumentIterator;
import coldfusion.ai.data.loader.InternalDocumentLoader;
import coldfusion.ai.data.parser.ParserRegistry;
import coldfusion.ai.data.splitter.InternalDocumentSplitter;
import coldfusion.ai.rag.audit.CFRAGAuditTrail;
import coldfusion.ai.rag.consumer.DocumentLoadOperationConsumer;
import coldfusion.ai.rag.consumer.DocumentLoaderConfigConsumer;
import coldfusion.ai.rag.consumer.IngestSegmentsOptionsConsumer;
import coldfusion.ai.rag.consumer.IngestorConfigConsumer;
import coldfusion.ai.rag.consumer.SplitDocumentsOptionsConsumer;
import coldfusion.ai.rag.exception.DocumentLoadingException;
import coldfusion.ai.rag.exception.DocumentSplittingException;
import coldfusion.ai.rag.exception.DocumentTransformationException;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.exception.SegmentIngestionException;
import coldfusion.ai.rag.exception.TextSegmentTransformationException;
import coldfusion.ai.rag.factory.RAGComponentFactory;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.model.DocumentLoadOperationConfig;
import coldfusion.ai.rag.model.DocumentLoaderConfig;
import coldfusion.ai.rag.model.DocumentSplitterConfig;
import coldfusion.ai.rag.model.IngestSegmentsOptions;
import coldfusion.ai.rag.model.IngestorConfig;
import coldfusion.ai.rag.model.SourceType;
import coldfusion.ai.rag.model.SplitDocumentsOptions;
import coldfusion.ai.rag.monitor.DocumentJourneyTracker;
import coldfusion.ai.rag.monitor.PhaseTracker;
import coldfusion.ai.rag.monitor.RAGMonitoringContext;
import coldfusion.ai.rag.monitor.RAGMonitoringHelper;
import coldfusion.ai.rag.pipeline.RAGPipelineBuilder;
import coldfusion.ai.rag.udf.CFUDFDocumentTransformer;
import coldfusion.ai.rag.udf.CFUDFTextSegmentTransformer;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.ai.util.StructBuilder;
import coldfusion.ai.util.VectorStoreExtractor;
import coldfusion.ai.vectorstore.VectorStoreServiceFactory;
import coldfusion.ai.vectorstore.config.VectorStoreConfiguration;
import coldfusion.ai.vectorstore.config.VectorStoreConfigurationFactory;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.ai.AIServiceStat;
import coldfusion.monitor.ai.RagPipelineSummary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.osgi.services.DocumentProcessingService;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Executor;
import coldfusion.runtime.async.Future;

import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

/**
 * Core implementation of DocumentProcessingService.
 * Orchestrates document loading, splitting, and embedding storage ingestion.
 */
public final class DocumentProcessingServiceImpl implements DocumentProcessingService {

    private static final String SIMPLE_NAME = "DocumentProcessingServiceImpl";

    /**
     * Private constructor for singleton pattern.
     */
    private DocumentProcessingServiceImpl() {
        RAGLogger.logDebug("DocumentProcessingServiceImpl", "INIT", "DPS_SINGLETON_CREATED");
    }

    /**
     * Singleton instance holder for thread-safe lazy initialization.
     */
    private static class SingletonHolder {
        /**
         * The holder class is initialized on the first getInstance call. JVM class initialization
         * makes the single construction thread-safe without locking.
         */
        private static final DocumentProcessingServiceImpl INSTANCE = new DocumentProcessingServiceImpl();
    }

    /**
     * Get the singleton instance of DocumentProcessingServiceImpl.
     *
     * @return the shared DocumentProcessingServiceImpl instance
     */
    public static DocumentProcessingServiceImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Throwing here keeps clone from creating a second instance of the singleton.
        throw new CloneNotSupportedException(RAGException.getMessage("SINGLETON_CLONE_NOT_ALLOWED", "DocumentProcessingServiceImpl"));
    }

    /**
     * Load documents from source (filesystem, S3, Azure, GCP).
     *
     * @param config Configuration Struct
     * @return CF Array of the loaded document info
     */
    @Override
    public Array load(Object config) {
        long startTime = System.currentTimeMillis();
        String operation = "LOAD";

        // 1. Handle Simple Path (String) vs Full Config (Struct)
        Struct structConfig;
        // A bare String is treated as a path with every other option left at its default. The
        // source type then falls back to "filesystem" in extractTypeLevelConfig.
        if (config instanceof String) {
            structConfig = new Struct();
            structConfig.put("path", (String) config);
        } else if (config instanceof Struct) {
            structConfig = (Struct) config;
        } else {
            throw new IllegalArgumentException("load() requires either a String path or Struct configuration, got: " + (config == null ? "null" : config.getClass().getName()));
        }

        // 2. Validate Structure (Fail Fast)
        if (structConfig == null || structConfig.isEmpty()) {
            String errorMsg = RAGException.getMessage("SOURCE_CONFIG_NULL");
            RAGLogger.logError(SIMPLE_NAME, operation, "SOURCE_CONFIG_NULL");
            throw new IllegalArgumentException(errorMsg);
        }

        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_CONFIG_RECEIVED", structConfig.size());

        // 3. Check for Multiple Sources (Array)
        Object pathValue = structConfig.get("path");
        // Multiple paths are loaded one after another by recursing with a copy of the config that
        // holds a single path. Each path therefore gets its own detection, validation and audit.
        // Results are appended in path order. The first failing path aborts the whole call, and
        // documents already loaded from earlier paths are discarded.
        if (pathValue instanceof Array) {
            Array pathArray = (Array) pathValue;
            if (pathArray.size() == 0) {
                // Thrown outside the try, so an empty path array reaches the caller as a plain
                // IllegalArgumentException, not a DocumentLoadingException.
                throw new IllegalArgumentException(RAGException.getMessage("SIMPLE_RAG_SOURCE_ARRAY_EMPTY"));
            }

            List<String> paths = CFTypeConverter.arrayToSourcePathList(pathArray);
            Array merged = new Array(1);

            for (String singlePath : paths) {
                // Cloning keeps every other option shared by all paths while the recursive call
                // sees one String path. Without the copy, each put would overwrite the caller's
                // own "path" value.
                Struct cloned = (Struct) structConfig.clone();
                cloned.put("path", singlePath);
                Array partial = load(cloned);
                for (int j = 0; j < partial.size(); j++) {
                    merged.add(partial.get(j));
                }
            }
            return merged;
        }

        String userId = extractUserId(structConfig);

        try {
            // 4. Detect Source Type
            SourceType sourceType = SourceType.detectFromConfig(structConfig);
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_SOURCE_DETECTED", sourceType.getValue());

            // 5. Extract & Validate Inputs
            Struct typeLevelConfig = extractTypeLevelConfig(structConfig);
            Struct operationConfig = extractOperationLevelConfig(structConfig);

            // Validate Type Level (Loader configuration)
            DocumentLoaderConfig loaderConfig = new DocumentLoaderConfig();
            // Both levels are validated before the audit call, so a config that fails validation
            // is logged as an error but never audited as a method call. A
            // FieldValidationFailedException is mapped to SOURCE_VALIDATION_FAILED by
            // handleLoadingException.
            ValidatorFiller.INSTANCE.fillObject(loaderConfig, typeLevelConfig,
                    DocumentLoaderConfigConsumer.INSTANCE.getConsumerMap());

            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_SOURCE_VALIDATION_SUCCESS", loaderConfig.getSourceType());

            // Validate Operation Level (Path, Pattern, etc.)
            DocumentLoadOperationConfig operationConfigObj = new DocumentLoadOperationConfig();
            ValidatorFiller.INSTANCE.fillObject(operationConfigObj, operationConfig,
                    DocumentLoadOperationConsumer.INSTANCE.getConsumerMap());

            // Audit the actual method call (CFPage-level)
            CFRAGAuditTrail.auditCFPageMethodCall(userId, "load",
                    StructBuilder.of("sourceType", loaderConfig.getSourceType(), "path", operationConfigObj.getPath()));

            String sourcePath = operationConfigObj.getPath();
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_START", loaderConfig.getSourceType(), sourcePath);

            // 6. Create Loader & Execute
            InternalDocumentLoader loader = createDocumentLoader(typeLevelConfig);
            Array result = executeDocumentLoading(loader, operationConfig, startTime, operation, userId);

            // 7. Final Logging
            long totalTime = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_COMPLETE", result.size(), totalTime);

            // Audit internal successful completion (CFSDK-level)
            CFRAGAuditTrail.auditDocumentIngestion(userId, "DocumentProcessingService",
                    "load", result.size(), 0L, totalTime);

            return result;

        } catch (Exception e) {
            throw handleLoadingException(e, operation, structConfig, startTime);
        }
    }

    /**
     * Load documents asynchronously from source.
     *
     * @param config Configuration Struct
     * @return CF Future that resolves to Array of documents
     */
    @Override
    public Future loadAsync(Struct config) {
        // Unlike load(), this takes only a Struct and has no multi-path handling. A path given as
        // an Array is passed to validation as is.
        long startTime = System.currentTimeMillis();
        String operation = "LOAD_ASYNC";

        // 1. Validate Structure (Lightweight)
        if (config == null || config.isEmpty()) {
            String errorMsg = RAGException.getMessage("SOURCE_CONFIG_NULL");
            RAGLogger.logError(SIMPLE_NAME, operation, "SOURCE_CONFIG_NULL");
            throw new IllegalArgumentException(errorMsg);
        }

        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_CONFIG_RECEIVED", config.size());
        String userId = extractUserId(config);

        try {
            // 2. Detect Source Type
            SourceType sourceType = SourceType.detectFromConfig(config);
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_SOURCE_DETECTED", sourceType.getValue());

            // 3. Extract & Validate Inputs (Fail Fast)
            Struct typeLevelConfig = extractTypeLevelConfig(config);
            Struct operationConfig = extractOperationLevelConfig(config);

            // Validate Type Level
            DocumentLoaderConfig loaderConfig = new DocumentLoaderConfig();
            ValidatorFiller.INSTANCE.fillObject(loaderConfig, typeLevelConfig,
                    DocumentLoaderConfigConsumer.INSTANCE.getConsumerMap());

            // Validate Operation Level
            DocumentLoadOperationConfig operationConfigObj = new DocumentLoadOperationConfig();
            ValidatorFiller.INSTANCE.fillObject(operationConfigObj, operationConfig,
                    DocumentLoadOperationConsumer.INSTANCE.getConsumerMap());

            // Audit the actual method call
            CFRAGAuditTrail.auditCFPageMethodCall(userId, "loadDocumentsAsync",
                    StructBuilder.of("sourceType", loaderConfig.getSourceType(), "path", operationConfigObj.getPath(), "async", true));

            String sourcePath = operationConfigObj.getPath();
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_ASYNC_START", sourcePath);

            // 4. Create Loader
            // Note: We create the loader here to catch factory errors early,
            // and pass it to the callable.
            InternalDocumentLoader loader = createDocumentLoader(typeLevelConfig);

            // 5. Submit Callable
            DocumentLoadingCallable callable = new DocumentLoadingCallable(operationConfig, loader, userId, startTime);

            java.util.concurrent.Future<Array> javaFuture =
                    Executor.getInstance().submit(callable);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_ASYNC_SUBMITTED", sourcePath, duration);

            return new Future(javaFuture);

        } catch (Exception e) {
            // Handle validation/setup errors before async execution
            throw handleLoadingException(e, operation, config, startTime);
        }
    }

    /**
     * Lazily load documents from source.
     * Returns an iterable over the documents of the source.
     *
     * @param config load configuration
     * @return iterable source of documents
     */
    @Override
    public Object lazyLoad(Struct config) {
        long startTime = System.currentTimeMillis();
        String operation = "LAZY_LOAD";
        // Read before the try because extractUserId accepts null. A null or empty config is then
        // rejected by validateAndParseSourceConfig.
        String userId = extractUserId(config);

        try {
            ValidatedSourceConfig validated = validateAndParseSourceConfig(config, operation);

            CFRAGAuditTrail.auditCFPageMethodCall(userId, "lazyLoad",
                    StructBuilder.of("sourceType", validated.loaderConfig.getSourceType(),
                            "path", validated.operationConfigObj.getPath(), "mode", "iterable"));
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_ITERABLE_START",
                    validated.loaderConfig.getSourceType(), validated.operationConfigObj.getPath());

            InternalDocumentLoader loader = createDocumentLoader(validated.typeLevelConfig);
            // No documents are read at this point; the iterable pulls them when it is iterated. So
            // load errors can surface later, during iteration, outside this method's exception
            // mapping.
            DocumentIterator documentIterator = loader.createDocumentIterator(validated.operationConfig);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_ITERABLE_COMPLETE",
                    documentIterator.getEstimatedTotal(), duration);

            return new DocumentIterable(documentIterator);
        } catch (Exception e) {
            throw handleLoadingException(e, operation, config, startTime);
        }
    }

    /**
     * Split documents into text segments.
     *
     * @param documents Array of CFDocument structs
     * @param options   Splitting options
     * @return CF Array of split TextSegment structs
     */
    @Override
    public Array split(Array documents, Struct options) {
        long startTime = System.currentTimeMillis();
        String operation = "SPLIT";

        // Checked before the try, so an empty input reaches the caller as a plain
        // IllegalArgumentException. The same holds for the other entry points' input checks.
        if (documents == null || documents.size() == 0) {
            String errorMsg = RAGException.getMessage("DPS_SPLIT_DOCUMENTS_REQUIRED");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_SPLIT_DOCUMENTS_REQUIRED");
            throw new IllegalArgumentException(errorMsg);
        }

        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_SPLIT_START", documents.size());

        String userId = extractUserId(options);
        CFRAGAuditTrail.auditCFPageMethodCall(userId, "split",
                StructBuilder.of("documentCount", documents.size()));

        try {
            // 1. Validate Options (Fail Fast)
            SplitDocumentsOptions validatedOptions = new SplitDocumentsOptions();
            // With null or empty options, the defaults of SplitDocumentsOptions are used as they
            // are and no validation runs.
            if (options != null && !options.isEmpty()) {
                ValidatorFiller.INSTANCE.fillObject(validatedOptions, options,
                        SplitDocumentsOptionsConsumer.INSTANCE.getConsumerMap());
            }

            // 2. Prepare Configuration for Factory
            Struct flatConfig = StructBuilder.builder()
                    .putIfNotNull("splitterType", validatedOptions.getSplitterType())
                    .put("chunkSize", validatedOptions.getChunkSize())
                    .put("chunkOverlap", validatedOptions.getChunkOverlap())
                    .build();

            // separators and regexPattern are added only when set, so the factory can tell that
            // they are absent rather than receiving null.
            if (validatedOptions.getSeparators() != null) {
                flatConfig.put("separators", validatedOptions.getSeparators());
            }
            if (validatedOptions.getRegexPattern() != null) {
                flatConfig.put("regexPattern", validatedOptions.getRegexPattern());
            }

            // 3. Convert Input (CF Types -> System POJOs)
            List<CFDocument> cfDocuments = CFTypeConverter.arrayToDocumentList(documents);

            // 4. Create Splitter
            InternalDocumentSplitter splitter = RAGComponentFactory.getInstance().createInternalDocumentSplitter(flatConfig);

            // 5. Execute Splitting
            List<CFTextSegment> segments = splitter.splitInternal(cfDocuments);

            // 6. Convert Output (System POJOs -> CF Types)
            Array result = CFTypeConverter.segmentListToArray(segments);

            // 7. Metrics & Logging
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_SPLIT_COMPLETE", cfDocuments.size(), result.size(), duration);

            CFRAGAuditTrail.auditDocumentSplitting(userId, "DOCUMENT_SPLITTER",
                    operation, cfDocuments.size(), result.size(),
                    validatedOptions.getChunkSize(), validatedOptions.getChunkOverlap(), duration);

            return result;

        } catch (Exception e) {
            long failTime = System.currentTimeMillis() - startTime;
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_SPLIT_FAILED", e,
                    new Object[]{failTime, documents.size(), e.getMessage()});

            throw new DocumentSplittingException(
                    RAGException.getMessage("DPS_SPLIT_FAILED", documents.size(), RAGException.resolveUserSafeMessage(e)), e);
        }
    }

    // Convenience overload if options are missing
    @Override
    public Array split(Array documents) {
        return split(documents, null);
    }

    /**
     * Transform documents using UDF.
     *
     * @param documents      Array of CFDocument structs
     * @param transformerUDF UDF function that takes CFDocument and returns CFDocument
     * @return CF Array of transformed CFDocument structs
     */
    @Override
    public Array transform(Array documents, UDFMethod transformerUDF) {
        long startTime = System.currentTimeMillis();
        String operation = "TRANSFORM";

        // Validation: Documents array
        if (documents == null || documents.size() == 0) {
            String errorMsg = RAGException.getMessage("DPS_TRANSFORM_DOCUMENTS_REQUIRED");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_DOCUMENTS_REQUIRED");
            throw new IllegalArgumentException(errorMsg);
        }

        // Validation: UDF
        if (transformerUDF == null) {
            String errorMsg = RAGException.getMessage("DPS_TRANSFORM_UDF_NULL");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_UDF_NULL");
            throw new IllegalArgumentException(errorMsg);
        }

        // Log operation start - SYSTEM level (internal)
        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_TRANSFORM_START", documents.size());

        // Audit logging - CFPAGE level (user-facing)
        String userId = extractUserId(null); // No specific config struct for document transform
        CFRAGAuditTrail.auditCFPageMethodCall(userId, "transform",
                StructBuilder.of("documentCount", documents.size()));

        try {
            // Step 1: Wrap transformerUDF in a Struct for the factory
            Struct flatConfig = StructBuilder.of("transformerUDF", transformerUDF);

            // Step 2: Convert CF Array of CFDocument structs to List<CFDocument>
            List<CFDocument> cfDocuments = CFTypeConverter.arrayToDocumentList(documents);

            // Step 3: Create transformer using factory
            CFUDFDocumentTransformer transformer =
                    RAGComponentFactory.getInstance().createDocumentTransformer(flatConfig);

            // Step 4: Transform documents (sync mode)
            List<CFDocument> transformedCFDocs = transformer.transformAll(cfDocuments);

            // Step 5: Convert transformed List<CFDocument> back to CF Array of CFDocument structs
            Array result = CFTypeConverter.cfDocumentsToArray(transformedCFDocs);

            // Step 6: Log completion - SYSTEM level (internal metrics)
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_TRANSFORM_COMPLETE",
                    documents.size(), result.size(), duration);

            return result;

        } catch (Exception e) {
            // Rethrow already-typed transformation exceptions without re-wrapping.
            if (e instanceof DocumentTransformationException) {
                throw (DocumentTransformationException) e;
            }

            // Handle transformation failures with proper exception
            long failTime = System.currentTimeMillis() - startTime;
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_FAILED", e,
                    new Object[]{failTime, documents.size(), e.getMessage()});

            throw new DocumentTransformationException(
                    RAGException.getMessage("DPS_TRANSFORM_FAILED", documents.size(), RAGException.resolveUserSafeMessage(e)), e);
        }
    }

    /**
     * Transform documents asynchronously using UDF.
     *
     * @param documents      Array of CFDocument structs
     * @param transformerUDF UDF function that takes CFDocument and returns CFDocument
     * @return CF Future that resolves to Array of transformed CFDocument structs
     */
    @Override
    public Future transformAsync(Array documents, UDFMethod transformerUDF) {
        long startTime = System.currentTimeMillis();
        String operation = "TRANSFORM_ASYNC";

        // Validation: Documents array
        if (documents == null || documents.size() == 0) {
            String errorMsg = RAGException.getMessage("DPS_TRANSFORM_DOCUMENTS_REQUIRED");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_DOCUMENTS_REQUIRED");
            throw new IllegalArgumentException(errorMsg);
        }

        // Validation: UDF
        if (transformerUDF == null) {
            String errorMsg = RAGException.getMessage("DPS_TRANSFORM_UDF_NULL");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_UDF_NULL");
            throw new IllegalArgumentException(errorMsg);
        }

        // Log operation start - SYSTEM level (internal)
        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_TRANSFORM_ASYNC_START", documents.size());

        // Audit logging - CFPAGE level (user-facing)
        String userId = extractUserId(null); // No specific config struct for document transform
        CFRAGAuditTrail.auditCFPageMethodCall(userId, "transformDocumentsAsync",
                StructBuilder.of("documentCount", documents.size(), "async", true));

        try {
            // Step 1: Wrap transformerUDF in a Struct for the factory
            Struct flatConfig = StructBuilder.of("transformerUDF", transformerUDF);

            // Step 2: Convert CF Array of CFDocument structs to List<CFDocument>
            List<CFDocument> cfDocuments = CFTypeConverter.arrayToDocumentList(documents);

            // Step 3: Create transformer using factory
            CFUDFDocumentTransformer transformer =
                    RAGComponentFactory.getInstance().createDocumentTransformer(flatConfig);

            // Step 4: Transform documents asynchronously
            Future cfFuture = transformer.transformAllAsync(cfDocuments);

            // Step 5: Submit a task that waits for the CF Future and converts
            // the resulting List<CFDocument> to an Array
            java.util.concurrent.Future<Array> resultFuture =
                    Executor.getInstance().submit(() -> {
                        List<CFDocument> transformedCFDocs = (List<CFDocument>) cfFuture.get(); // Block until complete
                        return CFTypeConverter.cfDocumentsToArray(transformedCFDocs);
                    });

            // Step 6: Log submission
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_TRANSFORM_ASYNC_SUBMITTED",
                    documents.size(), duration);

            return new Future(resultFuture);

        } catch (Exception e) {
            // Handle transformation failures with proper exception
            long failTime = System.currentTimeMillis() - startTime;
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_ASYNC_FAILED", e,
                    new Object[]{failTime, documents.size(), e.getMessage()});

            throw new DocumentTransformationException(
                    RAGException.getMessage("DPS_TRANSFORM_ASYNC_FAILED", documents.size(), RAGException.resolveUserSafeMessage(e)), e);
        }
    }

    /**
     * Transform text segments using UDF.
     *
     * @param segments       Array of CFTextSegment structs
     * @param transformerUDF UDF function that takes CFTextSegment and returns CFTextSegment
     * @return CF Array of transformed CFTextSegment structs
     */
    @Override
    public Array transformSegments(Array segments, UDFMethod transformerUDF) {
        long startTime = System.currentTimeMillis();
        String operation = "TRANSFORM_SEGMENTS";

        // Validation: Segments array
        if (segments == null || segments.size() == 0) {
            String errorMsg = RAGException.getMessage("DPS_TRANSFORM_SEGMENTS_REQUIRED");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_SEGMENTS_REQUIRED");
            throw new IllegalArgumentException(errorMsg);
        }

        // Validation: UDF
        if (transformerUDF == null) {
            String errorMsg = RAGException.getMessage("DPS_TRANSFORM_UDF_NULL");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_UDF_NULL");
            throw new IllegalArgumentException(errorMsg);
        }

        // Log operation start - SYSTEM level (internal)
        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_TRANSFORM_SEGMENTS_START", segments.size());

        // Audit logging - CFPAGE level (user-facing)
        String userId = extractUserId(null);
        CFRAGAuditTrail.auditCFPageMethodCall(userId, "transformSegments",
                StructBuilder.of("segmentCount", segments.size()));

        try {
            // Step 1: Wrap transformerUDF in a Struct for the factory
            Struct flatConfig = StructBuilder.of("transformerUDF", transformerUDF);

            // Step 2: Convert CF Array of CFTextSegment structs to List<CFTextSegment>
            List<CFTextSegment> cfSegments = CFTypeConverter.arrayToSegmentList(segments);

            // Step 3: Create transformer using factory
            CFUDFTextSegmentTransformer transformer = RAGComponentFactory.getInstance().createTextSegmentTransformer(flatConfig);

            // Step 4: Transform segments (sync mode)
            List<CFTextSegment> transformedCFSegs = transformer.transformAll(cfSegments);

            // Step 5: Convert transformed List<CFTextSegment> back to CF Array of CFTextSegment structs
            Array result = CFTypeConverter.cfSegmentsToArray(transformedCFSegs);

            // Step 6: Log completion - SYSTEM level (internal metrics)
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_TRANSFORM_SEGMENTS_COMPLETE",
                    segments.size(), result.size(), duration);

            return result;

        } catch (Exception e) {
            if (e instanceof TextSegmentTransformationException) {
                throw (TextSegmentTransformationException) e;
            }

            long failTime = System.currentTimeMillis() - startTime;
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_SEGMENTS_FAILED", e,
                    new Object[]{failTime, segments.size(), e.getMessage()});

            throw new TextSegmentTransformationException(
                    RAGException.getMessage("DPS_TRANSFORM_SEGMENTS_FAILED", segments.size(), RAGException.resolveUserSafeMessage(e)), e);
        }
    }

    /**
     * Transform text segments asynchronously using UDF.
     *
     * @param segments       Array of CFTextSegment structs
     * @param transformerUDF UDF function that takes CFTextSegment and returns CFTextSegment
     * @return CF Future that resolves to Array of transformed CFTextSegment structs
     */
    @Override
    public Future transformSegmentsAsync(Array segments, UDFMethod transformerUDF) {
        long startTime = System.currentTimeMillis();
        String operation = "TRANSFORM_SEGMENTS_ASYNC";

        // Validation: Segments array
        if (segments == null || segments.size() == 0) {
            String errorMsg = RAGException.getMessage("DPS_TRANSFORM_SEGMENTS_REQUIRED");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_SEGMENTS_REQUIRED");
            throw new IllegalArgumentException(errorMsg);
        }

        // Validation: UDF
        if (transformerUDF == null) {
            String errorMsg = RAGException.getMessage("DPS_TRANSFORM_UDF_NULL");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_UDF_NULL");
            throw new IllegalArgumentException(errorMsg);
        }

        // Log operation start - SYSTEM level (internal)
        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_TRANSFORM_SEGMENTS_ASYNC_START", segments.size());

        // Audit logging - CFPAGE level (user-facing)
        String userId = extractUserId(null);
        CFRAGAuditTrail.auditCFPageMethodCall(userId, "transformTextSegmentsAsync",
                StructBuilder.of("segmentCount", segments.size(), "async", true));

        try {
            // Step 1: Create transformer configuration
            Struct flatConfig = StructBuilder.of("transformerUDF", transformerUDF);

            // Step 2: Capture the FusionContext and its PageContext before async execution
            FusionContext fusionContext = FusionContext.getCurrent();

            // Step 3: Create async callable with the captured contexts
            TextSegmentTransformationCallable callable =
                    new TextSegmentTransformationCallable(segments, flatConfig, userId,
                            startTime, fusionContext, fusionContext.pageContext);

            // Step 4: Submit to executor and return CF Future
            java.util.concurrent.Future<Array> javaFuture =
                    Executor.getInstance().submit(callable);

            // Step 5: Log submission
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_TRANSFORM_SEGMENTS_ASYNC_SUBMITTED",
                    segments.size(), duration);

            return new Future(javaFuture);

        } catch (Exception e) {
            long failTime = System.currentTimeMillis() - startTime;
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_TRANSFORM_SEGMENTS_ASYNC_FAILED", e,
                    new Object[]{failTime, segments.size(), e.getMessage()});

            throw new TextSegmentTransformationException(
                    RAGException.getMessage("DPS_TRANSFORM_SEGMENTS_ASYNC_FAILED", segments.size(), RAGException.resolveUserSafeMessage(e)), e);
        }
    }

    /**
     * Load documents with INTERNAL object types (for SimpleRAG integration).
     */
    @Override
    public List<CFDocument> loadDocumentsInternal(Struct config) {
        long startTime = System.currentTimeMillis();
        String operation = "LOAD_DOCUMENTS_INTERNAL";
        // Internal entry point: there is no empty-config check, no ValidatorFiller pass and no
        // audit entry. A null config fails inside key extraction and is reported as LOAD_FAILED.
        extractUserId(config);
        RAGLogger.logOperationStart(SIMPLE_NAME, operation, "DPS_OPERATION_START");

        try {
            // Extract configs
            Struct typeLevelConfig = extractTypeLevelConfig(config);
            Struct operationConfig = extractOperationLevelConfig(config);

            // Create loader
            InternalDocumentLoader loader = createDocumentLoader(typeLevelConfig);

            // Load documents internally
            List<CFDocument> cfDocuments = loader.loadDocumentsInternal(operationConfig);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logOperationComplete(SIMPLE_NAME, operation, "DPS_OPERATION_COMPLETE",
                    cfDocuments.size(), duration);

            return cfDocuments;

        } catch (FieldValidationFailedException e) {
            logOperationError(operation, startTime, e);
            throw new DocumentLoadingException(RAGException.getMessage("SOURCE_VALIDATION_FAILED", e.getMessage()), e);
        } catch (Exception e) {
            logOperationError(operation, startTime, e);
            throw new DocumentLoadingException(
                    RAGException.getMessage("LOAD_FAILED", RAGException.ensureSentenceEndingForDetail(RAGException.resolveUserSafeMessage(e))), e);
        }
    }

    /**
     * Split documents with INTERNAL object types (for SimpleRAG integration).
     */
    @Override
    public List<CFTextSegment> splitDocumentsInternal(List<CFDocument> cfDocuments, Struct config) {
        long startTime = System.currentTimeMillis();
        String operation = "SPLIT_DOCUMENTS_INTERNAL";
        extractUserId(config);
        RAGLogger.logOperationStart(SIMPLE_NAME, operation, "DPS_SPLIT_START");

        try {
            // This is thrown inside the try, so the catch below wraps it in a second
            // DocumentSplittingException with the SPLIT_FAILED message.
            if (cfDocuments == null || cfDocuments.isEmpty()) {
                throw new DocumentSplittingException(RAGException.getMessage("SPLIT_NULL_DOCUMENTS"));
            }

            // Create factory
            RAGComponentFactory factory = RAGComponentFactory.getInstance();

            // The config goes to the factory unvalidated and unfiltered, unlike split(), which
            // rebuilds a flat config from validated options.
            InternalDocumentSplitter splitter = factory.createInternalDocumentSplitter(config);

            // Split documents
            List<CFTextSegment> segments = splitter.splitInternal(cfDocuments);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logOperationComplete(SIMPLE_NAME, operation, "DPS_SPLIT_COMPLETE",
                    segments.size(), duration);

            return segments;

        } catch (Exception e) {
            logOperationError(operation, startTime, e);
            throw new DocumentSplittingException(RAGException.getMessage("SPLIT_FAILED", e.getMessage()), e);
        }
    }

    /**
     * Ingest segments with internal object types (for SimpleRAG integration).
     * Delegates to appropriate ingestor implementation based on configuration.
     * Returns results as a Struct for accurate statistics tracking.
     *
     * Config can include:
     * - vectorStore: VectorStoreClient instance (for CFVectorStoreIngestor)
     * - batchSize: Integer (default: 100)
     * - continueOnError: Boolean (true/false) - default true
     * OR legacy embedding store ingestor config
     */
    @Override
    public Struct ingestSegmentsInternal(List<CFTextSegment> cfSegments, Struct config) {
        long startTime = System.currentTimeMillis();
        String operation = "INGEST_SEGMENTS_INTERNAL";
        String userId = extractUserId(config);
        RAGLogger.logOperationStart(SIMPLE_NAME, operation, "DPS_OPERATION_START");

        try {
            IngestionResult result;

            // Check if using native CF VectorStore path
            if (config.containsKey("vectorStore")) {
                // CF Vector Store path
                RAGLogger.logDebug(SIMPLE_NAME, operation, "DPS_USING_CF_NATIVE_PATH");

                coldfusion.osgi.services.VectorStoreClient vectorStoreClient =
                        (coldfusion.osgi.services.VectorStoreClient) config.get("vectorStore");

                // The value must already be an Integer. Any other type, such as a Double or a
                // String, throws ClassCastException and surfaces as INGEST_FAILED. If the key is
                // absent, the batch size is 100.
                int batchSize = config.containsKey("batchSize") ?
                        (Integer) config.get("batchSize") : 100;

                // Must be a Boolean when present. If absent, ingestion continues past failed
                // segments.
                boolean continueOnError = config.containsKey("continueOnError") ?
                        (Boolean) config.get("continueOnError") : true;

                CFVectorStoreIngestor ingestor = new CFVectorStoreIngestor(
                        vectorStoreClient,
                        batchSize,
                        continueOnError);

                result = ingestor.ingest(cfSegments);

            } else {
                // Legacy path - use ingestor config consumer for type level config
                RAGLogger.logDebug(SIMPLE_NAME, operation, "DPS_USING_LEGACY_PATH");

                // For legacy path, validate the config using consumer pattern
                IngestorConfig ingestorConfig =
                        IngestorConfigConsumer.INSTANCE.validateAndExtract(config);

                RAGComponentFactory factory = RAGComponentFactory.getInstance();

                InternalEmbeddingStoreIngestor ingestor =
                        factory.createInternalEmbeddingStoreIngestor(ingestorConfig);

                result = ingestor.ingest(cfSegments);
            }

            long duration = System.currentTimeMillis() - startTime;
            // The two trailing zeros stand for load and conversion durations, which this path does
            // not measure.
            RAGLogger.logOperationComplete(SIMPLE_NAME, operation, "DPS_OPERATION_COMPLETE",
                    result.getSuccessfulSegments(), duration, 0, 0);

            // The audit records the requested segment count next to the successful and failed
            // counts. With continueOnError, these may differ without any exception being thrown.
            CFRAGAuditTrail.auditSegmentIngestion(userId, cfSegments.size(),
                    result.getSuccessfulSegments(), result.getFailedSegments(), duration);

            // Return IngestionResult as Struct for accurate statistics
            return result.toStruct();

        } catch (Exception e) {
            logOperationError(operation, startTime, e);
            // The caller sees only the generic INGEST_FAILED message. Details stay in the cause
            // and in the log written above.
            throw new SegmentIngestionException(RAGException.getMessage("INGEST_FAILED"), e);
        }
    }

    @Override
    public void close() {
        // The singleton holds no resources of its own, so closing only logs. The instance stays
        // usable afterwards.
        RAGLogger.logDebug(SIMPLE_NAME, "CLOSE", "DPS_CLOSE_CALLED");
    }

    // =============================================================================
    // UTILITY METHODS
    // =============================================================================

    /**
     * Configuration levels for the new architecture: Type vs Operation level configs
     */
    private enum ConfigLevel {
        // Document Loader Configuration
        LOADER_TYPE(
                "sourceType",             // Type-level: Which loader to use
                "parserType",             // Type-level: What parser to use
                "parserConfigs",          // Type-level: Parser configurations
                "requestOptions"          // Type-level: HTTP request options
        ),

        /**
         * Only keys listed for a level are copied by extractConfigKeys. A new loader option has to
         * be added here or the loader will never receive it, and any key not listed is dropped
         * without a message.
         */
        LOADER_OPERATION(
                "path",                   // Operation-level: Source path to load from
                "recursive", "pattern", "metadata",  // Operation-level: Loading behavior
                "patternType", "includePatterns", "excludePatterns",  // Operation-level: Pattern filtering
                "maxFileSize", "charset",   // Operation-level: Constraints and preferences
                "parallel", "maxThreads"  // Operation-level: Loading features
        ),

        // Document Splitter Configuration
        SPLITTER_TYPE(
                "splitterType",           // Type-level: Which splitter to use
                "chunkSize", "chunkOverlap",  // Type-level: Splitting parameters
                "separators"              // Type-level: Split separators
        ),

        SPLITTER_OPERATION(
                "documents"               // Operation-level: Documents to split
        ),

        // Document Transformer Configuration
        DOCUMENT_TRANSFORMER_TYPE(
                "transformerUDF",         // Type-level: CF function to transform documents
                "timeout"                 // Type-level: Optional timeout
        ),

        DOCUMENT_TRANSFORMER_OPERATION(
                "documents"               // Operation-level: CFDocument structs to transform
        ),

        // Text Segment Transformer Configuration
        SEGMENT_TRANSFORMER_TYPE(
                "transformerUDF",         // Type-level: CF function to transform segments
                "timeout"                 // Type-level: Optional timeout
        ),

        SEGMENT_TRANSFORMER_OPERATION(
                "segments"                // Operation-level: CFTextSegment structs to transform
        ),

        // Embedder Configuration
        EMBEDDER_TYPE(
                "modelName", "apiKey", "dimensions"  // Type-level: Model configuration
        ),

        EMBEDDER_OPERATION(
                "texts", "batchSize"      // Operation-level: What to embed, how many at once
        ),

        // VectorStore Configuration
        VECTORSTORE_TYPE(
                "storeType", "connectionString", "collectionName"  // Type-level: Store configuration
        ),

        VECTORSTORE_OPERATION(
                "embeddings", "metadata"  // Operation-level: What to store, additional metadata
        ),

        // Retriever Configuration
        RETRIEVER_TYPE(
                "retrieverType", "maxResults", "minScore"  // Type-level: Search configuration
        ),

        RETRIEVER_OPERATION(
                "query", "filters"        // Operation-level: What to search, additional filters
        );

        private final String[] keys;

        ConfigLevel(String... keys) {
            this.keys = keys;
        }

        public String[] getKeys() {
            return keys;
        }
    }

    /**
     * Extract type-level configuration from full config Struct for loader initialization.
     * Contains only loader-specific settings needed to create the document loader.
     *
     * @param fullConfig Complete configuration Struct
     * @return Type-level configuration Struct for loader initialization
     */
    private static Struct extractTypeLevelConfig(Struct fullConfig) {
        Struct typeLevelConfig = extractConfigByLevel(fullConfig, ConfigLevel.LOADER_TYPE);

        // Default to "filesystem" if sourceType is not specified
        if (!typeLevelConfig.containsKey("sourceType")) {
            typeLevelConfig.put("sourceType", "filesystem");
        }

        return typeLevelConfig;
    }

    /**
     * Extract operation-level configuration from full config Struct for loading operation.
     * Contains only operation-specific settings like path and pattern.
     *
     * @param fullConfig Complete configuration Struct
     * @return Operation-level configuration Struct for loading operation
     */
    private static Struct extractOperationLevelConfig(Struct fullConfig) {
        return extractConfigByLevel(fullConfig, ConfigLevel.LOADER_OPERATION);
    }

    /**
     * Extract configuration by level using ConfigLevel enum.
     *
     * @param source Source configuration
     * @param level  Configuration level to extract
     * @return Extracted configuration for the specified level
     */
    private static Struct extractConfigByLevel(Struct source, ConfigLevel level) {
        return extractConfigKeys(source, level.getKeys());
    }

    /**
     * Extract configuration keys from source configuration.
     *
     * @param source Source configuration
     * @param keys   Keys to extract
     * @return Extracted configuration
     */
    private static Struct extractConfigKeys(Struct source, String[] keys) {
        // Values are copied by reference, and keys absent from the source are left out rather than
        // set to null.
        Struct extracted = new Struct();
        for (String key : keys) {
            if (source.containsKey(key)) {
                extracted.put(key, source.get(key));
            }
        }
        return extracted;
    }

    /**
     * Create document loader from type-level configuration.
     * Loader configs should only contain type-level settings (sourceType, parserType, etc.).
     * Operation-level settings (path, pattern) are passed when loading.
     *
     * @param typeLevelConfig Type-level configuration for loader initialization
     * @return Configured document loader
     */
    static InternalDocumentLoader createDocumentLoader(Struct typeLevelConfig) {
        RAGComponentFactory factory = RAGComponentFactory.getInstance();
        return factory.createInternalDocumentLoader(typeLevelConfig);
    }

    /**
     * Extract userId from config struct
     *
     * @param config The config struct (may contain userId field)
     * @return userId, a session-derived id, or "anonymous" if neither is available
     */
    static String extractUserId(Struct config) {
        // Precedence: an explicit userId in config, then a hash of the current session id, then
        // "anonymous". The catch wraps the whole block, so a failure while reading userId skips
        // the session lookup and goes straight to "anonymous".
        try {
            // Try to extract userId from config struct first
            if (config != null && config.containsKey("userId")) {
                return config.get("userId").toString();
            }

            // Fall back to the session of the current ColdFusion request
            FusionContext fusionContext = FusionContext.getCurrent();

            if (fusionContext != null && fusionContext.pageContext != null) {
                Object sessionScope = fusionContext.pageContext.getSession();

                if (sessionScope != null) {
                    // A session object that is not an HttpSession throws ClassCastException here,
                    // which lands in the catch and yields "anonymous".
                    HttpSession session = (HttpSession) sessionScope;
                    String sessionId = session.getId();

                    if (sessionId != null && !sessionId.isEmpty()) {
                        // Hash the session id so the raw token never reaches audit logs
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        byte[] hash = digest.digest(sessionId.getBytes(StandardCharsets.UTF_8));
                        // Only the first 8 bytes of the SHA-256 digest are kept, giving 16 hex
                        // digits. A result looks like "session_" followed by 16 hex characters, 24
                        // characters in all. The same session always maps to the same id.
                        return "session_" + HexFormat.of().formatHex(hash, 0, 8);
                    }
                }
            }
        } catch (Exception e) {
            // Fall through to anonymous
        }

        // Fallback to "anonymous" if no userId or sessionId available
        return "anonymous";
    }

    /**
     * Execute document loading and convert to CF Array.
     * Handles the internal loading logic, type conversion, and audit logging.
     */
    Array executeDocumentLoading(InternalDocumentLoader loader, Struct operationConfig,
            long startTime, String operation, String userId) throws Exception {
        // Load documents internally
        long loadStart = System.currentTimeMillis();
        // The load time is measured separately from conversion so the completion log can show
        // both. For example, 800 ms loading and 200 ms converting give 1000 ms of the total, and
        // the remainder is setup time measured from startTime.
        List<CFDocument> cfDocuments = loader.loadDocumentsInternal(operationConfig);
        long loadDuration = System.currentTimeMillis() - loadStart;

        // Single type conversion at the end
        long conversionStart = System.currentTimeMillis();
        Array result = CFTypeConverter.cfDocumentsToArray(cfDocuments);
        long conversionDuration = System.currentTimeMillis() - conversionStart;

        long totalDuration = System.currentTimeMillis() - startTime;

        // Log the complete operation performance (conversion + loading)
        RAGLogger.logOperationComplete(SIMPLE_NAME, operation, "DPS_OPERATION_COMPLETE",
                cfDocuments.size(), totalDuration, loadDuration, conversionDuration);

        // Log conversion performance separately
        RAGLogger.logPerformanceWarning(SIMPLE_NAME, "TYPE_CONVERSION", conversionDuration, 1000L, "DPS_PERFORMANCE_WARNING",
                conversionDuration, cfDocuments.size());

        // Audit successful document loading
        long totalBytes = loader.getStats().get("totalBytesProcessed") != null ?
                Long.parseLong(loader.getStats().get("totalBytesProcessed").toString()) : 0L;
        CFRAGAuditTrail.auditDocumentIngestion(userId, "DOCUMENT_LOADER",
                operation, cfDocuments.size(), totalBytes, totalDuration);

        return result;
    }

    /**
     * Helper method to log operation errors
     */
    private void logOperationError(String operation, long startTime, Exception e) {
        long totalDuration = System.currentTimeMillis() - startTime;
        RAGLogger.logError(SIMPLE_NAME, operation, "DPS_OPERATION_FAILED", e,
                new Object[]{totalDuration, e.getMessage()});
    }

    /**
     * Ingests segments into vector store using CF-native types.
     *
     * @param segments          CF Array of CFTextSegment structs to ingest
     * @param vectorStoreClient VectorStoreClient instance, Struct holding one, or alias string
     * @param options           Ingestion options struct (batchSize, continueOnError)
     * @return Struct containing ingestion statistics
     */
    @Override
    public Struct ingest(Array segments, Object vectorStoreClient, Struct options) {
        long startTime = System.currentTimeMillis();
        String operation = "INGEST";

        // 1. Fail Fast on Framework required inputs
        if (segments == null || segments.size() == 0) {
            String errorMsg = RAGException.getMessage("DPS_INGEST_SEGMENTS_REQUIRED");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_INGEST_SEGMENTS_REQUIRED");
            throw new IllegalArgumentException(errorMsg);
        }

        if (vectorStoreClient == null) {
            String errorMsg = RAGException.getMessage("DPS_INGEST_VECTOR_CLIENT_NULL");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_INGEST_VECTOR_CLIENT_NULL");
            throw new IllegalArgumentException(errorMsg);
        }

        // 2. Resolve and Validate
        VectorStoreClient resolvedClient = resolveVectorStoreClient(vectorStoreClient, operation);
        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_INGEST_START", segments.size());

        String userId = extractUserId(options);
        CFRAGAuditTrail.auditCFPageMethodCall(userId, "ingest",
                StructBuilder.of("segmentCount", segments.size()));

        try {
            // 3. Validate Options
            IngestSegmentsOptions validatedOptions = new IngestSegmentsOptions();
            // Null or empty options keep the defaults of IngestSegmentsOptions for batchSize and
            // continueOnError.
            if (options != null && !options.isEmpty()) {
                ValidatorFiller.INSTANCE.fillObject(validatedOptions, options,
                        IngestSegmentsOptionsConsumer.INSTANCE.getConsumerMap());
            }

            // 4. Create Ingestor
            CFVectorStoreIngestor ingestor =
                    new CFVectorStoreIngestor(resolvedClient,
                            validatedOptions.getBatchSize(),
                            validatedOptions.isContinueOnError()
                    );

            // 5. Convert & Execute
            List<CFTextSegment> segmentList = CFTypeConverter.arrayToSegmentList(segments);
            IngestionResult result = ingestor.ingest(segmentList);

            // 6. Return Renderable Struct
            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_INGEST_COMPLETE",
                    segmentList.size(), result.getSuccessfulSegments(), duration);

            CFRAGAuditTrail.auditSegmentIngestion(userId, segmentList.size(),
                    result.getSuccessfulSegments(), result.getFailedSegments(), duration);

            return result.toStruct();

        } catch (Exception e) {
            long failTime = System.currentTimeMillis() - startTime;
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_INGEST_FAILED", e,
                    new Object[]{failTime, segments.size(), e.getMessage()});

            throw new SegmentIngestionException(
                    RAGException.getMessage("DPS_INGEST_FAILED", segments.size(), RAGException.resolveUserSafeMessage(e)), e);
        }
    }

    /**
     * 2-param overload without options
     */
    public Struct ingest(Array segments, Object vectorStoreClient) {
        return ingest(segments, vectorStoreClient, null);
    }

    @Override
    public Future ingestAsync(Array segments, Object vectorStoreClient, Struct options) {
        long startTime = System.currentTimeMillis();
        String operation = "INGEST_ASYNC";

        // 1. Fail Fast
        if (segments == null || segments.size() == 0) {
            String errorMsg = RAGException.getMessage("DPS_INGEST_SEGMENTS_REQUIRED");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_INGEST_SEGMENTS_REQUIRED");
            throw new IllegalArgumentException(errorMsg);
        }

        if (vectorStoreClient == null) {
            String errorMsg = RAGException.getMessage("DPS_INGEST_VECTOR_CLIENT_NULL");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_INGEST_VECTOR_CLIENT_NULL");
            throw new IllegalArgumentException(errorMsg);
        }

        VectorStoreClient resolvedClient = resolveVectorStoreClient(vectorStoreClient, operation);
        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_INGEST_ASYNC_START", segments.size());

        String userId = extractUserId(options);
        CFRAGAuditTrail.auditCFPageMethodCall(userId, "ingestSegmentsAsync",
                StructBuilder.of("segmentCount", segments.size(), "async", true));

        try {
            // 2. Prepare Config for Callable (Strict Consumer Validation)
            IngestSegmentsOptions validatedOptions = new IngestSegmentsOptions();
            if (options != null && !options.isEmpty()) {
                ValidatorFiller.INSTANCE.fillObject(validatedOptions, options,
                        IngestSegmentsOptionsConsumer.INSTANCE.getConsumerMap());
            }

            // Reconstruct flat config for internal path using ONLY validated values,
            // so unvalidated options never reach the callable
            Struct flatConfig = StructBuilder.of(
                    "vectorStore", resolvedClient,
                    "batchSize", validatedOptions.getBatchSize(),
                    "continueOnError", validatedOptions.isContinueOnError()
            );

            // 3. Context Binding
            FusionContext fusionContext = FusionContext.getCurrent();

            SegmentIngestionCallable callable =
                    new SegmentIngestionCallable(segments, flatConfig, userId, startTime, fusionContext, fusionContext.pageContext);

            // 4. Submit
            java.util.concurrent.Future<Struct> javaFuture =
                    Executor.getInstance().submit(callable);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_INGEST_ASYNC_SUBMITTED",
                    segments.size(), duration);

            return new Future(javaFuture);

        } catch (Exception e) {
            long failTime = System.currentTimeMillis() - startTime;
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_INGEST_ASYNC_FAILED", e,
                    new Object[]{failTime, segments.size(), e.getMessage()});

            throw new SegmentIngestionException(
                    RAGException.getMessage("DPS_INGEST_ASYNC_FAILED", segments.size(), RAGException.resolveUserSafeMessage(e)), e);
        }
    }

    public Future ingestAsync(Array segments, Object vectorStoreClient) {
        return ingestAsync(segments, vectorStoreClient, null);
    }

    /**
     * Resolves vector store client from Object parameter (supports Struct, String alias, or VectorStoreClient).
     *
     * @param vectorStoreClient Object parameter containing vector store client
     * @param operation         Operation name for logging
     * @return VectorStoreClient instance
     * @throws IllegalArgumentException if resolution fails
     */
    private VectorStoreClient resolveVectorStoreClient(Object vectorStoreClient, String operation) {
        // Checked in order String, Struct, then a direct client instance. Anything else, such as a
        // number, is rejected with DPS_INGEST_VECTOR_CLIENT_INVALID.
        if (vectorStoreClient instanceof String) {
            // Resolve via alias
            String alias = (String) vectorStoreClient;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_RESOLVING_VECTOR_ALIAS", alias);

            try {
                VectorStoreConfiguration config =
                        VectorStoreConfigurationFactory.INSTANCE.createConfig(alias);

                // If the service returned by the factory is not a VectorStoreClient, the cast
                // fails here and is reported as an alias resolution failure.
                VectorStoreClient client = (VectorStoreClient)
                        VectorStoreServiceFactory.getInstance().get(config);

                RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_VECTOR_CLIENT_FROM_ALIAS", alias);
                return client;

            } catch (Exception e) {
                String errorMsg = RAGException.getMessage("DPS_VECTOR_ALIAS_RESOLUTION_FAILED", alias, e.getMessage());
                RAGLogger.logError(SIMPLE_NAME, operation, "DPS_VECTOR_ALIAS_RESOLUTION_FAILED", e,
                        new Object[]{alias, e.getMessage()});
                throw new IllegalArgumentException(errorMsg, e);
            }
        } else if (vectorStoreClient instanceof Struct) {
            // Extract from Struct
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_RESOLVING_VECTOR_STRUCT");

            try {
                Struct vectorStoreStruct = (Struct) vectorStoreClient;
                VectorStoreClient client = VectorStoreExtractor.extractRequired(vectorStoreStruct);

                RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_VECTOR_CLIENT_FROM_STRUCT");
                return client;

            } catch (Exception e) {
                String errorMsg = RAGException.getMessage("DPS_VECTOR_STRUCT_RESOLUTION_FAILED", e.getMessage());
                RAGLogger.logError(SIMPLE_NAME, operation, "DPS_VECTOR_STRUCT_RESOLUTION_FAILED", e,
                        new Object[]{e.getMessage()});
                throw new IllegalArgumentException(errorMsg, e);
            }
        } else if (vectorStoreClient instanceof VectorStoreClient) {
            // Direct VectorStoreClient instance
            RAGLogger.logDebug(SIMPLE_NAME, operation, "DPS_VECTOR_CLIENT_OBJECT");
            return (VectorStoreClient) vectorStoreClient;
        } else {
            // Invalid type
            String errorMsg = RAGException.getMessage("DPS_INGEST_VECTOR_CLIENT_INVALID");
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_INGEST_VECTOR_CLIENT_INVALID");
            throw new IllegalArgumentException(errorMsg);
        }
    }

    /**
     * Unified document processing pipeline (load → split → ingest).
     * Orchestrates the complete document processing workflow in a single method call.
     * Delegates pipeline orchestration to DocumentPipelineProcessor.
     *
     * @param source Source type string or source config struct
     * @param config Pipeline configuration Struct containing:
     *               Loader config:
     *                 - sourceType, path, recursive, pattern, etc. (loader configuration)
     *               Splitter config (optional):
     *                 - splitterType, chunkSize, chunkOverlap, splitterParams
     *               Ingestor config (optional):
     *                 - ingestorType, vectorStore/tableName/etc., batchSize, continueOnError
     *               Pipeline-specific config (optional):
     *                 - batchSize - number of documents to process per batch iteration
     *                 - continueOnError - continue processing on errors
     * @return Struct containing processing results (statistics)
     */
    @Override
    public Struct processDocumentPipeline(Object source, Struct config) {
        long startTime = System.currentTimeMillis();
        String operation = "PROCESS_DOCUMENT_PIPELINE";
        String userId = extractUserId(config);

        RagPipelineSummary localSummary = null;
        PhaseTracker outerTracker = RAGMonitoringContext.getPhaseTracker();
        PhaseTracker batchTracker = outerTracker;
        DocumentJourneyTracker journeyTracker = RAGMonitoringContext.getJourneyTracker();
        DocumentJourneyTracker localJourneyTracker = null;

        RequestMonitorData requestMonitorData = RequestMonitorData.getCurrent();
        AIServiceStat previousActiveAIStat = requestMonitorData != null ? requestMonitorData.getActiveAIServiceStat() : null;
        AIServiceStat localBatchAIStat = null;
        boolean localBatchAIStatActivated = false;

        // Config validation — pipeline-specific (not in other flows)
        if (config == null || config.isEmpty()) {
            throw new IllegalArgumentException(RAGException.getMessage("SOURCE_CONFIG_NULL"));
        }

        // Build loaderConfig using shared builder
        Struct loaderConfig = RAGPipelineBuilder.buildLoaderConfig(source, config);

        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_PIPELINE_START");
        CFRAGAuditTrail.auditCFPageMethodCall(userId, "processDocumentPipeline",
                StructBuilder.of("pipelineMode", "batch"));

        // Tracker selection. With no outer tracker, tracking starts only when RAG monitoring is
        // on. If the outer tracker is disabled, a new tracker is built over the outer summary when
        // there is one, otherwise over a local summary. An enabled outer tracker is used as it
        // stands.
        if (outerTracker == null) {
            if (RAGMonitoringHelper.isRagMonitoringEnabled()) {
                localSummary = RAGMonitoringHelper.createPipelineSummary("ingest");
                batchTracker = new PhaseTracker(localSummary, true);
            }
        } else if (!outerTracker.isEnabled()) {
            RagPipelineSummary outerSummary = outerTracker.getPipelineSummary();
            if (outerSummary != null) {
                batchTracker = new PhaseTracker(outerSummary, true);
            } else if (RAGMonitoringHelper.isRagMonitoringEnabled()) {
                localSummary = RAGMonitoringHelper.createPipelineSummary("ingest");
                batchTracker = new PhaseTracker(localSummary, true);
            }
        }
        // A local journey tracker is created only when the context has none and some phase tracker
        // exists. Only this local one is flushed later, so an outer journey tracker is left for
        // its owner to flush.
        if (journeyTracker == null && batchTracker != null) {
            // Fresh journey tracker per call
            localJourneyTracker = new DocumentJourneyTracker();
            journeyTracker = localJourneyTracker;
        }

        RagPipelineSummary batchSummary = batchTracker != null ? batchTracker.getPipelineSummary() : localSummary;
        // A local AI service stat is created and made active only when no stat is already active
        // on the request. This keeps nested or outer AI calls from having their stat replaced.
        if (batchSummary != null && previousActiveAIStat == null) {
            localBatchAIStat = createLocalBatchAIServiceStat(requestMonitorData, batchSummary);
            if (localBatchAIStat != null && requestMonitorData != null) {
                requestMonitorData.setActiveAIServiceStat(localBatchAIStat);
                localBatchAIStatActivated = true;
            }
        }

        try {
            // Unified type/operation validation of the loader config
            ValidatedSourceConfig validated = validateAndParseSourceConfig(loaderConfig, operation);

            InternalDocumentLoader loader = RAGComponentFactory.getInstance()
                    .createInternalDocumentLoader(validated.typeLevelConfig);
            DocumentPipelineProcessor processor = new DocumentPipelineProcessor();
            // The processor receives the validated operation config for loading and the full
            // caller config for the splitter, ingestor and batch settings.
            Struct result = processor.processPipeline(loader, validated.operationConfig, config, batchTracker, journeyTracker);

            long totalDuration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_PIPELINE_COMPLETE",
                    result.get("documentsLoaded"), totalDuration);

            // A missing documentsLoaded entry is audited as 0 documents, and the count is narrowed
            // to int for the audit call.
            long totalDocs = result.containsKey("documentsLoaded") ?
                    ((Number) result.get("documentsLoaded")).longValue() : 0L;

            CFRAGAuditTrail.auditDocumentIngestion(userId, "DocumentProcessingService",
                    operation, (int) totalDocs, 0L, totalDuration);

            // Flush journey descriptors into the pipeline summary
            flushJourneyTracker(localJourneyTracker, batchTracker);

            // Propagate segment-level failures to the summary
            if (localSummary != null) {
                RAGMonitoringHelper.propagateSegmentFailureToSummary(localSummary, result,
                        "MONITOR_BATCH_INGEST_ALL_FAILED", "MONITOR_BATCH_INGEST_PARTIAL_FAILED");
                // Surface phase errors into the summary's error fields
                RAGMonitoringHelper.propagatePhaseErrorToSummary(localSummary);
                // Finalize summary lifecycle
                RAGMonitoringHelper.finalizePipelineSummary(localSummary);

                syncLocalBatchAIServiceStat(localBatchAIStat, localSummary);
            }

            return result;

        } catch (Exception e) {
            // Flush before rethrowing so the journey recorded up to the failure still reaches the
            // summary.
            flushJourneyTracker(localJourneyTracker, batchTracker);
            if (localSummary != null) {
                // The summary stores the user-safe message rather than the raw exception text, and
                // the simple class name as the error type.
                localSummary.setError(RAGException.resolveUserSafeMessage(e));
                localSummary.setErrorType(e.getClass().getSimpleName());
                RAGMonitoringHelper.finalizePipelineSummary(localSummary);
                syncLocalBatchAIServiceStat(localBatchAIStat, localSummary);
            }
            // The catch covers the splitting and ingest stages too, so every pipeline failure
            // reaches the caller as a DocumentLoadingException. That includes a splitter or
            // ingestor error, which falls to the path-based DPS_LOAD_FAILED message. config is
            // non-null here, so the path lookup in the fallback branch is safe.
            throw handleLoadingException(e, operation, config, startTime);
        } finally {
            // Restore the previous active stat only if this call replaced it. When an outer stat
            // was already active, this call never touched it and must leave it in place.
            if (localBatchAIStatActivated && requestMonitorData != null) {
                requestMonitorData.setActiveAIServiceStat(previousActiveAIStat);
            }
        }
    }

    /**
     * Flushes journey descriptors into the pipeline summary.
     * No-op unless the journey tracker, the phase tracker and its summary are all present.
     */
    private static void flushJourneyTracker(DocumentJourneyTracker localJourneyTracker,
                                            PhaseTracker tracker) {
        // Every link must be present. A missing summary means there is nowhere to flush, so the
        // descriptors are left in the tracker.
        if (localJourneyTracker == null || tracker == null || tracker.getPipelineSummary() == null) {
            return;
        }
        localJourneyTracker.flushTo(tracker.getPipelineSummary());
    }

    private static AIServiceStat createLocalBatchAIServiceStat(RequestMonitorData requestMonitorData,
                                                               RagPipelineSummary summary) {
        if (requestMonitorData == null || summary == null) {
            return null;
        }

        FusionContext fusionContext = FusionContext.getCurrent();
        String templatePath = fusionContext != null ? fusionContext.getPagePath() : null;
        // Without a current page context the line number is recorded as 0 and the template path as
        // null.
        int lineNo = fusionContext != null && fusionContext.pageContext != null
                ? fusionContext.pageContext.getCurrentLineNo()
                : 0;

        // The stat is registered on the request in an in-progress state, with start equal to end
        // and zero duration. syncLocalBatchAIServiceStat later overwrites these from the finished
        // summary.
        AIServiceStat stat = new AIServiceStat("ingest", templatePath, lineNo);
        stat.setAiserviceRequestId(AiUtils.generateAIServiceId());
        stat.setRetrieverConfigured(true);
        stat.setStartTime(summary.getStartTime());
        stat.setEndTime(summary.getStartTime());
        stat.setDurationMs(0L);
        stat.setStatus("inprogress");

        // The summary is marked as a synchronous run unless an async context was already attached.
        // The request id is copied only when the request has one.
        if (summary.getAsyncContext() == null) {
            RagPipelineSummary.AsyncContext asyncContext = new RagPipelineSummary.AsyncContext();
            asyncContext.setAsync(false);
            summary.setAsyncContext(asyncContext);
        }
        if (requestMonitorData.getRequestId() != null) {
            summary.getAsyncContext().setRequestId(requestMonitorData.getRequestId());
        }

        // Once the stat is added to the request's list it stays there even if the pipeline later
        // fails. The sync step then records the failure on it.
        stat.addRagPipelineSummary(summary);
        requestMonitorData.setHasAIServices(true);
        requestMonitorData.getAIServiceStatList().add(stat);
        return stat;
    }

    private static void syncLocalBatchAIServiceStat(AIServiceStat stat, RagPipelineSummary summary) {
        if (stat == null || summary == null) {
            return;
        }

        stat.setRetrieverConfigured(true);
        stat.setStartTime(summary.getStartTime());
        stat.setEndTime(summary.getEndTime());
        stat.setDurationMs(summary.getDurationMs());
        // Status is derived from the summary alone: any non-null error means "error", otherwise
        // "success".
        stat.setStatus(summary.getError() != null ? "error" : "success");
        stat.setError(summary.getError());
        stat.setErrorType(summary.getErrorType());
    }

    /**
     * Internal holder for validated source configuration.
     */
    static class ValidatedSourceConfig {
        final coldfusion.ai.rag.model.SourceType sourceType;
        final Struct typeLevelConfig;
        final Struct operationConfig;
        final DocumentLoaderConfig loaderConfig;
        final DocumentLoadOperationConfig operationConfigObj;

        ValidatedSourceConfig(coldfusion.ai.rag.model.SourceType sourceType,
                              Struct typeLevelConfig,
                              Struct operationConfig,
                              DocumentLoaderConfig loaderConfig,
                              DocumentLoadOperationConfig operationConfigObj) {
            this.sourceType = sourceType;
            this.typeLevelConfig = typeLevelConfig;
            this.operationConfig = operationConfig;
            this.loaderConfig = loaderConfig;
            this.operationConfigObj = operationConfigObj;
        }
    }

    /**
     * Internal holder for validated splitter configuration.
     */
    static class ValidatedSplitterConfig {
        final Struct typeLevelConfig;
        final Struct operationConfig;
        final DocumentSplitterConfig splitterConfig;

        ValidatedSplitterConfig(Struct typeLevelConfig,
                                Struct operationConfig,
                                DocumentSplitterConfig splitterConfig) {
            this.typeLevelConfig = typeLevelConfig;
            this.operationConfig = operationConfig;
            this.splitterConfig = splitterConfig;
        }
    }

    /**
     * Internal holder for validated ingestor configuration.
     */
    static class ValidatedIngestorConfig {
        final Struct typeLevelConfig;
        final Struct operationConfig;
        final IngestorConfig ingestorConfig;

        ValidatedIngestorConfig(Struct typeLevelConfig,
                                Struct operationConfig,
                                IngestorConfig ingestorConfig) {
            this.typeLevelConfig = typeLevelConfig;
            this.operationConfig = operationConfig;
            this.ingestorConfig = ingestorConfig;
        }
    }

    /**
     * Internal holder for validated pipeline configuration.
     * Aggregates all component configurations.
     */
    static class ValidatedPipelineConfig {
        final ValidatedSourceConfig sourceConfig;
        final ValidatedSplitterConfig splitterConfig;
        final ValidatedIngestorConfig ingestorConfig;
        /**
         * Boxed types, so null can mean "not given" for batchSize, continueOnError and maxThreads.
         */
        final Integer batchSize;
        final Boolean continueOnError;
        final Integer maxThreads;

        ValidatedPipelineConfig(ValidatedSourceConfig sourceConfig,
                                ValidatedSplitterConfig splitterConfig,
                                ValidatedIngestorConfig ingestorConfig,
                                Integer batchSize,
                                Boolean continueOnError,
                                Integer maxThreads) {
            this.sourceConfig = sourceConfig;
            this.splitterConfig = splitterConfig;
            this.ingestorConfig = ingestorConfig;
            this.batchSize = batchSize;
            this.continueOnError = continueOnError;
            this.maxThreads = maxThreads;
        }

        /**
         * Get pipeline batch size (from pipeline config, not ingestor config).
         */
        public Integer getBatchSize() {
            return batchSize;
        }

        /**
         * Get ingestor batch size (from ingestor config).
         */
        public int getIngestorBatchSize() {
            // Requires a non-null ingestor config. This is the ingestor's per-write batch size,
            // separate from the pipeline's per-iteration batchSize above.
            return ingestorConfig.ingestorConfig.getBatchSize();
        }

        public Boolean shouldContinueOnError() {
            return continueOnError;
        }

        public Integer getMaxThreads() {
            return maxThreads;
        }

        public ValidatedSourceConfig getSourceConfig() {
            return sourceConfig;
        }

        public ValidatedSplitterConfig getSplitterConfig() {
            return splitterConfig;
        }

        public ValidatedIngestorConfig getIngestorConfig() {
            return ingestorConfig;
        }
    }

    /**
     * Validates and parses source configuration.
     * Extracts source path, recursive flag, patterns, etc.
     *
     * @param pipelineConfig Pipeline configuration
     * @param operation      Operation name for logging
     * @return Validated source configuration
     */
    static ValidatedSourceConfig validateAndParseSourceConfig(Struct pipelineConfig, String operation) {
        // Same validation as loadAsync() - sourceConfig should be a Struct matching DocumentLoaderConfig schema
        if (pipelineConfig == null || pipelineConfig.isEmpty()) {
            String errorMsg = RAGException.getMessage("SOURCE_CONFIG_NULL");
            RAGLogger.logError(SIMPLE_NAME, operation, "SOURCE_CONFIG_NULL");
            throw new IllegalArgumentException(errorMsg);
        }

        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_CONFIG_RECEIVED", pipelineConfig.size());

        // Detect Source Type
        coldfusion.ai.rag.model.SourceType sourceType = coldfusion.ai.rag.model.SourceType.detectFromConfig(pipelineConfig);
        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_SOURCE_DETECTED", sourceType.getValue());

        // Extract Type-Level and Operation-Level Configs
        Struct typeLevelConfig = extractTypeLevelConfig(pipelineConfig);
        Struct operationConfig = extractOperationLevelConfig(pipelineConfig);

        // Validate Type Level (DocumentLoaderConfig)
        DocumentLoaderConfig loaderConfig = new DocumentLoaderConfig();
        ValidatorFiller.INSTANCE.fillObject(loaderConfig, typeLevelConfig,
                coldfusion.ai.rag.consumer.DocumentLoaderConfigConsumer.INSTANCE.getConsumerMap());

        RAGLogger.logInfo(SIMPLE_NAME, operation, "DPS_LOAD_SOURCE_VALIDATION_SUCCESS", loaderConfig.getSourceType());

        // Validate Operation Level (DocumentLoadOperationConfig)
        DocumentLoadOperationConfig operationConfigObj = new DocumentLoadOperationConfig();
        // Throws FieldValidationFailedException when an operation-level key is invalid. Callers
        // map this to SOURCE_VALIDATION_FAILED.
        ValidatorFiller.INSTANCE.fillObject(operationConfigObj, operationConfig,
                coldfusion.ai.rag.consumer.DocumentLoadOperationConsumer.INSTANCE.getConsumerMap());

        // Return unified holder that includes both validated POJOs and raw configs
        return new ValidatedSourceConfig(sourceType, typeLevelConfig, operationConfig,
                loaderConfig, operationConfigObj);
    }

    /**
     * Maps a loading failure to a DocumentLoadingException and logs it.
     *
     * @param e         The failure
     * @param operation Operation name for logging
     * @param config    The load configuration (may be null)
     * @param startTime Operation start time in milliseconds
     * @return The exception to throw
     */
    static DocumentLoadingException handleLoadingException(Exception e, String operation, Struct config, long startTime) {
        long failTime = System.currentTimeMillis() - startTime;
        DocumentLoadingException dle;

        if (e instanceof FieldValidationFailedException) {
            dle = new DocumentLoadingException(
                    RAGException.getMessage("SOURCE_VALIDATION_FAILED", e.getMessage()), e);
            RAGLogger.logError(SIMPLE_NAME, operation, "SOURCE_VALIDATION_FAILED", dle,
                    new Object[]{dle.getMessage()});
        } else if (e instanceof IllegalArgumentException) {
            // Any IllegalArgumentException is reported as an invalid source type. This includes
            // the empty-config check in validateAndParseSourceConfig and rejections from source
            // type detection.
            dle = new DocumentLoadingException(RAGException.getMessage("SOURCE_TYPE_INVALID", e.getMessage()), e);
            RAGLogger.logError(SIMPLE_NAME, operation, "SOURCE_TYPE_INVALID", dle,
                    new Object[]{dle.getMessage()});
        } else if (e instanceof UnsupportedOperationException) {
            dle = new DocumentLoadingException(RAGException.getMessage("SOURCE_TYPE_UNSUPPORTED", e.getMessage()), e);
            RAGLogger.logError(SIMPLE_NAME, operation, "SOURCE_TYPE_UNSUPPORTED", dle,
                    new Object[]{dle.getMessage()});
        } else {
            // Only this fallback branch reads config, so it needs a non-null config. A null config
            // from lazyLoad arrives as an IllegalArgumentException and never gets here.
            String sourcePath = config.containsKey("path") ? String.valueOf(config.get("path")) : "unknown";
            dle = new DocumentLoadingException(
                    RAGException.getMessage("DPS_LOAD_FAILED", sourcePath, e.getMessage()), e);
            RAGLogger.logError(SIMPLE_NAME, operation, "DPS_LOAD_FAILED", dle,
                    new Object[]{failTime, sourcePath, dle.getMessage()});
        }

        return dle;
    }

    /**
     * Unregisters a previously registered custom parser.
     *
     * @param type The parser type identifier to unregister.
     */
    @Override
    public void unRegisterCustomParser(String type) {
        // The registry is shared through getInstance, so unregistering affects every later load in
        // the process that names this parser type.
        ParserRegistry.getInstance().unregister(type);
    }

    /**
     * Registers a custom parser with the specified type and configuration.
     *
     * @param type   The parser type identifier.
     * @param config Parser configuration struct.
     */
    @Override
    public void registerCustomParser(String type, Struct config) {
        // Registration goes into the same shared registry, so a later load in the process that
        // names this type uses this parser.
        coldfusion.ai.data.parser.ParserRegistry.getInstance().registerCustomParser(type, config);
    }

    /**
     * Builds the full-mode response Struct with mode discriminator.
     */
    Struct buildFullModeResponse(
            Array documents,
            long processed, long skipped, long failed,
            long discovered, long durationMs) {
        Struct response = new Struct();
        response.put("mode", "full");
        response.put("documents", documents);

        Struct statistics = new Struct();
        // totalDocuments counts the documents in the array. The skipped, failed and discovered
        // counts are passed in by the caller.
        statistics.put("totalDocuments", documents.size());
        statistics.put("documentsSkipped", skipped);
        statistics.put("documentsFailed", failed);
        statistics.put("documentsDiscovered", discovered);
        statistics.put("durationMs", durationMs);
        // Documents per second is computed from the returned array, not from the processed count.
        // For example, 50 documents in 2000 ms give 50 × 1000 / 2000 = 25.0. A zero duration
        // yields 0.0 instead of dividing by zero.
        statistics.put("throughputDocsPerSec",
                durationMs > 0 ? (documents.size() * 1000.0 / durationMs) : 0.0);
        response.put("statistics", statistics);

        return response;
    }
}
