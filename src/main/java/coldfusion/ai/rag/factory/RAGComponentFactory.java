/*
 * Builds the pieces of a retrieval-augmented generation pipeline from ColdFusion structs or typed
 * config objects: document loaders with parsers, document splitters, embedding models and stores,
 * ingestors, content retrievers and UDF-backed transformers. Struct entry points fill a config
 * object through ValidatorFiller and then hand it to the typed overload, which picks the concrete
 * implementation by a type string. Splitter types resolve through a static registry of lambdas,
 * and each lambda calls back into the singleton. Splitters other than regex are memoised in a
 * concurrent map keyed by their parameters, so equal configs share one instance. Retriever
 * creation branches on whether the struct holds a "vectorStore" key, choosing a ColdFusion-native
 * retriever or a LangChain4j one.
 */
package coldfusion.ai.rag.factory;

import coldfusion.ai.data.adapter.LangChain4jAdapter;
import coldfusion.ai.data.ingest.InternalEmbeddingStoreIngestor;
import coldfusion.ai.data.ingest.impl.CFVectorStoreIngestor;
import coldfusion.ai.data.ingest.impl.DefaultEmbeddingStoreIngestor;
import coldfusion.ai.data.loader.DocumentLoader;
import coldfusion.ai.data.loader.DocumentLoaderWrapper;
import coldfusion.ai.data.loader.InternalDocumentLoader;
import coldfusion.ai.data.loader.config.URLRequestOptions;
import coldfusion.ai.data.loader.impl.FileSystemDocumentLoader;
import coldfusion.ai.data.loader.impl.URLDocumentLoader;
import coldfusion.ai.data.parser.DocumentParser;
import coldfusion.ai.data.parser.ParserRegistry;
import coldfusion.ai.data.parser.config.ParserConfig;
import coldfusion.ai.data.splitter.DocumentSplitter;
import coldfusion.ai.data.splitter.DocumentSplitterWrapper;
import coldfusion.ai.data.splitter.InternalDocumentSplitter;
import coldfusion.ai.data.splitter.impl.CharacterSplitter;
import coldfusion.ai.data.splitter.impl.LineSplitter;
import coldfusion.ai.data.splitter.impl.ParagraphSplitter;
import coldfusion.ai.data.splitter.impl.RecursiveCharacterTextSplitter;
import coldfusion.ai.data.splitter.impl.RegexSplitter;
import coldfusion.ai.data.splitter.impl.SentenceSplitter;
import coldfusion.ai.data.splitter.impl.WordSplitter;
import coldfusion.ai.llm.modelwrapper.chatmodel.CFChatModel;
import coldfusion.ai.llm.modelwrapper.embeddingmodel.CFEmbeddingModel;
import coldfusion.ai.rag.consumer.DocumentLoaderConfigConsumer;
import coldfusion.ai.rag.consumer.DocumentSplitterConfigConsumer;
import coldfusion.ai.rag.consumer.DocumentTransformerConfigConsumer;
import coldfusion.ai.rag.consumer.TextSegmentTransformerConfigConsumer;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.model.DocumentLoaderConfig;
import coldfusion.ai.rag.model.DocumentSplitterConfig;
import coldfusion.ai.rag.model.IngestorConfig;
import coldfusion.ai.rag.retrieval.CFContentRetriever;
import coldfusion.ai.rag.retrieval.LangChain4jContentRetrieverAdapter;
import coldfusion.ai.rag.retriever.CFVectorStoreContentRetriever;
import coldfusion.ai.rag.udf.CFUDFDocumentTransformer;
import coldfusion.ai.rag.udf.CFUDFTextSegmentTransformer;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.ai.util.VectorStoreExtractor;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.vectorstore.common.BaseVectorStoreClient;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.rag.content.retriever.ContentRetriever;
import dev.langchain4j.rag.content.retriever.EmbeddingStoreContentRetriever;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A single instance is reached through getInstance(), and the class is final with a private
 * constructor. The class-level suppression covers the unchecked casts to Map<String, Object> and
 * EmbeddingStore<TextSegment> made on values taken out of structs.
 */
@SuppressWarnings("unchecked")
public final class RAGComponentFactory {

private final Map<LoaderCacheKey, InternalDocumentLoader> loaderCache = new ConcurrentHashMap<>();

/**
 * Maps splitter parameters to a built splitter, and the map is shared by every caller of the
 * singleton. A ConcurrentHashMap lets request threads read and insert at the same time, and
 * computeIfAbsent keeps one instance per key.
 */
private final Map<SplitterCacheKey, InternalDocumentSplitter> splitterCache = new ConcurrentHashMap<>();

private static class LoaderCacheKey {
    private final String loaderType;
    private final String parserType;
    private final int cachedHashCode;

    LoaderCacheKey(String loaderType, String parserType) {
        this.loaderType = loaderType;
        this.parserType = parserType;
        this.cachedHashCode = computeHashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        LoaderCacheKey that = (LoaderCacheKey) o;

        if (cachedHashCode != that.cachedHashCode)
            return false;

        return loaderType.equals(that.loaderType) &&
                parserType.equals(that.parserType);
    }

    @Override
    public int hashCode() {
        return cachedHashCode;
    }

    private int computeHashCode() {
        return Objects.hash(loaderType, parserType);
    }

    @Override
    public String toString() {
        return String.format("LoaderCacheKey{loader=%s, parser=%s}",
                loaderType, parserType);
    }
}

/**
 * Value key for splitterCache. Its equality covers the splitter type, the chunk sizes, the
 * contents of the separators array, the regex pattern and the line and word limits. Callers that
 * do not use a field pass null or 0 for it, so the unused fields always match.
 */
private static class SplitterCacheKey {
    private final String splitterType;
    private final int chunkSize;
    private final int chunkOverlap;
    private final String[] separators;
    private final String regexPattern;
    private final int maxLines;
    private final int overlapLines;
    private final int maxWords;
    private final int overlapWords;
    /**
     * The hash is computed once in the constructor and stored, so every field must stay unchanged
     * after construction or map lookups would miss.
     */
    private final int cachedHashCode;

