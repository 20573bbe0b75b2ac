/*
 * Validates a user's options struct and turns it into a SimpleRAGOptions. The enum's constructor
 * builds one map from option key to a consumer, and each consumer casts its value with
 * FieldTypecastUtil, checks its range or type, and sets the matching field. validateAndExtract
 * runs that map over the struct through ValidatorFiller, then applies the checks that span several
 * keys: chunkOverlap against chunkSize, and which splitter options go with which splitterType.
 * Nested options are delegated: metadata filters to MetadataFilterOptionsConsumer and
 * queryCompression to QueryCompressionOptionsConsumer. The same map is exposed through
 * getConsumerMap.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.model.QueryCompressionOptions;
import coldfusion.ai.rag.model.SimpleRAGOptions;
import coldfusion.ai.util.CFTypeConverter;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Consumer for validating and extracting SimpleRAG-specific options from user-provided CFML structs.
 * This handles options like chunkSize, chunkOverlap, splitterType, etc. - all lowerCamelCase fields.
 */
public enum SimpleRAGOptionsConsumer {
    INSTANCE;

    /**
     * Built once in the constructor and reused by every call. Each consumer writes only to the
     * options object it is given.
     */
    private final ConsumerMap<SimpleRAGOptions> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    SimpleRAGOptionsConsumer() {
        consumerMap = new ConsumerMap<>();

        // chunkSize: Integer (100-10000)
        consumerMap.put("chunkSize", new ConsumerValidator<>(
            (config, value) -> {
                Integer chunkSize = typeCaster.getIntegerProperty(value);
                // A null cast result is stored as null, which also turns off the chunkOverlap
                // cross-check in validateAndExtract.
                if (chunkSize != null && (chunkSize < 100 || chunkSize > 10000)) {
                    throw new IllegalArgumentException(RAGException.getMessage("CHUNK_SIZE_RANGE"));
                }
                config.setChunkSize(chunkSize);
            },
            Collections.emptyList()
        ));

        // chunkOverlap: Integer (0-chunkSize/2)
        consumerMap.put("chunkOverlap", new ConsumerValidator<>(
            (config, value) -> {
                Integer chunkOverlap = typeCaster.getIntegerProperty(value);
                // 5000 is half of the largest allowed chunkSize. The tighter limit of chunkSize/2
                // is enforced in validateAndExtract, because each consumer sees only its own key
                // and cannot know chunkSize here.
                if (chunkOverlap != null && (chunkOverlap < 0 || chunkOverlap > 5000)) {
                    throw new IllegalArgumentException(RAGException.getMessage("CHUNK_OVERLAP_RANGE"));
                }
                config.setChunkOverlap(chunkOverlap);
            },
            Collections.emptyList()
        ));

        // recursive: Boolean
        consumerMap.put("recursive", new ConsumerValidator<>(
            (config, value) -> config.setRecursive(typeCaster.getBooleanProperty(value)),
            Collections.emptyList()
        ));

        // parallel: Boolean
        consumerMap.put("parallel", new ConsumerValidator<>(
            (config, value) -> config.setParallel(typeCaster.getBooleanProperty(value)),
            Collections.emptyList()
        ));

        // maxThreads: Integer (1-100)
        consumerMap.put("maxThreads", new ConsumerValidator<>(
            (config, value) -> {
                int maxThreads = typeCaster.getIntegerProperty(value);
                if (maxThreads < 1 || maxThreads > 100) {
                    throw new IllegalArgumentException(RAGException.getMessage("MAX_THREAD_RANGE"));
                }
                config.setMaxThreads(maxThreads);
            },
            Collections.emptyList()
        ));

        // splitterType: String (recursive | paragraph | sentence | line | character | word | regex)
        Set<String> allowedSplitterTypes = new HashSet<>(Arrays.asList(
                "recursive", "paragraph", "sentence", "line", "character", "word", "regex"));
        consumerMap.put("splitterType", new ConsumerValidator<>(
                (config, value) -> {
                    String typeValue = typeCaster.getStringProperty(value);
                    if (typeValue != null) {
                        // Lower-cased before the check and stored lower-cased, so "Regex" is
                        // accepted and saved as "regex". A null cast result skips the check and is
                        // stored as null.
                        typeValue = typeValue.toLowerCase();
                        if (!allowedSplitterTypes.contains(typeValue)) {
                            throw new IllegalArgumentException(
                                    "Invalid splitterType: " + typeValue +
                                            ". Allowed values: " + allowedSplitterTypes);
                        }
                    }
                    config.setSplitterType(typeValue);
                },
                Collections.emptyList()
        ));

        // regexPattern: String
        consumerMap.put("regexPattern", new ConsumerValidator<>(
                (config, value) -> config.setRegexPattern(typeCaster.getStringProperty(value)),
                Collections.emptyList()
        ));

        // separators: recursive splitter separators
        consumerMap.put("separators", new ConsumerValidator<>(
                (config, value) -> config.setSeparators(typeCaster.getStringArrayProperty(value)),
                Collections.emptyList()
        ));

        // vectorStore: Store for rag ingest
        consumerMap.put("vectorStore", new ConsumerValidator<>(
                (config, value) -> config.setVectorStore(value),
                Collections.emptyList()
        ));

        // embeddingModel: Model for rag ingest
        consumerMap.put("embeddingModel", new ConsumerValidator<>(
                (config, value) -> config.setEmbeddingModel(value),
                Collections.emptyList()
        ));

        // maxResults: Integer (1-100)
        consumerMap.put("maxResults", new ConsumerValidator<>(
                (config, value) -> {
                    Integer maxResults = typeCaster.getIntegerProperty(value);
                    if (maxResults != null && (maxResults < 1 || maxResults > 100)) {
                        throw new IllegalArgumentException(RAGException.getMessage("MAX_RESULTS_RANGE"));
                    }
                    config.setMaxResults(maxResults);
                },
                Collections.emptyList()
        ));

        // minScore: Double (0.0-1.0)
        consumerMap.put("minScore", new ConsumerValidator<>(
                (config, value) -> {
                    // Bounds are inclusive: 0.0 and 1.0 are both accepted, and 1.01 is rejected.
                    Double minScore = typeCaster.getDoubleProperty(value);
                    if (minScore != null && (minScore < 0.0 || minScore > 1.0)) {
                        throw new IllegalArgumentException(RAGException.getMessage("MIN_SCORE_RANGE"));
                    }
                    config.setMinScore(minScore);
                },
                Collections.emptyList()
        ));

        // batchSize: Integer (1-1000)
        consumerMap.put("batchSize", new ConsumerValidator<>(
            (config, value) -> {
                Integer batchSize = typeCaster.getIntegerProperty(value);
                if (batchSize != null && (batchSize < 1 || batchSize > 1000)) {
                    throw new IllegalArgumentException(RAGException.getMessage("BATCH_SIZE_RANGE"));
                }
                config.setBatchSize(batchSize);
            },
            Collections.emptyList()
        ));

        // ingestionBatchSize: Integer (1-1000) - Document ingestion batch size
        consumerMap.put("ingestionBatchSize", new ConsumerValidator<>(
            (config, value) -> {
                // Uses the same 1 to 1000 range as batchSize but is a separate key with its own
                // message, so the two sizes are set independently.
                Integer batchSize = typeCaster.getIntegerProperty(value);
                if (batchSize != null && (batchSize < 1 || batchSize > 1000)) {
                    throw new IllegalArgumentException(RAGException.getMessage("INGESTION_BATCH_SIZE_RANGE"));
                }
                config.setIngestionBatchSize(batchSize);
            },
            Collections.emptyList()
        ));

        // continueOnError: Boolean
        consumerMap.put("continueOnError", new ConsumerValidator<>(
            (config, value) -> config.setContinueOnError(typeCaster.getBooleanProperty(value)),
            Collections.emptyList()
        ));

        // progressCallback: UDFMethod
        consumerMap.put("progressCallback", new ConsumerValidator<>(
            (config, value) -> {
                // A null value is ignored and leaves the field unset. Any non-null value that is
                // not a UDF fails.
                if (value instanceof UDFMethod) {
                    config.setProgressCallback((UDFMethod) value);
                } else if (value != null) {
                    throw new IllegalArgumentException(RAGException.getMessage("PROGRESS_CALLBACK_MUST_BE_UDF"));
                }
            },
            Collections.emptyList()
        ));

        // userId: String
        consumerMap.put("userId", new ConsumerValidator<>(
            (config, value) -> config.setUserId(typeCaster.getStringProperty(value)),
            Collections.emptyList()
        ));

        // metadata: Struct
        consumerMap.put("metadata", new ConsumerValidator<>(
            (config, value) -> {
                config.setMetadata((Struct) value);
            },
            Collections.emptyList()
        ));

        // metadataFilter: Struct or Map
        consumerMap.put("metadataFilter", new ConsumerValidator<>(
            (config, value) -> {
                // Map is tested before Struct, so a value that is both takes the first branch.
                // Either way, the stored filter is a Map<String, Object> that has passed
                // MetadataFilterOptionsConsumer.validateFilter.
                if (value instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> filterMap = (Map<String, Object>) value;
                    MetadataFilterOptionsConsumer.validateFilter(filterMap);
                    config.setMetadataFilter(filterMap);
                } else if (value instanceof Struct) {
                    // The Struct is converted first so that validateFilter and the stored field
                    // both get a plain map.
                    Map<String, Object> structFilter = CFTypeConverter.structToMap((Struct) value);
                    MetadataFilterOptionsConsumer.validateFilter(structFilter);
                    config.setMetadataFilter(structFilter);
                } else if (value != null) {
                    throw new IllegalArgumentException(
                        RAGException.getMessage("METADATA_FILTER_TYPE_INVALID"));
                }
            },
            Collections.emptyList()
        ));

        // chatMemory: Struct - Chat memory configuration
        // Structure: { type: "messageWindowChatMemory"|"tokenWindowChatMemory", maxMessages: N, perUser: boolean }
        consumerMap.put("chatMemory", new ConsumerValidator<>(
            (config, value) -> {
                // Only the three known sub-keys are checked. The original struct itself is stored,
                // so any other keys inside it pass through unchecked.
                if (value instanceof Struct) {
                    Struct chatMemoryStruct = (Struct) value;
                    
                    // Validate type if provided
                    if (chatMemoryStruct.containsKey("type")) {
                        // type is checked only when the key is present, and a value that casts to
                        // null passes.
                        String type = typeCaster.getStringProperty(chatMemoryStruct.get("type"));
                        if (type != null && !type.equals("messageWindowChatMemory") && 
                            !type.equals("tokenWindowChatMemory")) {
                            throw new IllegalArgumentException(
                                "chatMemory.type must be 'messageWindowChatMemory' or 'tokenWindowChatMemory'");
                        }
                    }
                    
                    // Validate maxMessages if provided
                    if (chatMemoryStruct.containsKey("maxMessages")) {
                        Integer maxMessages = typeCaster.getIntegerProperty(chatMemoryStruct.get("maxMessages"));
                        if (maxMessages != null && (maxMessages < 1 || maxMessages > 1000)) {
                            throw new IllegalArgumentException("chatMemory.maxMessages must be between 1 and 1000");
                        }
                    }
                    
                    // perUser is optional and must convert to a boolean
                    if (chatMemoryStruct.containsKey("perUser")) {
                        // The converted value is discarded, so this call matters only for any
                        // error the conversion raises.
                        typeCaster.getBooleanProperty(chatMemoryStruct.get("perUser"));
                    }
                    
                    config.setChatMemory(chatMemoryStruct);
                } else if (value != null) {
                    throw new IllegalArgumentException(RAGException.getMessage("CHAT_MEMORY_MUST_BE_STRUCT"));
                }
            },
            Collections.emptyList()
        ));

        // queryCompression: Struct with enabled/prompt options
        consumerMap.put("queryCompression", new ConsumerValidator<>(
            (config, value) -> {
                if (value != null && !(value instanceof Struct)) {
                    throw new IllegalArgumentException(
                        "queryCompression must be a struct with 'enabled' and 'prompt' options"
                    );
                }
                // A null value reaches this cast as null and is passed to
                // QueryCompressionOptionsConsumer, which decides what a missing struct yields.
                QueryCompressionOptions qcOptions =
                        QueryCompressionOptionsConsumer.INSTANCE.validateAndExtract((Struct) value);
                config.setQueryCompression(qcOptions);
            },
            Collections.emptyList()
        ));

        // documentTransformer: UDF for transforming documents
        consumerMap.put("documentTransformer", new ConsumerValidator<>(
            (config, value) -> {
                // Same pattern as progressCallback: null is ignored, a UDF is stored, and anything
                // else fails. segmentTransformer below follows the same pattern.
                if (value instanceof UDFMethod) {
                    config.setDocumentTransformer((UDFMethod) value);
                } else if (value != null) {
                    throw new IllegalArgumentException(
                        RAGException.getMessage("DOCUMENT_TRANSFORMER_MUST_BE_UDF"));
                }
            },
            Collections.emptyList()
        ));

        // segmentTransformer: UDF for transforming segments
        consumerMap.put("segmentTransformer", new ConsumerValidator<>(
            (config, value) -> {
                if (value instanceof UDFMethod) {
                    config.setSegmentTransformer((UDFMethod) value);
                } else if (value != null) {
                    throw new IllegalArgumentException(
                        RAGException.getMessage("SEGMENT_TRANSFORMER_MUST_BE_UDF"));
                }
            },
            Collections.emptyList()
        ));
    }
    /**
     * Returns the enum's own map, not a copy. Any put a caller makes changes what every later
     * validateAndExtract applies.
     */
    public ConsumerMap<SimpleRAGOptions> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Validates and extracts SimpleRAG options from a CFML struct.
     *
     * @param optionsStruct The user-provided struct with RAG options (lowerCamelCase)
     * @return A SimpleRAGOptions object with extracted values
     * @throws IllegalArgumentException if validation fails
     */
    public SimpleRAGOptions validateAndExtract(Struct optionsStruct) {
        // The cross-field checks below run even when the struct is null or empty. With every field
        // unset, they all pass.
        SimpleRAGOptions options = new SimpleRAGOptions();

        if (optionsStruct != null && !optionsStruct.isEmpty()) {
            ValidatorFiller.INSTANCE.fillObject(options, optionsStruct, consumerMap);
        }

        // Post-validation: check chunkOverlap <= chunkSize/2
        if (options.getChunkSize() != null && options.getChunkOverlap() != null) {
            int chunkSize = options.getChunkSize();
            int chunkOverlap = options.getChunkOverlap();
            // Integer division rounds down. chunkSize 1001 allows an overlap of up to 500, so 500
            // passes and 501 throws. chunkSize 100 allows up to 50.
            if (chunkOverlap > chunkSize / 2) {
                throw new IllegalArgumentException(
                        "chunkOverlap (" + chunkOverlap + ") cannot exceed chunkSize/2 (" + (chunkSize / 2) + ")");
            }
        }

        // Validate splitter configuration
        String splitterType = options.getSplitterType();
        // For example, {splitterType:"regex"} with no regexPattern throws here, while supplying
        // both passes this check and the next.
        if ("regex".equalsIgnoreCase(splitterType) && options.getRegexPattern() == null) {
            throw new IllegalArgumentException("regexPattern is required when splitterType is 'regex'");
        }
        // The rule holds in both directions: a pattern is rejected when splitterType is anything
        // other than 'regex', including when no splitterType is given.
        if (options.getRegexPattern() != null && (splitterType == null || !"regex".equalsIgnoreCase(splitterType))) {
            throw new IllegalArgumentException("regexPattern can only be used with splitterType='regex'");
        }
        // An empty separators array is allowed with any splitterType. Only a non-empty one
        // requires 'recursive'.
        if (options.getSeparators() != null && options.getSeparators().length > 0 && 
            (splitterType == null || !"recursive".equalsIgnoreCase(splitterType))) {
            throw new IllegalArgumentException("separators can only be used with splitterType='recursive'");
        }

        return options;
    }
}
