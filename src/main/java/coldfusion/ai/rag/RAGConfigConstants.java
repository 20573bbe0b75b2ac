/*
 * Holds the string keys that RAG configuration code uses to name settings and result fields,
 * grouped by pipeline stage: loading, splitting, ingestion, retrieval, memory, service options and
 * status reporting. Each key is a compile-time constant, so Java copies its literal into every
 * class that reads it, and changing a value means recompiling those classes as well. Several
 * differently named keys share one value, so code that looks them up in the same map reaches the
 * same entry. The class holds no state and cannot be instantiated.
 */
package coldfusion.ai.rag;

import coldfusion.ai.rag.exception.RAGException;

/**
 * Constants used by RAG configuration classes.
 */
public final class RAGConfigConstants {

    // RAG
    public static final String DOCUMENT_LOADER = "documentLoader";
    /**
     * Names the splitter stage; the splitter kind under service options uses the separate key
     * "splitterType".
     */
    public static final String DOCUMENT_SPLITTER = "documentSplitter";
    public static final String VECTOR_STORE_INGESTOR = "vectorStoreIngestor";
    /**
     * Plural, unlike the other stage keys, and kept apart from the singular "retrieval" key under
     * the content retriever group.
     */
    public static final String CONTENT_RETRIEVERS = "contentRetrievers";
    public static final String RETRIEVAL_AUGMENTOR = "retrievalAugmentor";
    public static final String QUERY_ROUTER = "queryRouter";
    public static final String CONTENT_AGGREGATOR = "contentAggregator";
    public static final String CONTENT_INJECTOR = "contentInjector";
    public static final String ROUTING_MODEL = "routingModel";

    // CALL CONSTRUCTOR CFC Constants
    public static final String IMPLEMENTATION = "implementation";
    /**
     * Differs from SEPARATORS ("separators") by one letter, so the two are easy to swap by
     * mistake.
     */
    public static final String SEPARATOR = "separator";

    // Persistent Vector Store
    public static final String VECTOR_STORE_NAME = "vectorStoreName";

    // Embedding Store
    public static final String EMBEDDING_STORE = "embeddingStore";

    // Chat Model
    public static final String CHAT_MODEL = "chatModel";

    // Embedding Model
    public static final String EMBEDDING_MODEL = "embeddingModel";

    // Vector Store
    public static final String VECTOR_STORE = "vectorStore";

    // Content Retriever
    public static final String MAX_RESULTS = "maxResults";
    /**
     * Has the same value as SEARCH_MIN_SCORE, so both names read or write one entry in a shared
     * map.
     */
    public static final String MIN_SCORE = "minScore";
    public static final String METADATA_FILTER = "metadataFilter";
    public static final String QUERY_COMPRESSION = "queryCompression";
    public static final String QUERY_TRANSFORMER = "queryTransformer";
    public static final String RETRIEVAL = "retrieval";

    // Ingestion
    public static final String INGESTION_BATCH_SIZE = "ingestionBatchSize";
    /**
     * Kept separate from INGESTION_BATCH_SIZE ("ingestionBatchSize"), so a value set under one key
     * is not seen under the other.
     */
    public static final String BATCH_SIZE = "batchSize";
    public static final String CONTINUE_ON_ERROR = "continueOnError";
    public static final String FAILED_SEGMENTS = "failedSegments";
    public static final String SUCCESSFUL_SEGMENTS = "successfulSegments";

    // Document Splitter
    public static final String CHUNK_SIZE = "chunkSize";
    public static final String CHUNK_OVERLAP = "chunkOverlap";
    public static final String DOCUMENT_TRANSFORMER = "documentTransformer";
    public static final String TEXT_SEGMENT_TRANSFORMER = "textSegmentTransformer";
    public static final String REGEX_PATTERN = "regexPattern";
    public static final String SEPARATORS = "separators";
    /**
     * Equal to ITEM_METADATA; the two names give the same string.
     */
    public static final String METADATA = "metadata";

    // Chat Memory
    public static final String MAX_MESSAGES = "maxMessages";
    public static final String CHAT_MEMORY_STORE = "chatMemoryStore";
    public static final String PER_USER = "perUser";

    // Memory Item
    public static final String ITEM_ID = "id";
    /**
     * Equal to SEARCH_TEXT ("text"), so item and search maps use the same text key.
     */
    public static final String ITEM_TEXT = "text";
    public static final String ITEM_METADATA = "metadata";
    /**
     * A stored item's vector uses the key "vector", while a search vector uses "embedding"
     * (SEARCH_VECTOR), so the two keys cannot stand in for each other.
     */
    public static final String ITEM_VECTOR = "vector";