    SplitterCacheKey(String splitterType, int chunkSize, int chunkOverlap,
                    String[] separators, String regexPattern,
                    int maxLines, int overlapLines, int maxWords, int overlapWords) {
        this.splitterType = splitterType;
        this.chunkSize = chunkSize;
        this.chunkOverlap = chunkOverlap;
        // The array reference is kept as given rather than copied. If its elements are changed
        // after the key is stored, they would no longer agree with cachedHashCode.
        this.separators = separators;
        this.regexPattern = regexPattern;
        this.maxLines = maxLines;
        this.overlapLines = overlapLines;
        this.maxWords = maxWords;
        this.overlapWords = overlapWords;
        this.cachedHashCode = computeHashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SplitterCacheKey that = (SplitterCacheKey) o;

        // Comparing the stored hashes first rejects most unequal keys cheaply, before the
        // element-by-element array check.
        if (cachedHashCode != that.cachedHashCode)
            return false;

        // Arrays.equals compares separators by content, so two configs that pass different arrays
        // holding the same strings in the same order map to the same cached splitter.
        // Objects.equals treats two null regex patterns as equal.
        return splitterType.equals(that.splitterType) &&
               chunkSize == that.chunkSize &&
               chunkOverlap == that.chunkOverlap &&
               Arrays.equals(separators, that.separators) &&
               java.util.Objects.equals(regexPattern, that.regexPattern) &&
               maxLines == that.maxLines &&
               overlapLines == that.overlapLines &&
               maxWords == that.maxWords &&
               overlapWords == that.overlapWords;
    }

    @Override
    public int hashCode() {
        return cachedHashCode;
    }

    /**
     * Standard 31-multiplier hash over the same fields equals() compares. Arrays.hashCode is used
     * so that it agrees with Arrays.equals on content, and a null regexPattern contributes 0.
     */
    private int computeHashCode() {
        int result = splitterType.hashCode();
        result = 31 * result + chunkSize;
        result = 31 * result + chunkOverlap;
        result = 31 * result + Arrays.hashCode(separators);
        result = 31 * result + (regexPattern != null ? regexPattern.hashCode() : 0);
        result = 31 * result + maxLines;
        result = 31 * result + overlapLines;
        result = 31 * result + maxWords;
        result = 31 * result + overlapWords;
        return result;
    }

    @Override
    public String toString() {
        // Reports only the number of separators rather than their text, so a null array and an
        // empty array both print 0.
        return String.format("SplitterCacheKey{type=%s, chunkSize=%d, chunkOverlap=%d, " +
                        "separators=%d, maxLines=%d, overlapLines=%d, maxWords=%d, overlapWords=%d}",
                splitterType, chunkSize, chunkOverlap,
                separators != null ? separators.length : 0,
                maxLines, overlapLines, maxWords, overlapWords);
    }
}

/**
 * Builds one splitter kind from a filled DocumentSplitterConfig. It is the value type of
 * SPLITTER_REGISTRY.
 */
@FunctionalInterface
private interface SplitterFactory {
    InternalDocumentSplitter create(DocumentSplitterConfig config);
}

/**
 * Keys are the lower-cased splitterType values that createInternalDocumentSplitter accepts. Its
 * key set also makes up the list of supported types written to the error log.
 */
private static final Map<String, SplitterFactory> SPLITTER_REGISTRY = new ConcurrentHashMap<>();

static {
    // Each lambda calls getInstance() only when it runs, not while the static block runs. This
    // way, filling the registry during class initialisation does not also force SingletonHolder to
    // build the instance.
    SPLITTER_REGISTRY.put("recursive", config -> getInstance().createRecursiveCharacterTextSplitterInternal(config));
    SPLITTER_REGISTRY.put("paragraph", config -> getInstance().createParagraphSplitterInternal(config));
    SPLITTER_REGISTRY.put("sentence", config -> getInstance().createSentenceSplitterInternal(config));
    SPLITTER_REGISTRY.put("line", config -> getInstance().createLineSplitterInternal(config));
    SPLITTER_REGISTRY.put("character", config -> getInstance().createCharacterSplitterInternal(config));
    SPLITTER_REGISTRY.put("word", config -> getInstance().createWordSplitterInternal(config));
    SPLITTER_REGISTRY.put("regex", config -> getInstance().createRegexSplitterInternal(config));
}

private RAGComponentFactory() {
    RAGLogger.logDebug("RAGComponentFactory", "INIT", "FACTORY_SINGLETON_CREATED");
}

/**
 * The holder class is initialised by the JVM on the first getInstance() call, which gives lazy and
 * thread-safe creation of the single instance without explicit locking.
 */
private static class SingletonHolder {
    private static final RAGComponentFactory INSTANCE = new RAGComponentFactory();
}

public static RAGComponentFactory getInstance() {
    return SingletonHolder.INSTANCE;
}

/**
 * Always throws, so the singleton cannot be duplicated through clone().
 */
@Override
protected Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException(
            RAGException.getMessage("SINGLETON_CLONE_NOT_ALLOWED", "RAGComponentFactory"));
}

/**
 * Public entry that returns the internal loader built from the struct, wrapped in
 * DocumentLoaderWrapper.
 */
public DocumentLoader createDocumentLoader(Struct config) {
    var internalLoader = createInternalDocumentLoader(config);
    return new DocumentLoaderWrapper(internalLoader);
}

/**
 * Fills a fresh DocumentLoaderConfig from the struct using the loader consumer map, then delegates
 * to the typed overload.
 */
public InternalDocumentLoader createInternalDocumentLoader(Struct configStruct) {

    DocumentLoaderConfig config = new DocumentLoaderConfig();
    ValidatorFiller.INSTANCE.fillObject(config, configStruct,
            DocumentLoaderConfigConsumer.INSTANCE.getConsumerMap());

    return createInternalDocumentLoader(config);
}

