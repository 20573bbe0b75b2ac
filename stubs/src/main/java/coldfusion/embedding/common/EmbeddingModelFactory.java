/* Stand-in for the ColdFusion server: builds the CF embedding models from CFML configuration structs. */
package coldfusion.embedding.common;

import coldfusion.ai.AiUtils;
import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

import dev.langchain4j.http.client.jdk.JdkHttpClientBuilder;
import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;

/**
 * Configuration keys (case-insensitive): {@code provider} ("openai" or "all_minilm", the in-process
 * all-MiniLM-L6-v2 model), {@code modelName}, {@code apiKey}, {@code baseUrl}, {@code dimensions}.
 * openai needs apiKey and modelName.
 */
public class EmbeddingModelFactory {

    public static final String OPENAI = "openai";
    public static final String ALL_MINILM = "all_minilm";
    private static final String ALL_MINILM_MODEL_NAME = "all-minilm-l6-v2";

    private static final EmbeddingModelFactory INSTANCE = new EmbeddingModelFactory();

    private EmbeddingModelFactory() {
    }

    public static EmbeddingModelFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param config a configuration Struct
     * @return the {@link EmbeddingModel}
     */
    public Object get(Object config) {
        Struct struct = AiUtils.normalizeToStruct(config);
        if (struct == null) {
            throw new IllegalArgumentException("Embedding model configuration must be a struct");
        }
        EmbeddingConfiguration cfg = (EmbeddingConfiguration) getEmbeddingConfiguration(struct);
        if (ALL_MINILM.equals(cfg.provider)) {
            return new EmbeddingModel(allMiniLm(), cfg.provider, cfg.modelName);
        }
        OpenAiEmbeddingModel model = OpenAiEmbeddingModel.builder()
                .httpClientBuilder(new JdkHttpClientBuilder())
                .apiKey(cfg.apiKey)
                .modelName(cfg.modelName)
                .baseUrl(cfg.baseUrl)
                .dimensions(cfg.dimensions)
                .build();
        return new EmbeddingModel(model, cfg.provider, cfg.modelName);
    }

    /**
     * Validates a configuration.
     *
     * @return the validated {@link EmbeddingConfiguration}
     * @throws IllegalArgumentException if the configuration is invalid
     */
    public Object getEmbeddingConfiguration(Struct config) {
        if (config == null) {
            throw new IllegalArgumentException("Embedding model configuration cannot be null");
        }
        EmbeddingConfiguration cfg = new EmbeddingConfiguration();
        String provider = string(config, "provider");
        if (provider == null) {
            throw new IllegalArgumentException("Embedding model configuration requires provider");
        }
        cfg.provider = provider.toLowerCase();
        cfg.modelName = string(config, "modelName");
        cfg.apiKey = string(config, "apiKey");
        cfg.baseUrl = string(config, "baseUrl");
        cfg.dimensions = integer(config, "dimensions");
        switch (cfg.provider) {
            case OPENAI:
                if (cfg.apiKey == null) {
                    throw new IllegalArgumentException("openai embedding model requires apiKey");
                }
                if (cfg.modelName == null) {
                    throw new IllegalArgumentException("openai embedding model requires modelName");
                }
                break;
            case ALL_MINILM:
                if (cfg.modelName == null) {
                    cfg.modelName = ALL_MINILM_MODEL_NAME;
                } else if (!ALL_MINILM_MODEL_NAME.equalsIgnoreCase(cfg.modelName)) {
                    throw new IllegalArgumentException("all_minilm embedding model only supports modelName " + ALL_MINILM_MODEL_NAME);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported embedding model provider: " + provider
                        + ". Supported: " + OPENAI + ", " + ALL_MINILM);
        }
        return cfg;
    }

    /** The one in-process all-MiniLM-L6-v2 model, loaded on first use. */
    public static AllMiniLmL6V2EmbeddingModel allMiniLm() {
        return AllMiniLmHolder.MODEL;
    }

    private static final class AllMiniLmHolder {
        static final AllMiniLmL6V2EmbeddingModel MODEL = new AllMiniLmL6V2EmbeddingModel();
    }

    private static String string(Struct config, String key) {
        Object value = config.get(key);
        return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
    }

    private static Integer integer(Struct config, String key) {
        Object value = config.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        int number = Cast._int(value);
        if (number < 0) {
            throw new IllegalArgumentException(key + " must not be negative, got: " + value);
        }
        return number;
    }

    /** A validated embedding model configuration. */
    public static final class EmbeddingConfiguration {
        private String provider;
        private String modelName;
        private String apiKey;
        private String baseUrl;
        private Integer dimensions;
    }
}