    // Memory Search
    public static final String SEARCH_VECTOR = "embedding";
    public static final String SEARCH_TEXT = "text";
    public static final String SEARCH_TOP_K = "topK";
    /**
     * Repeats the value of MIN_SCORE under a search-specific name.
     */
    public static final String SEARCH_MIN_SCORE = "minScore";
    public static final String SEARCH_FILTER = "filter";

    // Document Source
    public static final String PARSER_TYPE = "parserType";
    /**
     * These source keys are short, generic words that can clash with other keys placed in the same
     * map.
     */
    public static final String SOURCE_URL = "url";
    public static final String SOURCE_PATH = "path";
    public static final String SOURCE_TYPE = "sourceType";
    public static final String PARSER_CONFIGS = "parserConfigs";

    // Service Options
    public static final String SPLITTER_TYPE = "splitterType";
    public static final String STATELESS = "stateless";
    public static final String STATEFUL = "stateful";
    public static final String SYSTEM_MESSAGE = "systemMessage";
    public static final String TEMPERATURE = "temperature";
    public static final String MAX_TOKENS = "maxTokens";

    // Ingestion Result
    public static final String DESCRIPTION = "description";
    public static final String SEGMENTS_INGESTED = "segmentsIngested";
    public static final String SEGMENTS_CREATED = "segmentsCreated";
    public static final String SEGMENTS_FAILED = "segmentsFailed";
    public static final String DOCUMENTS_LOADED = "documentsLoaded";

    // Describe
    public static final String INITIALIZED = "initialized";
    public static final String PIPELINE_BUILT = "pipelineBuilt";
    public static final String STATUS = "status";
    public static final String ERROR = "error";
    public static final String TIMESTAMP = "timestamp";
    /**
     * Each count has a matching last-use time: asks go with LAST_ASK_TIMESTAMP and chats with
     * LAST_CHAT_TIMESTAMP.
     */
    public static final String ASK_QUERY_COUNT = "askQueryCount";
    public static final String CHAT_QUERY_COUNT = "chatQueryCount";
    public static final String LAST_ASK_TIMESTAMP = "lastAskTimestamp";
    public static final String LAST_CHAT_TIMESTAMP = "lastChatTimestamp";
    public static final String LAST_USER_ID = "lastUserId";
    public static final String HAS_STATELESS_SERVICE = "hasStatelessService";
    public static final String HAS_STATEFUL_SERVICE = "hasStatefulService";
    /**
     * These two creation times go with the HAS_STATELESS_SERVICE and HAS_STATEFUL_SERVICE flags
     * just above.
     */
    public static final String STATELESS_SERVICE_CREATED_AT = "statelessServiceCreatedAt";
    public static final String STATEFUL_SERVICE_CREATED_AT = "statefulServiceCreatedAt";
    public static final String ASYNC_INGESTION_SUBMITTED = "asyncIngestionSubmitted";
    public static final String ASYNC_SUBMIT_TIMESTAMP = "asyncSubmitTimestamp";

    // Additional
    public static final String ENABLED = "enabled";
    public static final String PROMPT = "prompt";
    public static final String PROMPT_TEMPLATE = "promptTemplate";
    public static final String METADATA_KEYS = "metadataKeys";
    public static final String SOURCE = "source";
    /**
     * Same value as CHAT_MEMORY_TYPE, so a generic "type" entry and a chat memory type are the
     * same key.
     */
    public static final String TYPE = "type";
    public static final String CHARSET = "charset";

    // Filesystem
    public static final String RECURSIVE = "recursive";
    public static final String PARALLEL = "parallel";
    public static final String MAX_THREADS = "maxThreads";
    public static final String PATTERN = "pattern";
    public static final String PATTERN_TYPE = "patternType";
    public static final String INCLUDE_PATTERNS = "includePatterns";
    public static final String EXCLUDE_PATTERNS = "excludePatterns";
    public static final String MAX_FILE_SIZE = "maxFileSize";

    // Chat Memory Configuration
    public static final String CHAT_MEMORY = "chatMemory";
    /**
     * Only the name is specific to chat memory; its value is the same "type" string as TYPE.
     */
    public static final String CHAT_MEMORY_TYPE = "type";

    /**
     * A private constructor keeps other classes from making instances, and throwing here also
     * blocks creation by reflection.
     */
    private RAGConfigConstants() {
        // The error text is looked up by key through RAGException rather than written as a literal
        // here.
        throw new UnsupportedOperationException(RAGException.getMessage("UTILITY_CLASS_NO_INSTANTIATION"));
    }
}
