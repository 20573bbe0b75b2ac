/*
 * Turns an ingestor options Struct into an IngestorConfig. validateAndExtract chooses one of two
 * paths. If a vectorStore key is present, it stores the VectorStoreClient and skips the embedding
 * settings. Otherwise it requires both embeddingModel and embeddingStore, unwrapping or building
 * them through the extract helpers. Both paths then apply the optional batchSize, bounded to
 * 1–1000, and continueOnError. The enum also exposes a ConsumerMap keyed by the same option names
 * that uses the same helpers, whose batchSize entry has an empty validator list.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.llm.modelwrapper.embeddingmodel.CFEmbeddingModel;
import coldfusion.ai.rag.exception.RAGException;
import coldfusion.ai.rag.logging.RAGLogger;
import coldfusion.ai.rag.model.IngestorConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.osgi.services.VectorStoreClient;
import coldfusion.runtime.Struct;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.util.Arrays;

/**
 * Consumer for ingestor options.
 * Builds an IngestorConfig either from a vectorStore client or from
 * an embedding model together with an embedding store.
 * 
 * Supported option keys:
 * - vectorStore: VectorStoreClient
 * - embeddingModel: EmbeddingModel or CFEmbeddingModel (required without vectorStore)
 * - embeddingStore: EmbeddingStore object or Struct with config (required without vectorStore)
 * - batchSize: integer (1-1000)
 * - continueOnError: boolean
 */
public enum IngestorConfigConsumer {
    INSTANCE;

    /**
     * Per-key consumers for generic filling. Each entry calls the extract helpers below, so the
     * same type rules apply whichever route is used.
     */
    private final ConsumerMap<IngestorConfig> consumerMap;
    private final FieldTypecastUtil typeCaster = FieldTypecastUtil.INSTANCE;

    IngestorConfigConsumer() {
        consumerMap = new ConsumerMap<>();

        // embeddingModel: EmbeddingModel or CFEmbeddingModel object — required
        consumerMap.put("embeddingModel", new ConsumerValidator<>(
                (config, value) -> config.setEmbeddingModel(extractEmbeddingModel(value)),
                Arrays.asList(new Validator[]{NotNullValidator.INSTANCE})
        ));

        // embeddingStore: EmbeddingStore object or Struct with {provider, ...} — required
        consumerMap.put("embeddingStore", new ConsumerValidator<>(
                (config, value) -> config.setEmbeddingStore(extractEmbeddingStore(value)),
                Arrays.asList(new Validator[]{NotNullValidator.INSTANCE})
        ));

        // batchSize: integer — optional
        consumerMap.put("batchSize", new ConsumerValidator<>(
                (config, value) -> config.setBatchSize(typeCaster.getIntegerProperty(value)),
                Arrays.asList(new Validator[0])
        ));

        // continueOnError: boolean — optional
        consumerMap.put("continueOnError", new ConsumerValidator<>(
                (config, value) -> config.setContinueOnError(typeCaster.getBooleanProperty(value)),
                Arrays.asList(new Validator[]{CFBooleanValidator.INSTANCE})
        ));

        // vectorStore: VectorStoreClient — optional alternative to embeddingModel + embeddingStore
        consumerMap.put("vectorStore", new ConsumerValidator<>(
                (config, value) -> config.setVectorStoreClient(extractVectorStoreClient(value)),
                Arrays.asList(new Validator[0])
        ));
    }

    public ConsumerMap<IngestorConfig> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Extracts an EmbeddingModel from a CFEmbeddingModel wrapper or direct EmbeddingModel object.
     * Accepts: CFEmbeddingModel  →  .getEmeddingModel()
     *          EmbeddingModel    →  returned as-is
     */
    private EmbeddingModel extractEmbeddingModel(Object value) {
        // Null is rejected explicitly, so the caller gets the INGEST_EMBEDDING_MODEL_NULL message
        // rather than the generic CONFIG_INVALID one.
        if (value == null) {
            throw new IllegalArgumentException(RAGException.getMessage("INGEST_EMBEDDING_MODEL_NULL"));
        }
        // The direct EmbeddingModel check comes first, so an object of both types is used as-is
        // rather than unwrapped.
        if (value instanceof EmbeddingModel) {
            return (EmbeddingModel) value;
        }
        if (value instanceof CFEmbeddingModel) {
            return ((CFEmbeddingModel) value).getEmeddingModel();
        }
        throw new IllegalArgumentException(
            RAGException.getMessage("CONFIG_INVALID", "embeddingModel", "Must be an EmbeddingModel instance")
        );
    }

    /**
     * Extracts an EmbeddingStore from a direct object or a configuration Struct.
     * 
     * Accepts:
     *   - EmbeddingStore              →  use directly
     *   - Struct with provider key        →  create new instance
     * 
     * Supported providers:
     *   - inmemory  →  new InMemoryEmbeddingStore<TextSegment>()
     *                  or fromFile if 'file' key is present
     */
    private EmbeddingStore<TextSegment> extractEmbeddingStore(Object value) {
        if (value == null) {
            throw new IllegalArgumentException(RAGException.getMessage("INGEST_EMBEDDING_STORE_NULL"));
        }

        // The generic parameter cannot be checked at runtime, so any EmbeddingStore passes and is
        // treated as a store of TextSegment.
        if (value instanceof EmbeddingStore) {
            return (EmbeddingStore<TextSegment>) value;
        }

        // A Struct is treated as a store description rather than a store, so each call creates a
        // new store instance.
        if (value instanceof Struct) {
            return createEmbeddingStoreFromConfig((Struct) value);
        }

        throw new IllegalArgumentException(
            RAGException.getMessage("CONFIG_INVALID", "embeddingStore", 
                "Must be an EmbeddingStore instance or a configuration Struct")
        );
    }

