/*
 * Loads documents through a configured loader and passes them, one batch at a time, to a
 * user-supplied consumer function, then returns a statistics struct. The batch-mode entry splits
 * the caller's struct into batch settings and loader settings. loadDocumentsInBatches then
 * validates the size and consumer, builds the loader, and chooses one of two paths. The parallel
 * path discovers every source up front and loads slices on a shared thread pool. The sequential
 * path pulls documents from an iterator. Both paths hand each non-empty batch to
 * consumeSingleBatch, which records success or failure in one shared BatchProcessingResult.
 */
package coldfusion.ai.document;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.MultiDocument;
import coldfusion.ai.data.loader.DocumentIterator;
import coldfusion.ai.data.loader.InternalDocumentLoader;
import coldfusion.ai.data.loader.impl.AbstractDocumentLoader;
import coldfusion.ai.rag.audit.CFRAGAuditTrail;
import coldfusion.ai.rag.consumer.BatchProcessingOptionsConsumer;
import coldfusion.ai.rag.consumer.DocumentLoadOperationConsumer;
import coldfusion.ai.rag.consumer.DocumentLoaderBatchConfigConsumer;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.model.BatchInfo;
import coldfusion.ai.rag.model.BatchProcessingOptions;
import coldfusion.ai.rag.model.BatchProcessingResult;
import coldfusion.ai.rag.model.DocumentLoadOperationConfig;
import coldfusion.ai.rag.model.DocumentLoaderBatchConfig;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.ai.util.StructBuilder;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Batch processing logic for document loading.
 * Handles batchSize and batchConsumer configurations.
 */
public class DocumentLoadBatching {
    
    /**
     * Batch configuration keys.
     */
    private static final String KEY_BATCH_SIZE = "batchSize";
    private static final String KEY_BATCH_CONSUMER = "batchConsumer";
    private static final String KEY_CONTINUE_ON_ERROR = "continueOnError";
    private static final String KEY_START_BATCH = "startBatch";
    private static final String KEY_MAX_BATCHES = "maxBatches";
    /**
     * parserConfigs is removed from the loader settings like the other batch keys, while the
     * singular parserConfig key stays in the loader settings.
     */
    private static final String KEY_PARSER_CONFIGS = "parserConfigs";
    
    /**
     * Load and consume documents in batches based on configuration.
     * 
     * @param config the configuration structure
     * @return a Struct of batch metadata from the loaded files
     */
    private Struct loadAndConsumeDocuments(Struct config) {
        
        long startTime = System.currentTimeMillis();
        String operation = "LOAD_DOCUMENTS";
        
        // Check for batch processing mode
        boolean isBatchMode = (config != null) && config.containsKey(KEY_BATCH_SIZE)
                                && config.containsKey(KEY_BATCH_CONSUMER);

        // Both batchSize and batchConsumer must be present. A null config or a missing key takes
        // the else branch and raises IllegalStateException, so this method only returns through
        // batch mode.
        if (isBatchMode) {
            RAGLogger.logInfo("DocumentProcessingServiceImpl",
                    operation,
                    "DPS_BATCH_MODE_DETECTED");
            
            return loadDocumentsInBatchMode(config);
        }
        else {
            throw new IllegalStateException(
                    RAGException.getMessage("BATCH_CONSUMER_AND_SIZE_REQUIRED"));
        }
    }
    