/**
 * Dispatches on sourceType, and it is the only place in this class that chooses between the
 * file-system and URL loaders.
 */
public InternalDocumentLoader createInternalDocumentLoader(DocumentLoaderConfig config) {

    RAGLogger.logDebug("RAGComponentFactory", "CREATE_LOADER", "FACTORY_CREATING_LOADER", config.getSourceType());

    // The match ignores case, so "FileSystem" and "URL" are accepted. A null sourceType matches
    // neither branch, because equalsIgnoreCase(null) returns false, and it falls through to the
    // exception.
    if ("filesystem".equalsIgnoreCase(config.getSourceType())) {
        return createFileSystemLoader(config);
    } else if ("url".equalsIgnoreCase(config.getSourceType())) {
        return createUrlLoader(config);
    }

    // Any sourceType other than filesystem or url ends here with LOADER_TYPE_UNKNOWN, which
    // carries the offending value.
    throw new IllegalArgumentException(
            RAGException.getMessage("LOADER_TYPE_UNKNOWN", config.getSourceType()));
}

/**
 * A new loader is built on every call. For parserType "auto" (case-insensitive), the loader's own
 * factory is used. Otherwise a parser is created up front, so an unknown parser type fails here
 * before any loader exists.
 */
private InternalDocumentLoader getOrCreateFileSystemLoader(String parserType, Struct parserConfigs) {

    if ("auto".equalsIgnoreCase(parserType)) {
        RAGLogger.logInfo("RAGComponentFactory", "CREATE_LOADER", "FACTORY_CREATING_AUTO_LOADER");
        // The auto loader still receives parserConfigs, so per-parser settings apply to whichever
        // parser it uses.
        return FileSystemDocumentLoader.createAutoLoader(false, parserConfigs);
    }

    // Throws IllegalArgumentException if parserType is not registered.
    DocumentParser parser = createDocumentParser(parserType, parserConfigs);

    return new FileSystemDocumentLoader(parser, false, parserConfigs);
}

/**
 * Mirrors the file-system path, but also passes the request options from the config to both the
 * auto loader and the explicit-parser loader.
 */
private InternalDocumentLoader getOrCreateUrlLoader(String parserType, Struct parserConfigs, URLRequestOptions requestOptions) {

    if ("auto".equalsIgnoreCase(parserType)) {
        RAGLogger.logInfo("RAGComponentFactory", "CREATE_LOADER", "FACTORY_CREATING_AUTO_URL_LOADER");
        return URLDocumentLoader.createAutoLoader(false, parserConfigs, requestOptions);
    }

    RAGLogger.logInfo("RAGComponentFactory", "CREATE_LOADER", "FACTORY_CREATING_URL_LOADER", parserType);
    DocumentParser parser = createDocumentParser(parserType, parserConfigs);
    return new URLDocumentLoader(parser, false, parserConfigs, requestOptions);
}

/**
 * Reads the parser type and parser settings off the config and passes them on to
 * getOrCreateFileSystemLoader.
 */
private InternalDocumentLoader createFileSystemLoader(DocumentLoaderConfig config) {
    String parserType = config.getParserType();
    Struct parserConfigs = config.getParserConfigs();
    return getOrCreateFileSystemLoader(parserType, parserConfigs);
}

/**
 * Same as createFileSystemLoader, and it also forwards config.getRequestOptions() for the URL
 * fetches.
 */
private InternalDocumentLoader createUrlLoader(DocumentLoaderConfig config) {
    String parserType = config.getParserType();
    Struct parserConfigs = config.getParserConfigs();
    return getOrCreateUrlLoader(parserType, parserConfigs, config.getRequestOptions());
}

/**
 * Looks up the parser in ParserRegistry after merging the caller's parserConfigs through
 * ParserConfig.getMergedConfigForParser for that type. The registry receives the merged struct,
 * not the raw one.
 */
private DocumentParser createDocumentParser(String parserType, Struct parserConfigs) {

    RAGLogger.logDebug("RAGComponentFactory", "CREATE_PARSER", "FACTORY_CREATING_PARSER", parserType);

    ParserRegistry registry = ParserRegistry.getInstance();

    // The registration check comes before the merge, so an unknown type reports
    // PARSER_TYPE_UNKNOWN rather than failing inside the config merge or parser creation.
    if (!registry.isRegistered(parserType)) {
        throw new IllegalArgumentException(
                RAGException.getMessage("PARSER_TYPE_UNKNOWN", parserType)
        );
    }

    //Get merged config using ParserConfig
    Struct mergedConfigForParser = ParserConfig.getMergedConfigForParser(parserType, parserConfigs);

    //Pass merged config to ParserRegistry
    DocumentParser parser = registry.createParser(parserType, mergedConfigForParser);

    RAGLogger.logDebug("RAGComponentFactory", "CREATE_PARSER",
            "Parser created: " + parser.getClass().getSimpleName());

    return parser;
}

/**
 * Public entry that returns the internal splitter built from the struct, wrapped in
 * DocumentSplitterWrapper.
 */
public DocumentSplitter createDocumentSplitter(Struct config) {
    var internalSplitter = createInternalDocumentSplitter(config);
    return new DocumentSplitterWrapper(internalSplitter);
}

/**
 * Fills a DocumentSplitterConfig from the struct, then validates it and builds the splitter
 * through the typed overload.
 */
public InternalDocumentSplitter createInternalDocumentSplitter(Struct config) {

    RAGLogger.logDebug("RAGComponentFactory", "CREATE_SPLITTER", "FACTORY_CREATING_SPLITTER");

    DocumentSplitterConfig splitterConfig = new DocumentSplitterConfig();

    // The try covers both filling and building. Validation errors, unknown splitter types and
    // failures inside splitter constructors all end up in the single catch below.
    try {
        ValidatorFiller.INSTANCE.fillObject(splitterConfig, config,
                DocumentSplitterConfigConsumer.INSTANCE.getConsumerMap());

        return createInternalDocumentSplitter(splitterConfig);

    } catch (Exception e) {
        RAGLogger.logError("RAGComponentFactory", "CREATE_SPLITTER", "FACTORY_VALIDATION_ERROR", e, e.getMessage());
        // Every failure is logged with its cause and rethrown as an unchecked RuntimeException,
        // with the original message embedded through SPLIT_INVALID_CONFIG. Callers of this
        // overload therefore see one exception type.
        throw new RuntimeException(
                RAGException.getMessage("SPLIT_INVALID_CONFIG", e.getMessage()), e);
    }
}