    /**
     * Creates an EmbeddingStore instance from a Struct configuration.
     * Currently supports: inmemory provider.
     */
    private EmbeddingStore createEmbeddingStoreFromConfig(Struct configData) {
        if (!configData.containsKey("PROVIDER")) {
            throw new IllegalArgumentException(
                RAGException.getMessage("CONFIG_INVALID", "embeddingStore", 
                    "Configuration Struct must contain 'provider' key")
            );
        }

        // The provider is read from PROVIDER first, then provider, then an empty string. The value
        // must be a String for the cast to succeed.
        String provider = (String) configData.getOrDefault("PROVIDER", 
                                                          configData.getOrDefault("provider", ""));
        
        // Matching ignores case, so "inmemory", "InMemory" and "INMEMORY" all select the in-memory
        // store. Any other name falls through to the unsupported-provider error.
        if ("inmemory".equalsIgnoreCase(provider)) {
            // FILE is preferred over file, and either may be absent.
            Object filePathObj = configData.getOrDefault("FILE", configData.getOrDefault("file", null));
            
            // A blank path such as "  " counts as absent and gives a new empty store instead of a
            // load attempt.
            if (filePathObj != null && !filePathObj.toString().trim().isEmpty()) {
                String filePath = filePathObj.toString();
                // fromFile loads a store previously persisted as a file at this path.
                return InMemoryEmbeddingStore.fromFile(filePath);
            } else {
                return new InMemoryEmbeddingStore<TextSegment>();
            }
        }

        throw new IllegalArgumentException(
            RAGException.getMessage(
                "CONFIG_INVALID", 
                "embeddingStore",
                "Unsupported provider: " + provider + ". Currently supported: InMemoryEmbeddingStore"
            )
        );
    }

    /**
     * Extracts a VectorStoreClient from the vectorStore option.
     * Accepts:
     *   - VectorStoreClient                      → use directly
     *   - null                                   → disabled
     *   - anything else                          → rejected with an IllegalArgumentException
     */
    private VectorStoreClient extractVectorStoreClient(Object value) {
        // Null passes through as "no client" rather than being rejected, unlike the embedding
        // helpers.
        if (value == null) {
            return null;
        }
        
        if (value instanceof VectorStoreClient) {
            return (VectorStoreClient) value;
        }

        // The error names the rejected value's class, for example java.lang.String when a plain
        // string is supplied.
        throw new IllegalArgumentException(
            RAGException.getMessage("INGESTOR_CONFIG_INVALID_VECTOR_CLIENT", value.getClass().getName())
        );
    }

    public IngestorConfig validateAndExtract(Struct config) {
        // A missing config is an error. An empty Struct instead falls through to the second path
        // and fails on the missing embeddingModel.
        if (config == null) {
            throw new IllegalArgumentException(RAGException.getMessage("INGESTOR_CONFIG_MISSING"));
        }

        IngestorConfig ingestorConfig = new IngestorConfig();

        // CF Path: vectorStore object is provided
        if (config.containsKey("vectorStore")) {
            // Key presence alone selects this path. {vectorStore: null} still returns here with a
            // null client, and any embeddingModel or embeddingStore keys in the same Struct are
            // ignored.
            RAGLogger.logDebug("IngestorConfigConsumer", "VALIDATE", "INGESTOR_CONFIG_CF_PATH");
            
            ingestorConfig.setVectorStoreClient(extractVectorStoreClient(config.get("vectorStore")));

            if (config.containsKey("batchSize")) {
                int batchSize = typeCaster.getIntegerProperty(config.get("batchSize"));
                // Bounds are inclusive: 1 and 1000 pass, while 0 or 1001 throw
                // INGEST_BATCH_SIZE_INVALID with the offending number.
                if (batchSize < 1 || batchSize > 1000) {
                    throw new IllegalArgumentException(RAGException.getMessage("INGEST_BATCH_SIZE_INVALID", batchSize));
                }
                ingestorConfig.setBatchSize(batchSize);
            }

            if (config.containsKey("continueOnError")) {
                // Absent optional keys leave these fields as a new IngestorConfig has them.
                ingestorConfig.setContinueOnError(typeCaster.getBooleanProperty(config.get("continueOnError")));
            }

            return ingestorConfig;
        }

        // LangChain4j Path: raw embeddingModel and embeddingStore objects are provided
        RAGLogger.logDebug("IngestorConfigConsumer", "VALIDATE", "INGESTOR_CONFIG_LC_PATH");

        // The model is checked before the store, so a Struct missing both reports the model error
        // first.
        if (!config.containsKey("embeddingModel")) {
            throw new IllegalArgumentException(RAGException.getMessage("INGEST_EMBEDDING_MODEL_NULL"));
        }
        ingestorConfig.setEmbeddingModel(extractEmbeddingModel(config.get("embeddingModel")));

        if (!config.containsKey("embeddingStore")) {
            throw new IllegalArgumentException(RAGException.getMessage("INGEST_EMBEDDING_STORE_NULL"));
        }
        ingestorConfig.setEmbeddingStore(extractEmbeddingStore(config.get("embeddingStore")));

        if (config.containsKey("batchSize")) {
            // Same inclusive 1–1000 range as the vectorStore path.
            int batchSize = typeCaster.getIntegerProperty(config.get("batchSize"));
            if (batchSize < 1 || batchSize > 1000) {
                throw new IllegalArgumentException(RAGException.getMessage("INGEST_BATCH_SIZE_INVALID", batchSize));
            }
            ingestorConfig.setBatchSize(batchSize);
        }

        if (config.containsKey("continueOnError")) {
            ingestorConfig.setContinueOnError(typeCaster.getBooleanProperty(config.get("continueOnError")));
        }

        return ingestorConfig;
    }
}