    /**
     * Loads documents in batch mode using unified approach.
     * Converts batch-level config to load-level config and processes batches.
     */
    private static Struct loadDocumentsInBatchMode(Struct config) {
        
        // Parse batch configuration
        Struct batchConfigStruct = new Struct();
        // One list of key names is used both to copy batch settings out and, further down, to
        // strip them from the loader settings. A new batch key therefore has to be added here to
        // be kept out of the loader config.
        String[] batchKeys = {KEY_BATCH_SIZE, KEY_BATCH_CONSUMER, KEY_CONTINUE_ON_ERROR,
            KEY_START_BATCH, KEY_MAX_BATCHES, KEY_PARSER_CONFIGS};

        for (String key : batchKeys) {
            if (config.containsKey(key)) {
                batchConfigStruct.put(key, config.get(key));
            }
        }
        
        // The batch settings are validated here, before any loader work, so a bad value fails
        // early. The returned object supplies the typed values used below.
        DocumentLoaderBatchConfig batchConfig = DocumentLoaderBatchConfigConsumer.INSTANCE.validateAndExtract(batchConfigStruct);
        
        // Extract load configuration (remove batch-specific fields)
        Struct loaderConfig = new Struct();
        // Every key not in batchKeys is copied to the loader config, compared by exact string
        // equality. For example, a config holding batchSize, batchConsumer and path yields a
        // loader config holding only path.
        for (Object key : config.keySet()) {
            String keyStr = key.toString();
            boolean isBatchKey = false;
            for (String batchKey : batchKeys) {
                if (keyStr.equals(batchKey)) {
                    isBatchKey = true;
                    break;
                }
            }
            if (!isBatchKey) {
                loaderConfig.put(keyStr, config.get(key));
            }
        }
        
        // Copy batchSize/batchConsumer to parserConfig if supported
        if (batchConfig.isZipBatchingEnabled()) {
            Struct parserConfig;
            // With zip batching enabled, the size, consumer and continueOnError are also written
            // into parserConfig. An existing parserConfig value must be a Struct, or the cast
            // throws ClassCastException.
            if (loaderConfig.containsKey("parserConfig")) {
                parserConfig = (Struct) loaderConfig.get("parserConfig");
            } else {
                parserConfig = new Struct();
            }
            parserConfig.put(KEY_BATCH_SIZE, batchConfig.getBatchSize());
            parserConfig.put(KEY_BATCH_CONSUMER, batchConfig.getBatchConsumer());
            parserConfig.put(KEY_CONTINUE_ON_ERROR, batchConfig.isContinueOnError());
            loaderConfig.put("parserConfig", parserConfig);
        }
        
        // Build batch processing options
        Struct batchOptions = StructBuilder.builder()
                                    .put(KEY_CONTINUE_ON_ERROR, batchConfig.isContinueOnError())
                                    .put(KEY_START_BATCH, batchConfig.getStartBatch())
                                    .build();
        
        // maxBatches is only added when it is set, so an absent limit stays absent from the
        // options struct.
        if (batchConfig.getMaxBatches() != null) {
            batchOptions.put(KEY_MAX_BATCHES, batchConfig.getMaxBatches());
        }
        
        // The loader config no longer holds any batch keys. The size and consumer travel as
        // separate arguments instead.
        return loadDocumentsInBatches(
            loaderConfig,
            batchConfig.getBatchSize(),
            batchConfig.getBatchConsumer(),
            batchOptions);
    }
    