/**
 * Validates the config, lower-cases its type and calls the matching registry factory. Cached
 * splitter types may return an instance that is already shared with other callers.
 */
public InternalDocumentSplitter createInternalDocumentSplitter(DocumentSplitterConfig splitterConfig) {

    validateSplitterConfig(splitterConfig);

    // Lower-casing makes the lookup case-insensitive, so "Recursive" resolves to the "recursive"
    // entry.
    String splitterType = splitterConfig.getSplitterType().toLowerCase();

    SplitterFactory factory = SPLITTER_REGISTRY.get(splitterType);

    // An unsupported type is logged together with the comma-joined registry keys, so the log shows
    // what would have been accepted. The exception itself carries only the rejected type.
    if (factory == null) {
        String supportedTypes = String.join(", ", SPLITTER_REGISTRY.keySet());

        RAGLogger.logError("RAGComponentFactory", "CREATE_SPLITTER", "FACTORY_UNSUPPORTED_SPLITTER", null, splitterType, supportedTypes);
        throw new IllegalArgumentException(
                RAGException.getMessage("SPLITTER_TYPE_UNKNOWN", splitterType));
    }

    // Runs the lambda, which calls the matching create*Internal method on the singleton.
    return factory.create(splitterConfig);
}

/**
 * Checks that regexPattern is present exactly when the type is regex and that separators are given
 * only with the recursive type. The type is lower-cased here, the same way it is in
 * createInternalDocumentSplitter.
 */
private void validateSplitterConfig(DocumentSplitterConfig config) {
    String splitterType = config.getSplitterType().toLowerCase();
    String regexPattern = config.getRegexPattern();
    String[] separators = config.getSeparators();

    // For regex, a blank or whitespace-only pattern is refused. The pattern is then compiled once,
    // so a malformed expression such as "(" fails here with the PatternSyntaxException as its
    // cause instead of failing later during splitting.
    if ("regex".equals(splitterType)) {
        if (regexPattern == null || regexPattern.trim().isEmpty()) {
            throw new IllegalArgumentException(
                "regexPattern is required for regex splitter type");
        }

        try {
            Pattern.compile(regexPattern);
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException(
                "Invalid regex pattern '" + regexPattern + "': " + e.getMessage(), e);
        }
    }

    // Any non-null pattern is refused for other types, even an empty one. For example, type
    // "sentence" with regexPattern "" throws.
    if (regexPattern != null && !"regex".equals(splitterType)) {
        throw new IllegalArgumentException(
            "regexPattern can only be used with splitterType='regex', not '" + splitterType + "'");
    }

    // A null or zero-length separators array is allowed for every type. Type "word" with
    // separators ["\n"] throws, while type "recursive" with the same array passes.
    if (separators != null && separators.length > 0 && !"recursive".equals(splitterType)) {
        throw new IllegalArgumentException(
            "separators can only be used with splitterType='recursive', not '" + splitterType + "'");
    }
}

/**
 * The only splitter whose cache key includes separators. Two configs with chunkSize 1000, overlap
 * 200 and equal separator arrays get the same RecursiveCharacterTextSplitter instance.
 */
private InternalDocumentSplitter createRecursiveCharacterTextSplitterInternal(DocumentSplitterConfig config) {
    int chunkSize = config.getChunkSize();
    int chunkOverlap = config.getChunkOverlap();
    String[] separators = config.getSeparators();

    SplitterCacheKey cacheKey = new SplitterCacheKey(
            "recursive", chunkSize, chunkOverlap, separators, null, 0, 0, 0, 0);

    // The plain get is a fast path for keys already in the cache and logs the reuse.
    // computeIfAbsent below still handles the race when two threads miss at once.
    InternalDocumentSplitter cachedSplitter = splitterCache.get(cacheKey);
    if (cachedSplitter != null) {
        RAGLogger.logDebug("RAGComponentFactory", "CREATE_SPLITTER", "FACTORY_REUSING_CACHED_SPLITTER",
                cacheKey.toString());
        return cachedSplitter;
    }

    // The creation log inside the lambda runs only when a new splitter is actually stored. A
    // thread that loses the race gets the winner's instance without logging.
    return splitterCache.computeIfAbsent(cacheKey, key -> {
        RAGLogger.logInfo("RAGComponentFactory", "CREATE_SPLITTER", "SPLITTER_RECURSIVE_CREATED",
                chunkSize, chunkOverlap, separators != null ? separators.length : 0);
        return new RecursiveCharacterTextSplitter(chunkSize, chunkOverlap, separators);
    });
}

/**
 * Cached only by chunkSize and chunkOverlap, with separators and pattern passed as null and the
 * line and word limits as 0.
 */
private InternalDocumentSplitter createParagraphSplitterInternal(DocumentSplitterConfig config) {
    int chunkSize = config.getChunkSize();
    int chunkOverlap = config.getChunkOverlap();

    // The "paragraph" type string in the key keeps this splitter apart from other types that use
    // the same sizes, such as a sentence splitter with chunkSize 500 and overlap 50.
    SplitterCacheKey cacheKey = new SplitterCacheKey(
            "paragraph", chunkSize, chunkOverlap, null, null, 0, 0, 0, 0);

    InternalDocumentSplitter cachedSplitter = splitterCache.get(cacheKey);
    if (cachedSplitter != null) {
        RAGLogger.logDebug("RAGComponentFactory", "CREATE_SPLITTER", "FACTORY_REUSING_CACHED_SPLITTER",
                cacheKey.toString());
        return cachedSplitter;
    }

    return splitterCache.computeIfAbsent(cacheKey, key -> {
        RAGLogger.logInfo("RAGComponentFactory", "CREATE_SPLITTER", "SPLITTER_PARAGRAPH_CREATED",
                chunkSize, chunkOverlap);
        return new ParagraphSplitter(chunkSize, chunkOverlap);
    });
}

