/*
 * Loads documents from sources that subclasses discover and open, choosing a parser per source
 * either from one fixed parser or, in auto mode, by detecting a parser type and asking a registry
 * for it. loadDocumentsInternal turns a config Struct into an operation config and checks an
 * in-memory cache. It then loads the discovered sources one by one or on a thread pool, turning
 * each failure into an error document, passing each result through DocumentExpander.addExpanded
 * into one list, adding user metadata and caching the list. Atomic counters shared by all these
 * paths feed getStats, and createDocumentIterator offers pull-based loading through a lazy or
 * format-specific iterator. After close, every public entry point that calls checkNotClosed
 * throws.
 */
package coldfusion.ai.data.loader.impl;

import coldfusion.ai.data.document.CFDocument;
import coldfusion.ai.data.document.DocumentExpander;
import coldfusion.ai.data.document.MultiDocument;
import coldfusion.ai.data.loader.DocumentIterator;
import coldfusion.ai.data.loader.InternalDocumentLoader;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.data.parser.ParserRegistry;
import coldfusion.ai.data.parser.ParserSelector;
import coldfusion.ai.data.parser.ParserStatistics;
import coldfusion.ai.data.parser.config.CSVParserConfig;
import coldfusion.ai.data.parser.config.JSONParserConfig;
import coldfusion.ai.data.parser.config.ParserConfig;
import coldfusion.ai.data.parser.impl.CSVDocumentIterator;
import coldfusion.ai.data.parser.impl.JSONDocumentIterator;
import coldfusion.ai.data.parser.impl.ZipDocumentIterator;
import coldfusion.ai.data.parser.impl.ZipDocumentParser;
import coldfusion.ai.rag.consumer.DocumentLoadOperationConsumer;
import coldfusion.ai.rag.exception.DocumentLoadingException;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.exception.UnsupportedExtensionException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.model.DocumentLoadOperationConfig;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ExceptionScope;
import coldfusion.runtime.Struct;
import coldfusion.vfs.VFSFileFactory;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public abstract class AbstractDocumentLoader implements InternalDocumentLoader {

    public static final String PATH = "path";

    /**
     * Set only in fixed mode; null in auto mode, where selectParser asks parserRegistry instead.
     */
    protected final DocumentParser fixedParser;
    /**
     * True when the auto-mode constructor was used; it decides the branch in selectParser, part of
     * the cache key and the "mode" entry of getStats.
     */
    protected final boolean autoMode;
    protected final boolean enableCache;
    /**
     * Null in fixed mode; in auto mode it creates a parser for each source in selectParser.
     */
    protected final ParserRegistry parserRegistry;
    /**
     * Optional parser settings; when null, selectParser passes a null config to the registry and
     * skips the per-parser cache below.
     */
    private Struct parserConfigs;
    /**
     * Holds the merged config for each parser type, built once on first use by selectParser and
     * reused for later sources of the same type; close does not clear it.
     */
    private final Map<String, Struct> perParserConfig = new ConcurrentHashMap<>();

    /**
     * Flipped once by close; checkNotClosed reads it at the start of the public entry points.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);


    /**
     * Keyed by generateCacheKey and filled only when enableCache is set; entries are removed only
     * by close, so they stay until then.
     */
    private final ConcurrentHashMap<String, List<CFDocument>> documentCache = new ConcurrentHashMap<String, List<CFDocument>>();


    /**
     * These counters are shared by the sequential, parallel and per-document paths and are never
     * reset, so they hold running totals over the loader's lifetime; subclasses can update them
     * too.
     */
    protected final AtomicInteger documentsFailed = new AtomicInteger(0);
    protected final AtomicInteger documentsSkipped = new AtomicInteger(0);
    protected final AtomicInteger documentsLoaded = new AtomicInteger(0);
    protected final AtomicInteger sourcesProcessed = new AtomicInteger(0);
    protected final AtomicInteger sourcesFailed = new AtomicInteger(0);
    protected final AtomicLong totalBytesProcessed = new AtomicLong(0);
    /**
     * Counted on every loadDocumentsInternal call, including calls made while caching is disabled,
     * which then all count as misses.
     */
    private final AtomicInteger cacheHits = new AtomicInteger(0);
    private final AtomicInteger cacheMisses = new AtomicInteger(0);

    /**
     * Maps a base MIME type, lower-case and without parameters, to a parser type name; it is
     * written only in the static initializer, so later concurrent reads through
     * getParserTypeFromContentType need no locking.
     */
    private static final Map<String, String> mappings = new HashMap<>();


    static {
        // PDF documents
        mappings.put("application/pdf", "pdf");
        // Several MIME aliases map to the same parser type so that servers reporting any of these
        // variants still reach the PDF parser.
        mappings.put("application/x-pdf", "pdf");
        mappings.put("application/acrobat", "pdf");

        // Plain text files
        mappings.put("text/plain", "text");
        mappings.put("text/x-java-source", "text");
        mappings.put("text/x-python", "text");
        mappings.put("text/javascript", "text");
        mappings.put("application/yaml", "text");
        mappings.put("application/x-yaml", "text");
        // Tab-separated values go to the plain text parser, not to the csv parser.
        mappings.put("text/tab-separated-values", "text");

        // CSV files
        mappings.put("application/csv", "csv");

        // Markdown files
        mappings.put("text/markdown", "markdown");
        mappings.put("text/x-markdown", "markdown");
        mappings.put("application/markdown", "markdown");

        // Microsoft Office documents
        mappings.put("application/msword", "poi");
        // Both the legacy and the OpenXML Word, Excel and PowerPoint types share the "poi" parser
        // type.
        mappings.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "poi");
        mappings.put("application/vnd.ms-excel", "poi");
        mappings.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "poi");
        mappings.put("application/vnd.ms-powerpoint", "poi");
        mappings.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "poi");

        // OpenDocument formats
        mappings.put("application/vnd.oasis.opendocument.text", "tika");
        mappings.put("application/vnd.oasis.opendocument.spreadsheet", "tika");
        mappings.put("application/vnd.oasis.opendocument.presentation", "tika");

        // HTML documents
        mappings.put("text/html", "tika");
        // HTML and XHTML go to the "tika" parser type together with the OpenDocument formats.
        mappings.put("application/xhtml+xml", "tika");

        // XML documents
        mappings.put("application/xml", "xml");

        // Archive formats
        mappings.put("application/zip", "zip");
        // Java archives are zip files, so they are routed to the zip parser type like plain zip
        // uploads.
        mappings.put("application/java-archive", "zip");
        mappings.put("application/x-java-archive", "zip");
        mappings.put("application/x-zip-compressed", "zip");

        // RSS/Atom feeds
        mappings.put("application/rss+xml", "feed");
        mappings.put("application/atom+xml", "feed");

        // JSON files
        mappings.put("application/json", "json");

        // CSV variations
        mappings.put("text/csv", "csv");

        // Java properties
        mappings.put("text/x-java-properties", "properties");

        // Tika-specific types
        mappings.put("application/x-tika-java-enterprise-archive", "zip");
        // The Tika-specific enterprise and web archive types are also zip-based and share the zip
        // parser type.
        mappings.put("application/x-tika-java-web-archive", "zip");
    }

    /**
     * Fixed-parser mode with no parser configs; delegates with a null config Struct.
     */
    protected AbstractDocumentLoader(DocumentParser parser, boolean enableCache) {
        this(parser, enableCache, null);
    }

    /**
     * Constructor for fixed parser mode with config.
     */
    protected AbstractDocumentLoader(DocumentParser parser, boolean enableCache, Struct parserConfigs) {
        // A fixed-mode loader has no other way to pick a parser, so a null parser is rejected at
        // construction with IllegalArgumentException.
        if (parser == null) {
            throw new IllegalArgumentException(RAGException.getMessage("PARSER_NULL"));
        }
        this.fixedParser = parser;
        this.autoMode = false;
        this.enableCache = enableCache;
        this.parserRegistry = null;
        this.parserConfigs = parserConfigs;

        RAGLogger.logInfo(getClass().getSimpleName(), "INIT",
                "LOADER_INIT_FIXED", parser.getClass().getSimpleName());
    }

    /**
     * Auto mode with no parser configs; delegates with a null config Struct.
     */
    protected AbstractDocumentLoader(boolean enableCache, ParserRegistry parserRegistry) {
        this(enableCache, parserRegistry, null);
    }

    /**
     * Constructor for auto mode with config.
     */
    protected AbstractDocumentLoader(boolean enableCache, ParserRegistry parserRegistry, Struct parserConfigs) {
        // parserRegistry is not checked here, but selectParser calls it for every source in this
        // mode.
        this.fixedParser = null;
        this.autoMode = true;
        this.enableCache = enableCache;
        this.parserRegistry = parserRegistry;
        this.parserConfigs = parserConfigs;
        RAGLogger.logInfo(getClass().getSimpleName(), "INIT", "LOADER_INIT_AUTO");
    }

    /**
     * Main bulk entry point: the cache is consulted first, and only on a miss are sources
     * discovered, loaded, enriched and then cached; the returned list is the caller's own to
     * modify.
     */
    @Override
    public final List<CFDocument> loadDocumentsInternal(Struct config) {
        checkNotClosed();
        long startTime = System.currentTimeMillis();
        DocumentLoadOperationConfig operationConfig = new DocumentLoadOperationConfig();
        // Copies the caller's Struct into typed fields using the consumer map, so every later step
        // reads the typed operation config rather than the raw Struct.
        ValidatorFiller.INSTANCE.fillObject(operationConfig, config, DocumentLoadOperationConsumer.INSTANCE.getConsumerMap());

        RAGLogger.logInfo(getClass().getSimpleName(), "LOAD_DOCUMENTS", "LOADER_LOAD_START", operationConfig.getPath());

        // The key is built before loading so that a miss can be stored under exactly the key that
        // a later identical call will look up.
        String cacheKey = generateCacheKey(operationConfig);
        if (enableCache && documentCache.containsKey(cacheKey)) {
            cacheHits.incrementAndGet();
            RAGLogger.logDebug(getClass().getSimpleName(), "CACHE", "LOADER_CACHE_HIT", cacheKey);
            // Returns a copy of the cached list so that a caller adding or removing entries cannot
            // change the cached contents; the documents themselves are shared.
            return new ArrayList<>(documentCache.get(cacheKey));
        }
        cacheMisses.incrementAndGet();

        List<SourceDescriptor> sources = discoverSources(operationConfig);

        List<CFDocument> allDocuments;
        // A pool is used only when parallel processing is requested and there are at least two
        // sources; with one source the sequential path avoids creating threads.
        if (operationConfig.getParallelProcessing() && sources.size() > 1) {
            BulkLoadResult result = loadSourcesInParallel(sources, operationConfig.
                    getMaxThreads());
            allDocuments = result.documents;
        } else {
            BulkLoadResult result = loadSourcesSequentially(sources);
            allDocuments = result.documents;
        }

        // Enrichment runs before caching, so cached lists already carry the user metadata, which
        // is also part of the cache key.
        if (operationConfig.getUserMetadata() != null && !operationConfig.getUserMetadata().isEmpty()) {
            allDocuments = enrichWithMetadata(allDocuments, operationConfig.getUserMetadata());
        }

        if (enableCache) {
            // A copy is stored so that the list handed back to the caller and the cached list can
            // change independently.
            documentCache.put(cacheKey, new ArrayList<>(allDocuments));
        }

        long duration = System.currentTimeMillis() - startTime;
        RAGLogger.logInfo(getClass().getSimpleName(), "LOAD_DOCUMENTS",
                "LOADER_LOAD_COMPLETE", allDocuments.size(), duration);

        return allDocuments;
    }

    /**
     * Loads sources in order on the calling thread; a failure in one source becomes an error
     * document at that position and does not stop the rest.
     */
    private BulkLoadResult loadSourcesSequentially(List<SourceDescriptor> sources) {
        List<CFDocument> allDocuments = new ArrayList<>();

        for (SourceDescriptor source : sources) {
            try {
                // Counted before loading so that failed sources are included in sourcesProcessed,
                // which getStats uses as the denominator of the success rate.
                sourcesProcessed.incrementAndGet();

                CFDocument document = loadDocument(source);

                // Process document with skip/fail checks
                processAndAddDocument(document, allDocuments);

            } catch (Throwable t) {
                sourcesFailed.incrementAndGet();
                documentsFailed.incrementAndGet();
                RAGLogger.logError(getClass().getSimpleName(), "LOAD_ERROR",
                        "LOADER_LOAD_ERROR",
                        source.getIdentifier(), t.getMessage());

                // The error document has empty text, a copy of the source metadata plus a "source"
                // entry, and the exception wrapped as a ColdFusion exception scope.
                CFDocument errorDoc = new CFDocument.Builder()
                        .text("")
                        .metadata(source.getMetadata())
                        .addMetadata("source", source.getIdentifier())
                        .hasError(true)
                        .errorTrace(new ExceptionScope(t))
                        .build();

                allDocuments.add(errorDoc);

            }
        }

        // The counts passed here are the loader's running totals across all calls, not only the
        // ones from this batch.
        return new BulkLoadResult(allDocuments, documentsSkipped.get(),
                documentsLoaded.get(), documentsFailed.get());
    }

    /**
     * Loads sources in parallel using the provided ExecutorService.
     * Each task runs with the caller's FusionContext.
     *
     * @param sources The sources to load
     * @param executor The executor service to use for parallel processing
     * @return Bulk result holding the loaded CFDocuments and their statistics
     */
    public BulkLoadResult loadSourcesWithExecutor(List<SourceDescriptor> sources, ExecutorService executor) {
        checkNotClosed();
        List<Future<LoadResult>> futures = new ArrayList<>();
        // The caller's FusionContext is captured here and installed in each worker, so code that
        // reads FusionContext.getCurrent during loading sees the request that started the load.
        FusionContext context = FusionContext.getCurrent();
        for (SourceDescriptor source : sources) {

            Future<LoadResult> future = executor.submit(() -> loadSourceWithResult(source, context));
            futures.add(future);
        }

        List<CFDocument> allDocuments = new ArrayList<>();
        BulkLoadResult bulkResult = new BulkLoadResult();
        int futureIndex=0;
        for (Future<LoadResult> future : futures) {
            try {
                // Blocking on each future in turn keeps allDocuments and bulkResult touched only
                // by the calling thread, so neither needs synchronization.
                LoadResult result = future.get(); // This will block until the thread finishes
                RAGLogger.logInfo(getClass().getSimpleName(), "PARALLEL_LOAD", "LOADER_PARALLEL_RESULT", String.format("[Parallel Load] Future[%d]: document=%s, success=%b",futureIndex,result.document != null ? result.document.getClass().getSimpleName() : "null",result.success));
                // Per-source statistics are added to bulkResult, so unlike the sequential path
                // this result counts only the documents from this call.
                DocumentExpander.DocStatistics stats = processLoadResult(result, allDocuments);
                bulkResult.append(stats);

                if (!result.success) {
                    RAGLogger.logInfo(getClass().getSimpleName(),"PARALLEL_LOAD","LOADER_PARALLEL_FAILED", String.format("[Parallel Load] Future[%d]: Document failed",futureIndex));
                }
                futureIndex++;
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that callers further up can still see the
                // interruption; the source for this future contributes no document.
                Thread.currentThread().interrupt();
                RAGLogger.logError(getClass().getSimpleName(),"PARALLEL_ERROR","LOADER_PARALLEL_INTERRUPTED");

            } catch (ExecutionException e) {

                // Unhandled exception in task
                RAGLogger.logError(getClass().getSimpleName(),"PARALLEL_ERROR","LOADER_PARALLEL_EXECUTION_ERROR",e.getCause().getMessage());
            }
        }

        RAGLogger.logInfo(getClass().getSimpleName(), "PARALLEL_LOAD", "LOADER_PARALLEL_COMPLETE",
                String.format("[Parallel Load] Collected %d documents from %d futures (skipped=%d, failed=%d)",
                        documentsLoaded.get(), futures.size(),documentsSkipped.get(), documentsFailed.get()));
        // allDocuments is attached only after every future has been drained, so the result never
        // exposes a partly filled list.
        bulkResult.update(allDocuments);
        return bulkResult;
    }


    private BulkLoadResult loadSourcesInParallel(List<SourceDescriptor> sources, Integer maxThread) {

        // A null maximum falls back to the processor count, for example eight threads on an
        // eight-core machine; a value below one makes newFixedThreadPool throw
        // IllegalArgumentException.
        int threadCount = maxThread != null ? maxThread : Runtime.getRuntime().availableProcessors();
        return loadSourcesInParallel(sources, threadCount);
    }

    /**
     * Creates a pool owned by this call and always shuts it down, even when loading throws.
     */
    private BulkLoadResult loadSourcesInParallel(List<SourceDescriptor> sources, int threadCount) {

        ExecutorService executor = null;
        try {
            executor = Executors.newFixedThreadPool(threadCount);
            return loadSourcesWithExecutor(sources, executor);
        } finally {
            if (executor != null) {
                executor.shutdown();
                try {
                    // Because loadSourcesWithExecutor has already waited on every future, tasks
                    // are normally finished here; the 60-second wait and shutdownNow only cover
                    // stragglers.
                    if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                        executor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    // If the wait itself is interrupted, remaining tasks are cancelled and the
                    // interrupt flag is set again for the caller.
                    executor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Runs on a worker thread and never throws: success or failure is reported through LoadResult,
     * and processLoadResult on the calling thread turns a failure into an error document.
     */
    private LoadResult loadSourceWithResult(SourceDescriptor source, FusionContext context) {

        try {
            FusionContext.setCurrent(context);
            sourcesProcessed.incrementAndGet();
            CFDocument document = loadDocument(source);
            return new LoadResult(document, true, source);
        } catch (Throwable t) {
            sourcesFailed.incrementAndGet();
            RAGLogger.logError(getClass().getSimpleName(), "LOAD_ERROR",
                    "LOADER_LOAD_ERROR",
                    source.getIdentifier(), t.getMessage());

            // Non-Exception throwables are wrapped in a RuntimeException because LoadResult stores
            // an Exception.
            return new LoadResult(t instanceof Exception ? (Exception)t : new RuntimeException(t),
                    source);
        }
    }

    /**
     * Inner class to hold both document and error info from parallel loading.
     */
    private static class LoadResult {
        final CFDocument document;
        final boolean success;
        final Exception error;
        final SourceDescriptor source;

        LoadResult(CFDocument document, boolean success, SourceDescriptor source) {
            this.document = document;
            this.success = success;
            this.error = null;
            this.source = source;
        }

        /**
         * The error form always has a null document and success false, which processLoadResult
         * relies on to choose its failure branch.
         */
        LoadResult(Exception error, SourceDescriptor source) {
            this.document = null;
            this.success = false;
            this.error = error;
            this.source = source;
        }
    }

    /**
     * Result of bulk document loading operations.
     */
    public static class BulkLoadResult {
        private List<CFDocument> documents;
        private int skippedCount;
        private int failedCount;
        private int processedCount;

        /**
         * The parameter order is documents, skipped, processed, failed, which differs from the
         * field order, so arguments must be passed in this order.
         */
        BulkLoadResult(List<CFDocument> documents, int skippedCount, int processedCount, int failedCount) {
            this.documents = documents;
            this.skippedCount = skippedCount;
            this.failedCount = failedCount;
            this.processedCount = processedCount;
        }

        /**
         * Used by the parallel path, which fills the counts through append and sets the list last
         * through update; documents stays null until then.
         */
        BulkLoadResult() {
        }

        /**
         * Adds one source's statistics to the running counts; for example appending (processed 3,
         * skipped 1, failed 0) to empty counts gives processed 3, skipped 1, failed 0.
         */
        public void append(DocumentExpander.DocStatistics statistics) {
            this.skippedCount += statistics.getSkipped();
            this.processedCount += statistics.getProcessed();
            this.failedCount += statistics.getFailed();
        }

        public void update(List<CFDocument> documents) {
            this.documents = documents;
        }

        public List<CFDocument> getDocuments() {
            return documents;
        }

        public int getSkippedCount() {
            return skippedCount;
        }

        public int getFailedCount() {
            return failedCount;
        }

        public int getProcessedCount() {
            return processedCount;
        }

    }

    /**
     * Called on the collecting thread for each future: a success is passed to
     * DocumentExpander.addExpanded and its numbers added to the loader counters, a failure adds
     * one error document and counts one failure.
     */
    private DocumentExpander.DocStatistics processLoadResult(LoadResult result, List<CFDocument> allDocuments) {

        if (result.success && result.document != null) {
            DocumentExpander.DocStatistics stat = DocumentExpander.addExpanded(allDocuments, result.document);

            documentsLoaded.addAndGet(stat.getProcessed());
            documentsSkipped.addAndGet(stat.getSkipped());
            documentsFailed.addAndGet(stat.getFailed());
            totalBytesProcessed.addAndGet(stat.getTotalBytesProcessed());
            // Returns a fresh statistics object with the same four numbers, so that
            // BulkLoadResult.append can add them to its totals.
            return DocumentExpander.DocStatistics.of(stat.getProcessed(), stat.getSkipped(), stat.getFailed(), stat.getTotalBytesProcessed());

        } else if (!result.success) {
            // Failed document
            documentsFailed.incrementAndGet();
            // Falls back to "unknown" and to empty metadata when no source was recorded, so the
            // error document can still be built.
            String sourceId = result.source != null ? result.source.getIdentifier() : "unknown";

            // Add error document to output
            CFDocument errorDoc = new CFDocument.Builder()
                    .text("")
                    .metadata(result.source != null ? result.source.getMetadata() : new HashMap<>())
                    .addMetadata("source", sourceId)
                    .hasError(true)
                    .errorTrace(result.error != null ? new ExceptionScope(result.error) : null)
                    .build();
            allDocuments.add(errorDoc);

            // A failed source counts as exactly one failed document and no processed, skipped or
            // bytes.
            return DocumentExpander.DocStatistics.of(0, 0, 1, 0);
        }
        // A successful result with a null document adds nothing and counts nothing.
        return DocumentExpander.DocStatistics.of(0, 0, 0, 0);
    }

    /**
     * Process a single document: expand if needed, validate, and add to list.
     * Updates statistics for skipped/failed documents.
     */
    private void processAndAddDocument(CFDocument document, List<CFDocument> allDocuments) {
        DocumentExpander.DocStatistics stat = DocumentExpander.addExpanded(allDocuments, document);
        documentsLoaded.addAndGet(stat.getProcessed());
        documentsSkipped.addAndGet(stat.getSkipped());
        documentsFailed.addAndGet(stat.getFailed());
        totalBytesProcessed.addAndGet(stat.getTotalBytesProcessed());
    }

    /**
     * Subclasses turn the operation config into the list of sources to load; every entry point
     * that loads or counts calls it, and an empty list yields no documents.
     */
    protected abstract List<SourceDescriptor> discoverSources(DocumentLoadOperationConfig config);

    /**
     * Open an InputStream for the given source.
     * Subclasses implement this in their specific way.
     *
     * @param source The source descriptor containing path and metadata
     * @return InputStream to read the source content
     * @throws Exception if the source cannot be opened
     */
    protected abstract InputStream openInputStream(SourceDescriptor source) throws Exception;

    /**
     * Get the loader type for logging and metadata.
     *
     * @return Loader type identifier
     */
    protected abstract String getLoaderType();

    /**
     * Picks a parser, opens the source and parses it with a copy of the source metadata; the
     * stream is closed by try-with-resources whether parsing succeeds or fails.
     */
    @Override
    public CFDocument loadDocument(final SourceDescriptor source) {
        DocumentParser parser = selectParser(source);
        if (parser == null) {
            // Raised before the try block, so an unsupported extension reaches the caller as
            // UnsupportedExtensionException and is not wrapped as a parse failure.
            throw new UnsupportedExtensionException(source.getExtension());
        }

        try (InputStream inputStream = openInputStream(source)) {
            Map<String, Object> metadata = source.getMetadata();
            return parser.parse(inputStream, metadata);
        } catch (Exception e) {
            RAGLogger.logError(getClass().getSimpleName(), "PARSE_ERROR",
                    "LOADER_PARSE_ERROR", source.getIdentifier(), e.
                            getMessage());
            throw new DocumentLoadingException("PARSE_FAILED", e);
        }
    }

    /**
     * In auto mode a new parser is created for each source from the detected type and the cached
     * merged config; in fixed mode the same parser instance is shared by all sources, including
     * parallel workers.
     */
    DocumentParser selectParser(SourceDescriptor source) {
        if (autoMode) {
            String parserType = detectParserType(source);
            Struct parserConfig = null;
            if (parserConfigs != null) {
                // computeIfAbsent builds the merged config at most once per parser type in this
                // map, even when parallel workers ask for the same type at the same time.
                parserConfig = perParserConfig.computeIfAbsent(parserType, type -> ParserConfig.getMergedConfigForParser(type, parserConfigs));
            }
            DocumentParser parser = parserRegistry.createParser(parserType, parserConfig);

            // Check if parser supports this file type
            String extension = source.getExtension();
            // A source with no extension is accepted by whatever parser was detected; only a
            // non-empty extension that the parser rejects leads to a null return.
            if (extension != null && !extension.isEmpty()
                    && !parser.supports(extension)) {
                RAGLogger.logWarn(getClass().getSimpleName(), "PARSER_MISMATCH",
                        "LOADER_PARSER_MISMATCH",
                        parserType, extension, source.getIdentifier());

                // Skip this file
                return null;
            }

            return parser;
        } else {
            return fixedParser;
        }
    }

    /**
     * Detect which parser to use based on source.
     * Can be overridden for custom detection logic.
     *
     * @param source The source descriptor
     * @return Parser type string
     */
    protected String detectParserType(SourceDescriptor source) {
        // Detection is based on the source identifier
        return ParserSelector.detectParserType(source.getIdentifier());
    }

    /**
     * Map MIME content-type to parser type.
     */
    protected String getParserTypeFromContentType(String contentType) {
        // Remove charset or other parameters if present
        String baseContentType = contentType.split(";")[0].trim().toLowerCase();
        return mappings.get(baseContentType);
    }

    /**
     * Enriches documents with user-provided metadata.
     *
     * @param documents Original documents
     * @param userMetadata User metadata to add
     * @return Enriched documents
     */
    protected List<CFDocument> enrichWithMetadata(List<CFDocument> documents, Struct userMetadata) {
        if (userMetadata == null || userMetadata.isEmpty()) {
            return documents;
        }

        Map<String, Object> enrichmentMap = new HashMap<>();
        // Keys are turned into strings here so that the enrichment map can be merged into each
        // document's string-keyed metadata.
        userMetadata.forEach((key, value) -> enrichmentMap.put(key.toString(), value));

        // Create new documents with enriched metadata
        return documents.stream().map(doc -> {
            Map<String, Object> newMetadata = new HashMap<>(doc.getMetadata());
            // putIfAbsent lets a document's own metadata win: with document metadata source=a.pdf
            // and user metadata source=x, author=y, the result keeps source=a.pdf and gains
            // author=y.
            enrichmentMap.forEach((key, value) -> newMetadata.putIfAbsent(key, value));
            return new CFDocument.Builder().text(doc.getText()).metadata(newMetadata).contentBlocks(doc.getContentBlocks())
                    .hasError(doc.hasError()).errorTrace(doc.getErrorTrace()).build();
        }).collect(Collectors.toList());
    }

    /**
     * Generate cache key for the operation config.
     */
    protected String generateCacheKey(DocumentLoadOperationConfig config) {
        StringBuilder key = new StringBuilder();
        key.append(getLoaderType()).append("|");
        key.append(autoMode ? "AUTO|" : "FIXED|");
        key.append(config.getPath());
        key.append("|").append(config.getRecursive());
        // Optional parts are added only when set, each with its own prefix such as "inc:" or
        // "maxSize:", so two configs that differ in which options are set give different keys.
        if (config.getPattern() != null) {
            key.append("|").append(config.getPattern());
        }
        if (config.getPatternType()!= null) {
            key.append("|").append(config.getPatternType());
        }
        if (config.getIncludePatterns() != null) {
            key.append("|inc:").append(config.getIncludePatterns());
        }
        if (config.getExcludePatterns() != null) {
            key.append("|exc:").append(config.getExcludePatterns());
        }
        if (config.getMaxFileSize() != null) {
            key.append("|maxSize:").append(config.getMaxFileSize());
        }
        if (config.getUserMetadata() != null && !config.getUserMetadata().isEmpty()) {
            key.append("|meta:").append(config.getUserMetadata());
        }
        return key.toString();
    }

    @Override
    public List<SourceDescriptor> discoverAllSources(Struct config) {
        checkNotClosed();
        DocumentLoadOperationConfig operationConfig = new DocumentLoadOperationConfig();
        ValidatorFiller.INSTANCE.fillObject(operationConfig, config, DocumentLoadOperationConsumer.INSTANCE.getConsumerMap());
        return discoverSources(operationConfig);
    }

    /**
     * Unlike loadDocumentsInternal, neither iterator path consults the document cache, applies
     * user metadata or updates the loader-wide counters.
     */
    @Override
    public DocumentIterator createDocumentIterator(Struct config) {
        checkNotClosed();

        DocumentLoadOperationConfig operationConfig = new DocumentLoadOperationConfig();
        ValidatorFiller.INSTANCE.fillObject(operationConfig, config,
                DocumentLoadOperationConsumer.INSTANCE.getConsumerMap());
        RAGLogger.logInfo(getClass().getSimpleName(), "CREATE_ITERATOR",
                "LOADER_ITERATOR_START", operationConfig.getPath());

        List<SourceDescriptor> sources = discoverSources(operationConfig);
        RAGLogger.logDebug(getClass().getSimpleName(), "CREATE_ITERATOR",
                "LOADER_ITERATOR_SOURCES_DISCOVERED", sources.size());
        // Only create specialized iterators if there's exactly one source
        // (for multiple files, the lazy loader can handle discovery)
        if (sources.size() == 1) {
            DocumentIterator specializedIterator = createSpecializedIterator(sources.get(0));
            if (specializedIterator != null) {
                return specializedIterator;
            }
        }
        return new LazyDocumentIterator(sources, operationConfig);
    }

    /**
     * Create a specialized iterator for sources that support lazy loading.
     * Returns null if no specialized iterator is available.
     *
     * @param source The source to create an iterator for
     * @return A specialized DocumentIterator or null
     */
    private DocumentIterator createSpecializedIterator(SourceDescriptor source) {
        String identifier = source.getIdentifier();
        int lastDot = identifier.lastIndexOf('.');
        if (lastDot < 0) {
            return null;
        }

        String extension = identifier.substring(lastDot).toLowerCase();
        try {
            switch (extension) {
            case ".zip":
                // The zip iterator is given a zip parser created from the global registry with the
                // merged zip config, so it does not depend on autoMode or on this loader's
                // parserRegistry.
                return new ZipDocumentIterator(VFSFileFactory.getInputStream(identifier), source.getMetadata(), (ZipDocumentParser) ParserRegistry.getInstance().createParser("zip",ParserConfig.getMergedConfigForParser("zip", parserConfigs)));

            case ".csv":
                return new CSVDocumentIterator(VFSFileFactory.getInputStream(identifier), source.getMetadata(), CSVParserConfig.fromStruct(ParserConfig.getMergedConfigForParser("csv", parserConfigs)));

            case ".json":
                JSONParserConfig config = JSONParserConfig.fromStruct(ParserConfig.getMergedConfigForParser("json", parserConfigs));
                // A .json file is streamed only in multi-document mode; otherwise null sends it to
                // the lazy iterator, which parses it as one document.
                if (!config.isMultiDocumentMode()) {
                    return null;
                }
                return new JSONDocumentIterator(VFSFileFactory.getInputStream(identifier), source.getMetadata(), config);

            case ".jsonl":
                // JSON Lines files always get the streaming JSON iterator, whatever the
                // multi-document setting.
                return new JSONDocumentIterator(VFSFileFactory.getInputStream(identifier), source.getMetadata(),
                        JSONParserConfig.fromStruct(ParserConfig.getMergedConfigForParser("json", parserConfigs)));
            default:
                return null;
            }
        } catch (FileNotFoundException e) {
            // A missing file surfaces as DocumentLoadingException carrying the path-not-found
            // message, with the original exception as cause.
            throw new DocumentLoadingException(RAGException.getMessage("FILESYSTEM_PATH_NOT_FOUND", e.getMessage()), e);
        }
    }

    @Override
    public long getTotalDocumentCount(Struct config) {
        checkNotClosed();
        DocumentLoadOperationConfig operationConfig = new DocumentLoadOperationConfig();
        ValidatorFiller.INSTANCE.fillObject(operationConfig, config, DocumentLoadOperationConsumer.INSTANCE.getConsumerMap());

        List<SourceDescriptor> sources = discoverSources(operationConfig);
        return sources.size();
    }

    @Override
    public Struct getStats() {
        checkNotClosed();
        Struct stats = new Struct();
        stats.put("loaderType", getLoaderType());
        stats.put("mode", autoMode ? "AUTO" : "FIXED");
        if (!autoMode) {
            stats.put("parserType", fixedParser.getClass().getSimpleName());
        }
        stats.put("cacheEnabled", enableCache);

        stats.put("documentsLoaded", documentsLoaded.get());
        stats.put("documentsFailed", documentsFailed.get());
        stats.put("documentsSkipped", documentsSkipped.get());
        stats.put("sourcesProcessed", sourcesProcessed.get());
        stats.put("sourcesFailed", sourcesFailed.get());
        stats.put("totalBytesProcessed", totalBytesProcessed.get());

        stats.put("cacheSize", documentCache.size());
        stats.put("cacheHits", cacheHits.get());
        stats.put("cacheMisses", cacheMisses.get());

        // Add parsing statistics
        if (autoMode) {
            // Get and add global parsing statistics
            Map<String, Integer> globalParserStats = ParserStatistics.getInstance()
                    .getGlobalStatistics();
            if (!globalParserStats.isEmpty()) {
                Struct parserStats = new Struct();
                globalParserStats.forEach((parser, count) -> parserStats.put(parser, count)
                );
                stats.put("parserUsage", parserStats);
            }

        }

        // Calculate cache hit rate as a percentage
        int totalCacheRequests = cacheHits.get() + cacheMisses.get();
        // The hit rate is a percentage of all cache lookups: 3 hits and 1 miss give 300.0 / 4 =
        // 75.00%; with no lookups it is 0.00%.
        double cacheHitRate = totalCacheRequests > 0 ? (cacheHits.get() * 100.0)
                / totalCacheRequests : 0.0;
        stats.put("cacheHitRate", String.format("%.2f%%", cacheHitRate));
        // Calculate success rate as a percentage
        int totalSources = sourcesProcessed.get();
        // Success is measured per source: 10 processed and 2 failed give (10 - 2) * 100.0 / 10 =
        // 80.00%; with no sources it is 0.00%.
        double successRate = totalSources > 0 ? ((totalSources - sourcesFailed.get())
                * 100.0) / totalSources : 0.0;
        stats.put("successRate", String.format("%.2f%%", successRate));
        stats.put("closed", closed.get());
        return stats;
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call clear the cache and log, so repeated or
        // concurrent close calls are harmless.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        documentCache.clear();
        RAGLogger.logInfo(getClass().getSimpleName(), "CLOSE", "LOADER_CLOSED");
    }

    /**
     * Guard used by the public entry points; loadDocument itself does not call it.
     */
    protected void checkNotClosed() {
        if (closed.get()) {
            throw new IllegalStateException(RAGException.getMessage("LOADER_CLOSED"));
        }
    }

    /**
     * Lazy document iterator that loads sources one at a time on-demand.
     * Automatically expands MultiDocument instances (e.g., from ZIP files),
     * buffering the remaining children for subsequent calls.
     */
    private class LazyDocumentIterator implements DocumentIterator {

        private final List<SourceDescriptor> sources;
        private final DocumentLoadOperationConfig config;
        private final long startTime;
        /**
         * Holds children of the last multi-document not yet returned; next always drains it before
         * touching further sources.
         */
        private final Deque<CFDocument> expandedBuffer = new ArrayDeque<>(); // Buffer for expanded documents
        /**
         * Index of the next source to load, advanced before loading so that a failing source is
         * not retried.
         */
        private int currentIndex = 0;

        // Track iterator-specific statistics (independent of parent loader)
        class InnerStats {
            private long  sourceLoaded = 0;
            private long  documentsFailed = 0;
            private long  documentsSkipped = 0;
            private long  documentsLoaded = 0;
            private long  totalBytesProcessed = 0;
        }
        InnerStats iteratorStats = new InnerStats();

        LazyDocumentIterator(List<SourceDescriptor> sources, DocumentLoadOperationConfig config) {
            this.sources = sources;
            this.config = config;
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public boolean hasNext() {
            // True while queued children remain or sources are left unread.
            return !expandedBuffer.isEmpty() || currentIndex < sources.size();
        }

        @Override
        public CFDocument next() {
            if (!expandedBuffer.isEmpty()) {
                return expandedBuffer.poll();
            }

            if (!hasNext()) {
                throw new NoSuchElementException(
                        RAGException.getMessage("NO_MORE_DOCUMENTS"));
            }

            while (currentIndex < sources.size()) {
                // Each source counts towards sourceLoaded as soon as it is taken, whether or not
                // it loads.
                SourceDescriptor source = sources.get(currentIndex++);
                iteratorStats.sourceLoaded++;

                try {
                    CFDocument document = loadDocument(source);

                    // If it's a MultiDocument (e.g., from ZIP), expand it
                    if (document instanceof MultiDocument) {
                        List<CFDocument> children = ((MultiDocument)document).getDocuments();
                        // All children of a multi-document count as loaded when it is unpacked,
                        // before most of them have been returned.
                        iteratorStats.documentsLoaded += children.size();
                        iteratorStats.totalBytesProcessed += DocumentExpander.calculateTotalBytes(document);


                        // An empty multi-document produces nothing, so the loop moves on to the
                        // next source instead of returning.
                        if (children.isEmpty()) {
                            // Empty MultiDocument, skip to next source
                            continue;
                        }

                        // Children from index 1 on are queued in order; child 0 is returned at
                        // once, so a three-entry archive yields entry 0 now and entries 1 and 2 on
                        // the next two calls.
                        for (int i = 1; i < children.size(); i++) {
                            expandedBuffer.add(children.get(i));
                        }
                        return children.get(0);
                    }

                    // A null list is passed because the document is returned directly; the call is
                    // used only for its statistics.
                    DocumentExpander.DocStatistics stat = DocumentExpander.addExpanded(
                            null, document);

                    iteratorStats.documentsFailed += stat.getFailed();
                    iteratorStats.documentsSkipped += stat.getSkipped();
                    iteratorStats.documentsLoaded += stat.getProcessed();
                    iteratorStats.totalBytesProcessed += stat.getTotalBytesProcessed();
                    return document;
                } catch (Exception e) {
                    // Track failed documents in iterator stats
                    iteratorStats.documentsFailed++;

                    RAGLogger.logError(getClass().getSimpleName(), "ITERATOR_ERROR",
                            "LOADER_ITERATOR_ERROR", source.getIdentifier(), e.getMessage());

                    // Return error document instead of throwing exception
                    return new CFDocument.Builder()
                            .text("")
                            .metadata(source.getMetadata())
                            .addMetadata("source", source.getIdentifier())
                            .hasError(true)
                            .errorTrace(new ExceptionScope(e))
                            .build();
                }
            }

            // No more sources and no buffered documents
            throw new NoSuchElementException(
                    RAGException.getMessage("NO_MORE_DOCUMENTS"));
        }

        @Override
        public long getEstimatedTotal() {
            return sources.size();
        }

        @Override
        public long getLoadedCount() {
            // Return iterator-specific loaded count
            return iteratorStats.documentsLoaded;
        }

        @Override
        public long getSourceProcessed(){
            return iteratorStats.sourceLoaded;
        }

        @Override
        public long getFailedCount() {
            // Return iterator-specific failed count
            return iteratorStats.documentsFailed;
        }

        @Override
        public long getSkippedCount() {
            // Return iterator-specific skipped count
            return iteratorStats.documentsSkipped;
        }

        @Override
        public long getActualDocumentCount() {
            return iteratorStats.documentsLoaded;
        }

        @Override
        public void close() throws Exception {

            // Clean up expanded buffer
            expandedBuffer.clear();

            // Log session summary
            long duration = System.currentTimeMillis() - startTime;
            long totalDiscovered = sources.size();

            RAGLogger.logInfo(getClass().getSimpleName(), "ITERATOR",
                    "LOADER_ITERATOR_CLOSED",
                    iteratorStats.documentsLoaded,  // Actual documents loaded/processed
                    iteratorStats.documentsSkipped,
                    iteratorStats.documentsFailed,
                    totalDiscovered,  // Discovered sources for context
                    duration);
        }

    }

    /**
     * Describes one loadable source: its identifier, which parser detection and error documents
     * use, plus an optional extension, content type, size and metadata.
     */
    public static class SourceDescriptor {

        private final String identifier;
        private String extension;
        private String contentType;
        private String contentDispositionFileName;
        private final Long size;
        private final Map<String, Object> metadata;

        public SourceDescriptor(String identifier, String extension) {
            // The short form starts with an empty mutable metadata map and no content type or
            // size.
            this(identifier, extension, null, null, new HashMap<>());
        }

        /**
         * metadata must not be null, because getMetadata copies it and copying a null map throws
         * NullPointerException.
         */
        public SourceDescriptor(String identifier, String extension,
                String contentType, Long size, Map<String, Object> metadata) {
            this.identifier = identifier;
            this.extension = extension;
            this.contentType = contentType;
            this.size = size;
            this.metadata = metadata;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getExtension() {
            return extension;
        }

        public String getContentType() {
            return contentType;
        }

        public Long getSize() {
            return size;
        }

        public Map<String, Object> getMetadata() {
            // Returns a copy, so documents built from it and the "source" entry added to error
            // documents never change the descriptor's own map.
            return new HashMap<>(metadata);
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public String getContentDispositionFileName() {
            return contentDispositionFileName;
        }

        public void setContentDispositionFileName(String contentDispositionFileName) {
            this.contentDispositionFileName = contentDispositionFileName;
        }

    }
}