    /**
     * Batch processing method.
     * Delegates to configured DocumentIterator for document loading strategy.
     */
    public static Struct loadDocumentsInBatches(Struct config, int batchSize, 
                                                UDFMethod batchConsumer, 
                                                Struct options) {
        long startTime = System.currentTimeMillis();
        String operation = "LOAD_DOCUMENTS_IN_BATCHES";
        
        // Sizes below 1 are rejected. Sizes above 1000 are allowed and only logged, so the upper
        // bound is advisory.
        if (batchSize < 1) {
            String errorMsg = RAGException.getMessage("BATCH_SIZE_TOO_SMALL", batchSize);
            RAGLogger.logError("DocumentProcessingServiceImpl", operation, "BATCH_SIZE_TOO_SMALL", batchSize);
            throw new IllegalArgumentException(errorMsg);
        }
        if (batchSize > 1000) {
            RAGLogger.logInfo("DocumentProcessingServiceImpl",
                    operation,
                    "DPS_BATCH_SIZE_LARGE",
                    "Batch size " + batchSize + " is large and may cause memory pressure. "
                    + "Recommended range: 50-1000 documents per batch. "
                    + "Consider document size when choosing batch size.");
        }
        // A null consumer is rejected before any auditing or loader creation takes place.
        if (batchConsumer == null) {
            String errorMsg = RAGException.getMessage("BATCH_CONSUMER_NULL");
            RAGLogger.logError("DocumentProcessingServiceImpl", operation, "BATCH_CONSUMER_NULL");
            throw new IllegalArgumentException(errorMsg);
        }
        
        RAGLogger.logInfo("DocumentProcessingServiceImpl",
                operation,
                "DPS_BATCH_START",
                batchSize);
        
        // The user id taken from the config is used for the audit calls at the start and end, and
        // it is passed to both processing paths.
        String userId = DocumentProcessingServiceImpl.extractUserId(config);
        CFRAGAuditTrail.auditCFPageMethodCall(userId, "loadDocumentsInBatches", StructBuilder.of("batchSize", batchSize));
        
        try {
            // Validate and parse source configuration
            DocumentProcessingServiceImpl.ValidatedSourceConfig validated = DocumentProcessingServiceImpl.validateAndParseSourceConfig(config, operation);
            
            // Extract operation config
            DocumentLoadOperationConfig opConfig = new DocumentLoadOperationConfig();
            // This filled config is read here only to learn whether parallel processing is
            // requested. The parallel path fills its own copy to read maxThreads.
            ValidatorFiller.INSTANCE.fillObject(opConfig, validated.operationConfig,
                                            DocumentLoadOperationConsumer.INSTANCE.getConsumerMap());
            
            // Validate and extract batch options
            BatchProcessingOptions batchOptions = new BatchProcessingOptions();
            // Null or empty options leave BatchProcessingOptions at its defaults.
            if (options != null && !options.isEmpty()) {
                ValidatorFiller.INSTANCE.fillObject(batchOptions, options,
                                                BatchProcessingOptionsConsumer.INSTANCE.getConsumerMap());
            }
            
            // Create document loader instance
            InternalDocumentLoader loader = DocumentProcessingServiceImpl.createDocumentLoader(validated.typeLevelConfig);
            
            // Get estimated total (stays 0 if counting fails)
            long estimatedTotal = 0;
            // A failing count is logged and ignored, so counting problems do not stop loading.
            // estimatedTotal then stays 0, and the sequential path replaces a 0 with the
            // iterator's own estimate.
            try {
                estimatedTotal = loader.getTotalDocumentCount(validated.operationConfig);
            }
            catch (Exception e) {
                RAGLogger.logInfo("DocumentProcessingServiceImpl",
                            operation,
                            "DPS_BATCH_COUNT_FAILED",
                            e.getMessage());
            }
            
            // Process based on parallel setting
            BatchProcessingResult result;
            boolean parallelBatch = opConfig.getParallelProcessing() ? true : false;
            if (parallelBatch) {
                RAGLogger.logInfo("DocumentProcessingServiceImpl",
                        operation,
                        "DPS_PARALLEL_BATCH_ENABLED",
                        batchSize);
                
                result = processBatchesWithParallelLoading(loader, validated.operationConfig, batchSize,
                                                            batchConsumer, batchOptions, estimatedTotal,
                                                            startTime, operation, userId);
            } else {
                result = processBatchesSequentially(loader, validated.operationConfig, batchSize,
                                                            batchConsumer, batchOptions, estimatedTotal,
                                                            startTime, operation, userId);
            }            
            
            // Calculate final durations
            result.setDurationMs(System.currentTimeMillis() - startTime);

            // The duration runs from method entry, so it includes validation, loader creation and
            // the count estimate, not just batch consumption.
            long totalDuration = result.getDurationMs();
            
            RAGLogger.logInfo("DocumentProcessingServiceImpl",
                    operation,
                    "DPS_BATCH_COMPLETE",
                    result.getTotalDocuments(),
                    result.getDocumentsSkipped(),
                    result.getDocumentsFailed(),
                    result.getBatchesProcessed(),
                    totalDuration);
            
            CFRAGAuditTrail.auditDocumentIngestion(userId, "DocumentProcessingService", operation,
                    (int)result.getTotalDocuments(), 0L, totalDuration);
            
            return buildBatchModeResponse(result);
            
        }
        catch (Exception e) {
            // Every exception from the block above goes to handleLoadingException. The throw after
            // it ensures the failure path can only leave this method by an exception.
            DocumentProcessingServiceImpl.handleLoadingException(e, operation, config, startTime);
            throw new IllegalStateException(RAGException.getMessage("UNREACHABLE_STATE"));
        }
    }
    