/**
 * Same lookup and insertion as the paragraph splitter, keyed under "sentence".
 */
private InternalDocumentSplitter createSentenceSplitterInternal(DocumentSplitterConfig config) {
    int chunkSize = config.getChunkSize();
    int chunkOverlap = config.getChunkOverlap();

    SplitterCacheKey cacheKey = new SplitterCacheKey(
            "sentence", chunkSize, chunkOverlap, null, null, 0, 0, 0, 0);

    InternalDocumentSplitter cachedSplitter = splitterCache.get(cacheKey);
    if (cachedSplitter != null) {
        RAGLogger.logDebug("RAGComponentFactory", "CREATE_SPLITTER", "FACTORY_REUSING_CACHED_SPLITTER",
                cacheKey.toString());
        return cachedSplitter;
    }

    return splitterCache.computeIfAbsent(cacheKey, key -> {
        RAGLogger.logInfo("RAGComponentFactory", "CREATE_SPLITTER", "SPLITTER_SENTENCE_CREATED",
                chunkSize, chunkOverlap);
        return new SentenceSplitter(chunkSize, chunkOverlap);
    });
}

/**
 * Keyed under "line". maxLines and overlapLines are passed as 0, so chunkSize and chunkOverlap
 * alone decide whether an instance is reused.
 */
private InternalDocumentSplitter createLineSplitterInternal(DocumentSplitterConfig config) {
    int chunkSize = config.getChunkSize();
    int chunkOverlap = config.getChunkOverlap();

    SplitterCacheKey cacheKey = new SplitterCacheKey(
            "line", chunkSize, chunkOverlap, null, null, 0, 0, 0, 0);

    InternalDocumentSplitter cachedSplitter = splitterCache.get(cacheKey);
    if (cachedSplitter != null) {
        RAGLogger.logDebug("RAGComponentFactory", "CREATE_SPLITTER", "FACTORY_REUSING_CACHED_SPLITTER",
                cacheKey.toString());
        return cachedSplitter;
    }

    return splitterCache.computeIfAbsent(cacheKey, key -> {
        RAGLogger.logInfo("RAGComponentFactory", "CREATE_SPLITTER", "SPLITTER_LINE_CREATED",
                chunkSize, chunkOverlap);
        return new LineSplitter(chunkSize, chunkOverlap);
    });
}

/**
 * Keyed under "character" with the chunk size and overlap, then built through computeIfAbsent on a
 * cache miss.
 */
private InternalDocumentSplitter createCharacterSplitterInternal(DocumentSplitterConfig config) {
    int chunkSize = config.getChunkSize();
    int chunkOverlap = config.getChunkOverlap();

    SplitterCacheKey cacheKey = new SplitterCacheKey(
            "character", chunkSize, chunkOverlap, null, null, 0, 0, 0, 0);

    InternalDocumentSplitter cachedSplitter = splitterCache.get(cacheKey);
    if (cachedSplitter != null) {
        RAGLogger.logDebug("RAGComponentFactory", "CREATE_SPLITTER", "FACTORY_REUSING_CACHED_SPLITTER",
                cacheKey.toString());
        return cachedSplitter;
    }

    return splitterCache.computeIfAbsent(cacheKey, key -> {
        RAGLogger.logInfo("RAGComponentFactory", "CREATE_SPLITTER", "SPLITTER_CHARACTER_CREATED",
                chunkSize, chunkOverlap);
        return new CharacterSplitter(chunkSize, chunkOverlap);
    });
}

/**
 * Keyed under "word". maxWords and overlapWords are set to 0, so only chunkSize and chunkOverlap
 * distinguish instances.
 */
private InternalDocumentSplitter createWordSplitterInternal(DocumentSplitterConfig config) {
    int chunkSize = config.getChunkSize();
    int chunkOverlap = config.getChunkOverlap();

    SplitterCacheKey cacheKey = new SplitterCacheKey(
            "word", chunkSize, chunkOverlap, null, null, 0, 0, 0, 0);

    InternalDocumentSplitter cachedSplitter = splitterCache.get(cacheKey);
    if (cachedSplitter != null) {
        RAGLogger.logDebug("RAGComponentFactory", "CREATE_SPLITTER", "FACTORY_REUSING_CACHED_SPLITTER",
                cacheKey.toString());
        return cachedSplitter;
    }

    return splitterCache.computeIfAbsent(cacheKey, key -> {
        RAGLogger.logInfo("RAGComponentFactory", "CREATE_SPLITTER", "SPLITTER_WORD_CREATED",
                chunkSize, chunkOverlap);
        return new WordSplitter(chunkSize, chunkOverlap);
    });
}

/**
 * Unlike the other types, this one does not go through splitterCache. Each call builds and logs a
 * new RegexSplitter, even for an identical pattern and sizes.
 */
private InternalDocumentSplitter createRegexSplitterInternal(DocumentSplitterConfig config) {
    String regexPattern = config.getRegexPattern();
    int chunkSize = config.getChunkSize();
    int chunkOverlap = config.getChunkOverlap();

    RAGLogger.logInfo("RAGComponentFactory", "CREATE_SPLITTER", "SPLITTER_REGEX_CREATED",
            regexPattern, chunkSize, chunkOverlap);

    // The pattern reaching this point has already been checked as non-blank and compilable by
    // validateSplitterConfig.
    return new RegexSplitter(regexPattern, chunkSize, chunkOverlap);
}

/**
 * Takes the model from options["embeddingModel"]. A CFEmbeddingModel wrapper is unwrapped to its
 * LangChain4j model, and a plain EmbeddingModel is returned as is.
 */
