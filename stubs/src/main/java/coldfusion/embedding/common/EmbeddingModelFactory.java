/* Stand-in for the ColdFusion server: builds the CF embedding models from CFML configuration structs. */
package coldfusion.embedding.common;

import coldfusion.ai.embedding.EmbeddingModel;
import coldfusion.runtime.Struct;

import dev.langchain4j.http.client.jdk.JdkHttpClientBuilder;
import dev.langchain4j.model.embedding.onnx.allminilml6v2.AllMiniLmL6V2EmbeddingModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;

import java.time.Duration;
import java.util.Map;

/**
 * Configuration keys (case-insensitive): {@code provider} ("openai" or "all_minilm", the in-process
 * all-MiniLM-L6-v2 model), {@code modelName}, {@code apiKey}, {@code baseUrl}, {@code dimensions},
 * {@code timeout} (seconds), {@code maxRetries}. openai needs apiKey and modelName.
 */
public class EmbeddingModelFactory {

    public static final String OPENAI = "openai";
    public static final String ALL_MINILM = "all_minilm";
    private static final String ALL_MINILM_MODEL_NAME = "all-minilm-l6-v2";

    private static final EmbeddingModelFactory INSTANCE = new EmbeddingModelFactory();
    private static volatile AllMiniLmL6V2EmbeddingModel allMiniLm;

    private EmbeddingModelFactory() {
    }

    public static EmbeddingModelFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param config a configuration Struct (or an already built {@link EmbeddingModel}, returned as is)
     * @return the {@link EmbeddingModel}
     */
    public Object get(Object config) {
        if (config instanceof EmbeddingModel) {
            return config;
        }
        if (!(config instanceof Map)) {
            throw new IllegalArgumentException("Embedding model configuration must be a struct");
        }
        Struct struct = config instanceof Struct ? (Struct) config : new Struct();
        if (struct != config) {
            struct.putAll((Map<?, ?>) config);
        }
        EmbeddingConfiguration cfg = (EmbeddingConfiguration) getEmbeddingConfiguration(struct);
        if (ALL_MINILM.equals(cfg.provider)) {
            return new EmbeddingModel(allMiniLm(), cfg.provider, cfg.modelName);
        }
        OpenAiEmbeddingModel.OpenAiEmbeddingModelBuilder builder = OpenAiEmbeddingModel.builder()
                .httpClientBuilder(new JdkHttpClientBuilder())
                .apiKey(cfg.apiKey)
                .modelName(cfg.modelName)
                .baseUrl(cfg.baseUrl)
                .dimensions(cfg.dimensions)
                .maxRetries(cfg.maxRetries);
        if (cfg.timeoutSeconds != null) {
            builder.timeout(Duration.ofSeconds(cfg.timeoutSeconds));
        }
        return new EmbeddingModel(builder.build(), cfg.provider, cfg.modelName);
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
        cfg.timeoutSeconds = integer(config, "timeout");
        cfg.maxRetries = integer(config, "maxRetries");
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

    private static AllMiniLmL6V2EmbeddingModel allMiniLm() {
        if (allMiniLm == null) {
            synchronized (EmbeddingModelFactory.class) {
                if (allMiniLm == null) {
                    allMiniLm = new AllMiniLmL6V2EmbeddingModel();
                }
            }
        }
        return allMiniLm;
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
        try {
            int number = value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(value.toString().trim());
            if (number < 0) {
                throw new IllegalArgumentException(key + " must not be negative, got: " + value);
            }
            return number;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " must be a number, got: " + value);
        }
    }

    /** A validated embedding model configuration. */
    public static final class EmbeddingConfiguration {
        private String provider;
        private String modelName;
        private String apiKey;
        private String baseUrl;
        private Integer dimensions;
        private Integer timeoutSeconds;
        private Integer maxRetries;
    }
}