    /**
     * Process batches with parallel loading.
     * Reuses single ExecutorService across all batches.
     */
    private static BatchProcessingResult processBatchesWithParallelLoading(
        InternalDocumentLoader loader, 
        Struct operationConfig,
        int batchSize,
        UDFMethod batchConsumer,
        BatchProcessingOptions options,
        long estimatedTotal,
        long startTime,
        String operation,
        String userId) throws Exception {
        
        BatchProcessingResult result = new BatchProcessingResult();
        result.setBatchSize(batchSize);
        
        // Convert the operation config Struct to DocumentLoadOperationConfig to read max threads
        DocumentLoadOperationConfig opConfig = new DocumentLoadOperationConfig();
        ValidatorFiller.INSTANCE.fillObject(opConfig, operationConfig,
                                        DocumentLoadOperationConsumer.INSTANCE.getConsumerMap());
        
        // Ensure we have AbstractDocumentLoader for parallel scanning support
        if (!(loader instanceof AbstractDocumentLoader)) {
            RAGLogger.logInfo("DocumentProcessingServiceImpl",
                        operation,
                        "DPS_PARALLEL_BATCH_FALLBACK",
                        "Loader doesn't support parallel batches, falling back to sequential");

            // Loaders that are not AbstractDocumentLoader lack loadSourcesWithExecutor. The same
            // arguments therefore go to the sequential path, which builds and returns its own
            // result object.
            return processBatchesSequentially(loader, operationConfig, batchSize, batchConsumer, 
                                                    options, estimatedTotal, startTime, operation, userId);
        }
        
        AbstractDocumentLoader abstractLoader = (AbstractDocumentLoader) loader;
        
        // Default maxThreads to CPU cores if not specified
        Integer maxThreads = opConfig.getMaxThreads();
        // Without maxThreads the pool gets one thread per available processor, for example 8 on an
        // eight-core machine.
        if (maxThreads == null) {
            maxThreads = Runtime.getRuntime().availableProcessors();
        }
        
        RAGLogger.logInfo("DocumentProcessingServiceImpl",
                            operation,
                            "DPS_PARALLEL_BATCH_ENABLED",
                            batchSize,
                            maxThreads);
        
        // Discover ALL sources once
        long sourceDiscoveryStart = System.currentTimeMillis();
        // All sources are discovered before any loading, so batches can be cut as index ranges of
        // one list. Here batchSize counts sources, and the number of documents per batch can
        // differ from it.
        List<?> allSources = loader.discoverAllSources(operationConfig);
        long sourceDiscoveryTime = System.currentTimeMillis() - sourceDiscoveryStart;
        RAGLogger.logDebug("DocumentProcessingServiceImpl",
                                operation,
                                "DPS_SOURCES_DISCOVERED",
                                allSources.size(),
                                sourceDiscoveryTime);
        
        // Create single ExecutorService to be reused across all batches
        ExecutorService sharedExecutor = Executors.newFixedThreadPool(maxThreads);
        RAGLogger.logDebug("DocumentProcessingServiceImpl",
                        operation,
                        "DPS_THREAD_POOL_CREATED",
                        maxThreads);
        
        // State tracking across batches
        int currentSourceIndex = 0;  // Current position in allSources
        // batchNumber is incremented at the top of each pass, so the first batch is number 1. With
        // startBatch 1, nothing is skipped.
        int batchNumber = 0;
        long processedSoFar = 0;
        // sourceProcessed only grows for slices actually handed to the loader, so skipped leading
        // batches never add to it.
        long sourceProcessed = 0;
        long totalSkipped = 0;
        long totalFailed = 0;
        
        try {
            // Process sources in batches
            while (currentSourceIndex < allSources.size()) {
                batchNumber++;
                
                // Skip batches before start batch
                if (batchNumber < options.getStartBatch()) {
                    // Leading batches are skipped by advancing the index without loading anything.
                    // For example, batchSize 10 and startBatch 3 skip indexes 0 to 19, and batch 3
                    // loads indexes 20 to 29. If the skip passes the list size, the loop simply
                    // ends.
                    currentSourceIndex += batchSize;
                    continue;
                }
                
                // Stop if max batches reached
                if (options.hasMaxBatchesLimit() && 
                    batchNumber > options.getStartBatch() + options.getMaxBatches() - 1) {
                    // The last allowed number is startBatch + maxBatches - 1. For example,
                    // startBatch 3 and maxBatches 2 run batches 3 and 4 and stop when batch 5
                    // begins, logging 4 as the last batch reached.
                    RAGLogger.logInfo("DocumentProcessingServiceImpl",
                                    operation,
                                    "DPS_BATCH_LIMIT_REACHED",
                                    batchNumber - 1);
                    break;
                }
                
                // Get next batch of sources directly from ALL sources
                int batchEndIndex = Math.min(currentSourceIndex + batchSize, allSources.size());
                // subList is a view over allSources, and Math.min keeps the last slice short. For
                // example, 25 sources with batchSize 10 give slices of 10, 10 and 5.
                List<?> batchSources = allSources.subList(currentSourceIndex, batchEndIndex);
                
                // Load this batch in parallel using the shared executor and returned counts
                AbstractDocumentLoader.BulkLoadResult loadResult = abstractLoader.loadSourcesWithExecutor((List) batchSources, sharedExecutor);
                List<CFDocument> currentBatch = loadResult.getDocuments();
                
                RAGLogger.logInfo("DocumentProcessingServiceImpl",
                                operation,
                                "DPS_BATCH_PROCESSING",
                                String.format("[Parallel] Batch %d: loaded %d documents from %d sources", 
                                            batchNumber, currentBatch.size(), batchSources.size()));
                
                // Use the loader's processed count
                long actualDocCount = loadResult.getProcessedCount();
                RAGLogger.logInfo("DocumentProcessingServiceImpl",
                                operation,
                                "DPS_BATCH_PROCESSING",
                                String.format("[Parallel] Batch %d: actualDocCount=%d, processedSoFar=%d (before add)", 
                                            batchNumber, actualDocCount, processedSoFar));
                
                // processedSoFar uses the loader's processed count rather than the list size, and
                // it becomes the reported total documents.
                processedSoFar += actualDocCount;
                sourceProcessed += batchSources.size();
                
                RAGLogger.logInfo("DocumentProcessingServiceImpl",
                                operation,
                                "DPS_BATCH_PROCESSING",
                                String.format("[Parallel] Batch %d: processedSoFar=%d (after add)", 
                                            batchNumber, processedSoFar));
                
                // Move forward past this batch and add errors from this batch
                currentSourceIndex = batchEndIndex;
                // Skipped and failed counts are added before the empty check, so a slice that
                // loads nothing still contributes its counts.
                int skipped = loadResult.getSkippedCount();
                int failed = loadResult.getFailedCount();
                totalSkipped += (long) skipped;
                totalFailed += (long) failed;
                
                // An empty batch advances the index and counts but never reaches the consumer.
                // Unlike the sequential path, it does not end the run.
                if (currentBatch.isEmpty()) {
                    // Nothing loaded from this batch; move on to the next
                    continue;
                }
                
                // Create batch info with both document count AND source count
                BatchInfo batchInfo = new BatchInfo(batchNumber, currentBatch.size(),
                                                    sourceProcessed,  // actual sources processed from all sources
                                                    estimatedTotal,
                                                    System.currentTimeMillis());
                RAGLogger.logDebug("DocumentProcessingServiceImpl",
                                    operation,
                                    "DPS_BATCH_PROCESSING",
                                    batchInfo.toString());
                
            // Consume batch
        boolean batchSuccess = consumeSingleBatch(currentBatch, batchInfo, batchConsumer, result, batchNumber);
        
        // A failed consumer call ends the loop unless continueOnError is set. The finally block
        // still shuts the pool down, and the totals gathered so far are returned.
        if (!batchSuccess && !options.isContinueOnError()) {
            RAGLogger.logError("DocumentProcessingServiceImpl",
                    operation,
                    "DPS_BATCH_STOPPED",
                    batchNumber);
            break;
        }
            }
        } finally {
            // Always shutdown executor
            RAGLogger.logDebug("DocumentProcessingServiceImpl",
                    operation,
                    "DPS_THREAD_POOL_SHUTDOWN");
            
            // The pool is shut down on every exit from the loop, including exceptions. It waits up
            // to 120 seconds for running tasks before forcing shutdownNow.
            sharedExecutor.shutdown();
            try {
                if (!sharedExecutor.awaitTermination(60 * 2, TimeUnit.SECONDS)) {
                    RAGLogger.logWarn("DocumentProcessingServiceImpl",
                            operation,
                            "DPS_THREAD_POOL_TIMEOUT",
                            "Forcing shutdown");
                    sharedExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                sharedExecutor.shutdownNow();
                // The interrupt flag is restored so that callers can still observe the
                // interruption after the forced shutdown.
                Thread.currentThread().interrupt();
            }
        }
        
        RAGLogger.logInfo("DocumentProcessingServiceImpl",
                operation,
                "DPS_BATCH_PROCESSING",
                String.format("[Parallel] Final stats: processedSoFar=%d, totalSkipped=%d, totalFailed=%d, discovered=%d",
                            processedSoFar, totalSkipped, totalFailed, allSources.size()));
        
        // documentsDiscovered is the size of the full source list, including sources in skipped
        // batches and sources after a limit or stop.
        result.setTotalDocuments(processedSoFar);
        result.setDocumentsSkipped(totalSkipped);
        result.setDocumentsFailed(totalFailed);
        result.setDocumentsDiscovered(allSources.size());
        
        return result;
    }
    
    /**
     * Process batches sequentially.
     */
    private static BatchProcessingResult processBatchesSequentially(
        InternalDocumentLoader loader,
        Struct operationConfig,
        int batchSize,
        UDFMethod batchConsumer,
        BatchProcessingOptions options,
        long estimatedTotal,
        long startTime,
        String operation,
        String userId) throws Exception {
        
        BatchProcessingResult result = new BatchProcessingResult();
        result.setBatchSize(batchSize);
        
        // Try-with-resources closes the iterator whether the loop finishes, breaks or throws.
        try (DocumentIterator iterator = loader.createDocumentIterator(operationConfig)) {
            // One list is reused for every batch. consumeSingleBatch clears it after use, and it
            // is cleared again before each refill.
            List<CFDocument> currentBatch = new ArrayList<>(batchSize);
            int batchNumber = 0;
                
            while (iterator.hasNext()) {
                batchNumber++;
                
                // Stop if max batches reached
                if (options.hasMaxBatchesLimit() && batchNumber > options.getStartBatch() + options.getMaxBatches() - 1) {
                    // This is the same startBatch + maxBatches - 1 limit as the parallel path. It
                    // is checked before reading, so no documents are pulled for the batch past the
                    // limit.
                    RAGLogger.logInfo("DocumentProcessingServiceImpl",
                                    operation,
                                    "DPS_BATCH_LIMIT_REACHED",
                                    batchNumber - 1);
                    break;
                }
                
                // Build current batch
                currentBatch.clear();
                
                int i = 0;
                // Up to batchSize iterator items are read per batch. A MultiDocument contributes
                // all its children, so a batch can exceed batchSize, and null items are dropped,
                // so a batch can fall short.
                while (i++ < batchSize && iterator.hasNext()) {
                    CFDocument doc = iterator.next();
                    if (doc != null) {
                        if (doc instanceof MultiDocument) {
                            // Container document — add all parsed children
                            currentBatch.addAll(((MultiDocument) doc).getDocuments());
                        } else {
                            currentBatch.add(doc);
                        }
                    }
                }
                
                // An empty batch ends the run. This also happens when a whole batch's worth of
                // iterator items were null.
                if (currentBatch.isEmpty()) {
                    break; // No more documents
                }
                
                // Skip batches before start batch
                if (batchNumber < options.getStartBatch()) {
                    // Unlike the parallel path, skipped leading batches are still read from the
                    // iterator, and their documents are dropped without reaching the consumer.
                    continue;
                }
                
                // Create batch info
                BatchInfo batchInfo = new BatchInfo(
                    batchNumber,
                    currentBatch.size(),
                    iterator.getSourceProcessed(),
                    estimatedTotal > 0 ? estimatedTotal : iterator.getEstimatedTotal(),
                    System.currentTimeMillis()
                );
                
                // The batch info above prefers the up-front count and falls back to the iterator's
                // estimate when that count is 0, including when counting failed.
                RAGLogger.logDebug("DocumentProcessingServiceImpl",
                        operation,
                        "DPS_BATCH_PROCESSING",
                        batchInfo.toString());
                
                // Consume batch
                boolean batchSuccess = consumeSingleBatch(currentBatch, batchInfo, batchConsumer, result, batchNumber);
                
                if (!batchSuccess && !options.isContinueOnError()) {
                    RAGLogger.logError("DocumentProcessingServiceImpl",
                            operation,
                            "DPS_BATCH_STOPPED",
                            batchNumber);
                    break;
                }
            }
            
            // Finalize result
            result.setTotalDocuments(iterator.getActualDocumentCount());
            // Final totals come from the iterator's own counters rather than from the batches
            // passed to the consumer.
            result.setDocumentsSkipped(iterator.getSkippedCount());
            result.setDocumentsFailed(iterator.getFailedCount());
            result.setDocumentsDiscovered(iterator.getEstimatedTotal());
            
            return result;
        }
    }
    
    /**
     * Consume a single batch with memory optimization.
     */
    private static boolean consumeSingleBatch(List<CFDocument> batch,
                                                BatchInfo batchInfo,
                                                UDFMethod batchConsumer,
                                                BatchProcessingResult result,
                                                int batchNumber) {
        // These are declared outside the try so the finally block can clear the array once
        // conversion has succeeded.
        Array batchArray = null;
        Struct batchInfoStruct = null;
        
        try {
            // Convert batch to CF Array using helper
            batchArray = CFTypeConverter.cfDocumentsToArray(batch);
            
            // Create batch info struct for consumer
            batchInfoStruct = batchInfo.toStruct();
            
            // Invoke consumer with batch array
            FusionContext context = FusionContext.getCurrent();
            Object[] args = new Object[] { batchArray, batchInfoStruct };
            // When there is no page context, the consumer is invoked with a null page.
            Object page = context.pageContext != null ? context.pageContext.getPage() : null;
            
            // The consumer receives two arguments: the documents as a CF array and the batch-info
            // struct.
            batchConsumer.invoke(null, batchConsumer.getName(), page, args, context);
            
            // Record success
            result.recordBatchSuccess(batch.size());
            
            // Success is recorded with batch.size() before the finally block clears the list.
            // Clearing any earlier would record 0 documents.
            return true;
            
        } catch (Exception e) {
            // Exceptions from conversion or the consumer become a recorded failure and a false
            // return, leaving the stop decision to the caller's continueOnError check. A null
            // message falls back to the exception's class name.
            String errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            result.recordBatchFailure(batchNumber, errorMsg);
            
            RAGLogger.logError("DocumentProcessingServiceImpl",
                    "BATCH_PROCESSING",
                    "DPS_BATCH_ERROR",
                    e,
                    batchNumber,
                    errorMsg);
            
            return false;
            
        } catch (Throwable e) {
            // Other Throwables, such as Errors, are not counted as batch failures. They are
            // wrapped and rethrown unchecked.
            throw new RuntimeException(e);
        } finally {
            // Clear batch to free memory
            batch.clear();
            
            // Clear Array if possible
            if (batchArray != null) {
                try {
                    // Clearing the array is best effort. Any exception here is swallowed so it
                    // cannot replace the method's return value or exception.
                    batchArray.clear();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }
    
    /**
     * Build simplified batch mode response
     */
    private static Struct buildBatchModeResponse(BatchProcessingResult batchResult) {
        Struct response = new Struct();
        response.put("mode", "batch");
        // In this response, documents is an empty array, because loaded documents went to the
        // consumer rather than back to the caller.
        response.put("documents", new Array());
        
        Struct statistics = new Struct();
        statistics.put("totalDocuments", batchResult.getTotalDocuments());
        statistics.put("documentsSkipped", batchResult.getDocumentsSkipped());
        statistics.put("documentsFailed", batchResult.getDocumentsFailed());
        statistics.put("documentsDiscovered", batchResult.getDocumentsDiscovered());
        statistics.put("durationMs", batchResult.getDurationMs());
        // Throughput is documents per second; for example, 500 documents in 2000 ms gives 250.0. A
        // zero duration gives 0.0 instead of dividing by zero.
        statistics.put("throughputDocsPerSec", batchResult.getDurationMs() > 0 ? 
                            (double) batchResult.getTotalDocuments() * 1000 / batchResult.getDurationMs() : 0.0);
        
        response.put("statistics", statistics);
        response.put("batchResult", batchResult.toStruct());
        
        return response;
    }
}