public EmbeddingModel createEmbeddingModel(Struct options) {
    if (options != null && options.containsKey("embeddingModel")) {
        Object providedModel = options.get("embeddingModel");

        if (providedModel instanceof coldfusion.ai.llm.modelwrapper.embeddingmodel.CFEmbeddingModel) {
            CFLogs.SERVER_LOG.info("[RAGComponentFactory] Using provided CF embedding model");
            return ((coldfusion.ai.llm.modelwrapper.embeddingmodel.CFEmbeddingModel) providedModel).getEmeddingModel();
        } else if (providedModel instanceof EmbeddingModel) {
            CFLogs.SERVER_LOG.info("[RAGComponentFactory] Using provided embedding model");
            return (EmbeddingModel) providedModel;
        }
    }

    // Null options, a missing key, or a value of any other type all end here. No default model is
    // created.
    throw new RuntimeException(RAGException.getMessage("EMBEDDING_MODEL_REQUIRED"));
}

/**
 * Returns options["vectorStore"] when it is an EmbeddingStore. Otherwise it falls back to a new
 * empty in-memory store.
 */
public EmbeddingStore<TextSegment> createEmbeddingStore(Struct options) {
    if (options != null && options.containsKey("vectorStore")) {
        Object providedStore = options.get("vectorStore");

        if (providedStore instanceof EmbeddingStore) {
            CFLogs.SERVER_LOG.info("[RAGComponentFactory] Using provided vector store");
            return (EmbeddingStore<TextSegment>) providedStore;
        }
    }

    CFLogs.SERVER_LOG.info("[RAGComponentFactory] Using default in-memory vector store");
    // The fallback store is built fresh on each call, so separate calls never share data through
    // it.
    return new InMemoryEmbeddingStore<>();
}

/**
 * Chooses the ingestor from the config. A vector store client selects the ColdFusion-native
 * ingestor, and its embedding happens elsewhere. Without a client, the config's embedding model
 * and store are used. Both receive batchSize and continueOnError.
 */
public InternalEmbeddingStoreIngestor createInternalEmbeddingStoreIngestor(IngestorConfig config) {

    // The client check comes first, so a config that holds both a client and an embedding store
    // uses the client.
    if (config.hasVectorStoreClient()) {
        RAGLogger.logInfo("RAGComponentFactory", "CREATE_INGESTOR", "RAG_INGESTOR_CF_NATIVE");
        return new CFVectorStoreIngestor(
                config.getVectorStoreClient(),
                config.getBatchSize(),
                config.isContinueOnError()
        );
    }

    RAGLogger.logInfo("RAGComponentFactory", "CREATE_INGESTOR", "RAG_INGESTOR_LANGCHAIN4J");

    RAGLogger.logDebug("RAGComponentFactory", "CREATE_INGESTOR", "FACTORY_CREATING_CACHED_INGESTOR",
            config.getBatchSize(), config.isContinueOnError());
    // A new ingestor is built on each call. No cache is consulted here.
    return new DefaultEmbeddingStoreIngestor(
            config.getEmbeddingModel(),
            config.getEmbeddingStore(),
            config.getBatchSize(),
            config.isContinueOnError()
    );
}

/**
 * Builds a LangChain4j EmbeddingStoreContentRetriever directly from a model and store the caller
 * already has. Only maxResults and minScore are read from options.
 */
public ContentRetriever createContentRetriever(
    EmbeddingModel embeddingModel,
    EmbeddingStore<TextSegment> embeddingStore,
    Struct options
) {
    // Defaults apply when the key is missing or its value is not a Number. For example, maxResults
    // given as the string "10" yields 5.
    int maxResults = getOptionAsInt(options, "maxResults", 5);
    double minScore = getOptionAsDouble(options, "minScore", 0.7);

    CFLogs.SERVER_LOG.info("[RAGComponentFactory] Creating EmbeddingStoreContentRetriever: maxResults=" + maxResults + ", minScore=" + minScore);

    return EmbeddingStoreContentRetriever.builder()
            .embeddingStore(embeddingStore)
            .embeddingModel(embeddingModel)
            .maxResults(maxResults)
            .minScore(minScore)
            .build();
}

/**
 * A CFChatModel is unwrapped to its LangChain4j ChatModel, and a ChatModel is returned unchanged.
 * Any other object is rejected with a message naming its class and the expected CFChatModel type.
 */
public ChatModel extractChatModel(Object chatModelInput) {
    if (chatModelInput instanceof CFChatModel) {
        return ((CFChatModel) chatModelInput).getChatModel();
    } else if (chatModelInput instanceof ChatModel) {
        return (ChatModel) chatModelInput;
    } else {
        throw new IllegalArgumentException(
                RAGException.getMessage("CHAT_MODEL_UNSUPPORTED", chatModelInput.getClass().getName(), "CFChatModel"));
    }
}

/**
 * Only Number values are converted. Strings, booleans and nulls fall back to defaultValue.
 */
private int getOptionAsInt(Struct options, String key, int defaultValue) {
    if (options != null && options.containsKey(key)) {
        Object value = options.get(key);
        if (value instanceof Number) {
            // intValue() truncates toward zero, so 7.9 becomes 7 and -2.5 becomes -2.
            return ((Number) value).intValue();
        }
    }
    return defaultValue;
}

/**
 * Same rules as getOptionAsInt, but converts with doubleValue(). An Integer 1 for minScore becomes
 * 1.0.
 */
private double getOptionAsDouble(Struct options, String key, double defaultValue) {
    if (options != null && options.containsKey(key)) {
        Object value = options.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
    }
    return defaultValue;
}

/**
 * Pulls the transformer UDF out of the struct through the document transformer consumer. It then
 * binds that UDF to the FusionContext and page context of the current thread.
 */
public CFUDFDocumentTransformer createDocumentTransformer(Struct config) {

    RAGLogger.logDebug("RAGComponentFactory", "FACTORY", "FACTORY_CREATING_TRANSFORMER", "DocumentTransformer");

    UDFMethod transformerUDF = DocumentTransformerConfigConsumer.INSTANCE.getTransformerUDF(config);

    // The context is captured when the transformer is created, so the transformer later runs its
    // UDF against the request that built it.
    FusionContext fusionContext = FusionContext.getCurrent();
    NeoPageContext pageContext = fusionContext.pageContext;

    return new CFUDFDocumentTransformer(transformerUDF, fusionContext, pageContext);
}

/**
 * Same steps as createDocumentTransformer, but the UDF comes from the text segment transformer
 * consumer and is wrapped in CFUDFTextSegmentTransformer.
 */
public CFUDFTextSegmentTransformer createTextSegmentTransformer(Struct config) {

    RAGLogger.logDebug("RAGComponentFactory", "FACTORY", "FACTORY_CREATING_TRANSFORMER", "TextSegmentTransformer");

    UDFMethod transformerUDF = TextSegmentTransformerConfigConsumer.INSTANCE.getTransformerUDF(config);

    FusionContext fusionContext = FusionContext.getCurrent();
    NeoPageContext pageContext = fusionContext.pageContext;

    return new CFUDFTextSegmentTransformer(transformerUDF, fusionContext, pageContext);
}

/**
 * Branches on the "vectorStore" key. If present, it builds a CFVectorStoreContentRetriever from a
 * BaseVectorStoreClient and the embedding model in that client's configuration. Otherwise it needs
 * both "embeddingModel" and "embeddingStore" and builds through LangChain4jAdapter. The elapsed
 * time is logged on both success and failure.
 */
public ContentRetriever createContentRetriever(Struct config) {
    String operation = "CREATE_CONTENT_RETRIEVER";
    long startTime = System.currentTimeMillis();

    RAGLogger.logDebug("RAGComponentFactory", operation, "FACTORY_CREATING_COMPONENT", "ContentRetriever");

    try {
        // Only the key's presence is tested here. The value itself is checked by
        // extractVectorStoreClient.
        if (config.containsKey("vectorStore")) {
            RAGLogger.logInfo("RAGComponentFactory", operation, "RAG_RETRIEVER_CF_NATIVE");

            VectorStoreClient vectorStoreClient = extractVectorStoreClient(config);

            // The native path needs the configuration of BaseVectorStoreClient to find the
            // embedding model. Any other VectorStoreClient type is rejected in the else branch.
            if (vectorStoreClient instanceof BaseVectorStoreClient) {
                BaseVectorStoreClient baseClient = (BaseVectorStoreClient) vectorStoreClient;

                coldfusion.ai.embedding.EmbeddingModel cfEmbeddingModel =
                        baseClient.getConfiguration().getEmbeddingModel();

                // The embedding model is taken from the vector store's configuration, not from the
                // struct, so a store configured without one cannot serve retrieval.
                if (cfEmbeddingModel == null) {
                    throw new RAGException(
                            RAGException.getMessage("EMBEDDING_MODEL_REQUIRED_IN_VECTOR_STORE"));
                }

                int maxResults = getOptionAsInt(config, "maxResults", 5);
                double minScore = getOptionAsDouble(config, "minScore", 0.7);

                // A Map is used directly and a Struct is converted with CFTypeConverter. Any other
                // type, or a missing key, leaves the filter null.
                Map<String, Object> filterConfig = null;
                if (config.containsKey("metadataFilter")) {
                    Object filterValue = config.get("metadataFilter");
                    // The Map check comes before the Struct check, so a value that passes as a Map
                    // is cast directly without going through the converter.
                    if (filterValue instanceof Map) {
                        filterConfig = (Map<String, Object>) filterValue;
                    } else if (filterValue instanceof Struct) {
                        filterConfig = CFTypeConverter.structToMap((Struct) filterValue);
                    }

                    if (filterConfig != null && !filterConfig.isEmpty()) {
                        RAGLogger.logDebug("RAGComponentFactory", operation, "FACTORY_METADATA_FILTER_EXTRACTED", filterConfig.size());
                    }
                }

                ContentRetriever retriever = new CFVectorStoreContentRetriever(
                        vectorStoreClient,
                        cfEmbeddingModel,
                        maxResults,
                        minScore,
                        filterConfig
                );

                long duration = System.currentTimeMillis() - startTime;
                RAGLogger.logInfo("RAGComponentFactory", operation, "FACTORY_COMPONENT_CREATED", "CFVectorStoreContentRetriever", duration);
                return retriever;

            } else {
                throw new RAGException(RAGException.getMessage("VECTOR_STORE_CLIENT_MUST_BE_BASE_CLIENT"));
            }

        } else {
            RAGLogger.logInfo("RAGComponentFactory", operation, "RAG_RETRIEVER_LANGCHAIN4J");

            // Each extractor throws a RAGException when its key is missing or holds an unusable
            // type. The catch below then wraps that exception.
            EmbeddingModel embeddingModel = extractEmbeddingModel(config);
            EmbeddingStore<TextSegment> embeddingStore = extractEmbeddingStore(config);

            int maxResults = getOptionAsInt(config, "maxResults", 5);
            double minScore = getOptionAsDouble(config, "minScore", 0.7);

            // Filter handling follows the same Map-or-Struct rules as the native branch, but here
            // nothing is logged about the extracted filter.
            Map<String, Object> filterConfig = null;
            if (config.containsKey("metadataFilter")) {
                Object filterValue = config.get("metadataFilter");
                if (filterValue instanceof Map) {
                    filterConfig = (Map<String, Object>) filterValue;
                } else if (filterValue instanceof Struct) {
                    filterConfig = CFTypeConverter.structToMap((Struct) filterValue);
                }
            }

            ContentRetriever retriever = LangChain4jAdapter.createContentRetriever(
                    embeddingModel, embeddingStore, maxResults, minScore, filterConfig);

            long duration = System.currentTimeMillis() - startTime;
            RAGLogger.logInfo("RAGComponentFactory", operation, "FACTORY_COMPONENT_CREATED", "ContentRetriever", duration);
            return retriever;
        }
    } catch (Exception e) {
        // Every exception from either branch is caught here, including RAGExceptions thrown inside
        // the try. Each one is logged with the elapsed time and rethrown as
        // CONTENT_RETRIEVER_CREATION_FAILED with the original as its cause.
        long duration = System.currentTimeMillis() - startTime;
        RAGLogger.logError("RAGComponentFactory", operation, "FACTORY_COMPONENT_FAILED", e, duration, "ContentRetriever", e.getMessage());
        throw new RAGException(
                RAGException.getMessage("CONTENT_RETRIEVER_CREATION_FAILED", e.getMessage()), e);
    }
}

/**
 * Builds the LangChain4j retriever with createContentRetriever and wraps it in
 * LangChain4jContentRetrieverAdapter to expose it as a CFContentRetriever.
 */
public CFContentRetriever createCFContentRetriever(Struct config) {
    String operation = "CREATE_CF_CONTENT_RETRIEVER";
    long startTime = System.currentTimeMillis();

    RAGLogger.logDebug("RAGComponentFactory", operation, "FACTORY_CREATING_COMPONENT", "CFContentRetriever");

    try {
        // Failures here already arrive as RAGException from createContentRetriever. The catch
        // below logs them again under this operation and wraps them once more.
        ContentRetriever langchainRetriever = createContentRetriever(config);
        CFContentRetriever cfRetriever = new LangChain4jContentRetrieverAdapter(langchainRetriever);

        long duration = System.currentTimeMillis() - startTime;
        RAGLogger.logInfo("RAGComponentFactory", operation, "FACTORY_COMPONENT_CREATED", "CFContentRetriever", duration);
        return cfRetriever;
    } catch (Exception e) {
        long duration = System.currentTimeMillis() - startTime;
        RAGLogger.logError("RAGComponentFactory", operation, "FACTORY_COMPONENT_FAILED", e, duration, "CFContentRetriever", e.getMessage());
        throw new RAGException(
                RAGException.getMessage("CONTENT_RETRIEVER_CREATION_FAILED", e.getMessage()), e);
    }
}

/**
 * Same rules as createEmbeddingModel, except that a missing key or an unsupported type raises
 * RAGException instead of RuntimeException. A null value stored under the key fails when the error
 * message reads its class.
 */
private EmbeddingModel extractEmbeddingModel(Struct config) {
    if (!config.containsKey("embeddingModel")) {
        throw new RAGException(
                RAGException.getMessage("EMBEDDING_MODEL_REQUIRED"));
    }

    Object embeddingModel = config.get("embeddingModel");
    if (embeddingModel instanceof coldfusion.ai.llm.modelwrapper.embeddingmodel.CFEmbeddingModel) {
        return ((coldfusion.ai.llm.modelwrapper.embeddingmodel.CFEmbeddingModel) embeddingModel).getEmeddingModel();
    } else if (embeddingModel instanceof EmbeddingModel) {
        return (EmbeddingModel) embeddingModel;
    } else {
        throw new RAGException(
                RAGException.getMessage("EMBEDDING_MODEL_INVALID_TYPE", embeddingModel.getClass().getName()));
    }
}

@SuppressWarnings("unchecked")
private EmbeddingStore<TextSegment> extractEmbeddingStore(Struct config) {
    // This path reads "embeddingStore", while the native branch of createContentRetriever is
    // chosen by the separate "vectorStore" key.
    if (!config.containsKey("embeddingStore")) {
        throw new RAGException(
                RAGException.getMessage("EMBEDDING_STORE_REQUIRED"));
    }

    Object store = config.get("embeddingStore");
    if (store instanceof EmbeddingStore) {
        return (EmbeddingStore<TextSegment>) store;
    } else if (store instanceof Struct) {
        RAGLogger.logDebug("RAGComponentFactory", "EXTRACT_STORE", "FACTORY_CREATING_IN_MEMORY_STORE");
        return new InMemoryEmbeddingStore<>();
    } else {
        throw new RAGException(
                RAGException.getMessage("EMBEDDING_STORE_INVALID_TYPE", store.getClass().getName()));
    }
}

/**
 * Delegates to VectorStoreExtractor.extractRequired and turns its IllegalArgumentException into a
 * RAGException that keeps the original message. Other exception types pass through unchanged.
 */
private VectorStoreClient extractVectorStoreClient(Struct config) {
    if (!config.containsKey("vectorStore")) {
        throw new RAGException(
            RAGException.getMessage("RETRIEVER_CONFIG_INVALID_VECTOR_CLIENT", "missing vectorStore key"));
    }

    try {
        return VectorStoreExtractor.extractRequired(config.get("vectorStore"));
    } catch (IllegalArgumentException e) {
        throw new RAGException(
            RAGException.getMessage("RETRIEVER_CONFIG_INVALID_VECTOR_CLIENT", e.getMessage()), e);
    }
}

private coldfusion.ai.embedding.EmbeddingModel extractCFEmbeddingModel(Struct config) {
    if (!config.containsKey("embeddingModel")) {
        throw new RAGException(
                RAGException.getMessage("EMBEDDING_MODEL_REQUIRED"));
    }

    Object embeddingModel = config.get("embeddingModel");
    if (embeddingModel instanceof coldfusion.ai.embedding.EmbeddingModel) {
        return (coldfusion.ai.embedding.EmbeddingModel) embeddingModel;
    } else {
        throw new RAGException(
                RAGException.getMessage("RETRIEVER_CONFIG_INVALID_EMBEDDING_MODEL",
                        embeddingModel != null ? embeddingModel.getClass().getName() : "null"));
    }
}

private String getOptionAsString(Struct options, String key, String defaultValue) {
    if (options != null && options.containsKey(key)) {
        Object value = options.get(key);
        if (value != null) {
            return value.toString();
        }
    }
    return defaultValue;
}

private boolean getOptionAsBoolean(Struct options, String key, boolean defaultValue) {
    if (options != null && options.containsKey(key)) {
        Object value = options.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value != null) {
            return Boolean.parseBoolean(value.toString());
        }
    }
    return defaultValue;
}
}
