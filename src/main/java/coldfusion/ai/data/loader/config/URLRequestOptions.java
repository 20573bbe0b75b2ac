package coldfusion.ai.data.loader.config;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Struct;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configuration options for URL-based document loading operations.
 * Controls HTTP request behavior including timeouts, retries, and custom headers.
 *
 * Provides a fluent builder interface and validation.
 */
public final class URLRequestOptions {

    // ── Struct keys ────────────────────────────────────────────────────────
    public static final String KEY_CONNECTION_TIMEOUT = "connectionTimeout";
    public static final String KEY_READ_TIMEOUT = "readTimeout";
    public static final String KEY_MAX_RETRIES = "maxRetries";
    public static final String KEY_USER_AGENT = "userAgent";
    public static final String KEY_HEADERS = "headers";

    // ── Default values ────────────────────────────────────────────────────
    public static final int DEFAULT_CONNECTION_TIMEOUT = 30000; // 30 seconds
    public static final int DEFAULT_READ_TIMEOUT = 60000;       // 60 seconds
    public static final int DEFAULT_MAX_RETRIES = 3;
    public static final String DEFAULT_USER_AGENT = "ColdFusion";

    // ── Limits ────────────────────────────────────────────────────────────
    public static final int MAX_TIMEOUT = 300000;     // 5 minutes
    public static final int MAX_READ_TIMEOUT = 600000; // 10 minutes

    // ── Instance fields ───────────────────────────────────────────────────
    private final int connectionTimeout;
    private final int readTimeout;
    private final int maxRetries;
    private final String userAgent;
    private final Map<String, String> headers;

    // ── Private constructor ───────────────────────────────────────────────

    private URLRequestOptions(Builder builder) {
        this.connectionTimeout = builder.connectionTimeout;
        this.readTimeout = builder.readTimeout;
        this.maxRetries = builder.maxRetries;
        this.userAgent = builder.userAgent;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
    }

    // ── Accessors ─────────────────────────────────────────────────────────

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    // ── Factory methods ───────────────────────────────────────────────────

    /**
     * Create default configuration with standard timeouts and retry settings.
     *
     * @return URLRequestOptions with default settings
     */
    public static URLRequestOptions defaultOptions() {
        return builder().build();
    }

    /**
     * Create a new builder for URLRequestOptions.
     *
     * @return new Builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    // ── Deserialization ───────────────────────────────────────────────────

    /**
     * Deserialize configuration from a struct/map.
     * Null values fall back to their defaults.
     *
     * @param config Configuration map
     * @return URLRequestOptions instance
     * @throws IllegalArgumentException if validation fails
     */
    public static URLRequestOptions fromStruct(Map<?, ?> config) {
        if (config == null || config.isEmpty()) {
            return defaultOptions();
        }

        Builder b = builder();

        // Connection timeout
        Object connTimeout = config.get(KEY_CONNECTION_TIMEOUT);
        if (connTimeout instanceof Number) {
            b.connectionTimeout(((Number) connTimeout).intValue());
        } else if (connTimeout instanceof String) {
            b.connectionTimeout(Integer.parseInt((String) connTimeout));
        }

        // Read timeout
        Object readTimeout = config.get(KEY_READ_TIMEOUT);
        if (readTimeout instanceof Number) {
            b.readTimeout(((Number) readTimeout).intValue());
        } else if (readTimeout instanceof String) {
            b.readTimeout(Integer.parseInt((String) readTimeout));
        }

        // Max retries
        Object maxRetries = config.get(KEY_MAX_RETRIES);
        if (maxRetries instanceof Number) {
            b.maxRetries(((Number) maxRetries).intValue());
        } else if (maxRetries instanceof String) {
            b.maxRetries(Integer.parseInt((String) maxRetries));
        }

        // User agent
        Object userAgent = config.get(KEY_USER_AGENT);
        if (userAgent != null) {
            b.userAgent(userAgent.toString());
        }

        // Headers
        Object headersObj = config.get(KEY_HEADERS);
        if (headersObj instanceof Map) {
            Map<?, ?> headersMap = (Map<?, ?>) headersObj;
            headersMap.forEach((key, value) -> {
                if (key != null && value != null) {
                    b.header(key.toString(), value.toString());
                }
            });
        }

        return b.build();
    }

    // ── Serialization ─────────────────────────────────────────────────────

    /**
     * Serialize this configuration to a struct/map.
     * All fields are written regardless of whether they were explicitly set.
     *
     * @return Struct with camelCase keys
     */
    public Struct toStruct() {
        Struct struct = new Struct();

        struct.put(KEY_CONNECTION_TIMEOUT, connectionTimeout);
        struct.put(KEY_READ_TIMEOUT, readTimeout);
        struct.put(KEY_MAX_RETRIES, maxRetries);
        struct.put(KEY_USER_AGENT, userAgent);

        if (!headers.isEmpty()) {
            Struct headersStruct = new Struct();
            headers.forEach(headersStruct::put);
            struct.put(KEY_HEADERS, headersStruct);
        }

        return struct;
    }

    // ── Validation ────────────────────────────────────────────────────────

    /**
     * Validate configuration values.
     * Called automatically by Builder.build() and fromStruct().
     *
     * @throws IllegalArgumentException if any field has an invalid value
     */
    public void validate() {
        if (connectionTimeout < 0) {
            throw new IllegalArgumentException(
                    RAGException.getMessage("URL_CONNECTION_TIMEOUT_NEGATIVE", connectionTimeout)
            );
        }
        if (connectionTimeout > MAX_TIMEOUT) {
            throw new IllegalArgumentException(
                    RAGException.getMessage("URL_CONNECTION_TIMEOUT_EXCEEDED", connectionTimeout)
            );
        }

        if (readTimeout < 0) {
            throw new IllegalArgumentException(
                    RAGException.getMessage("URL_READ_TIMEOUT_NEGATIVE", readTimeout)
            );
        }
        if (readTimeout > MAX_READ_TIMEOUT) {
            throw new IllegalArgumentException(
                    RAGException.getMessage("URL_READ_TIMEOUT_EXCEEDED", readTimeout)
            );
        }

        if (maxRetries < 0) {
            throw new IllegalArgumentException(
                    RAGException.getMessage("URL_MAX_RETRIES_NEGATIVE", maxRetries)
            );
        }
        if (maxRetries > 10) {
            throw new IllegalArgumentException(
                    RAGException.getMessage("URL_MAX_RETRIES_EXCEEDED", maxRetries)
            );
        }

        if (userAgent == null || userAgent.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    RAGException.getMessage("URL_USER_AGENT_NULL")
            );
        }
    }

    /**
     * Human-readable description.
     */
    public String getDescription() {
        return String.format(
                "URLRequestOptions(connTimeout=%dms, readTimeout=%dms, retries=%d, agent=%s, headers=%d)",
                connectionTimeout, readTimeout, maxRetries, userAgent, headers.size()
        );
    }

    @Override
    public String toString() {
        return getDescription();
    }

    // ── Builder ───────────────────────────────────────────────────────────

    public static final class Builder {
        private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        private int readTimeout = DEFAULT_READ_TIMEOUT;
        private int maxRetries = DEFAULT_MAX_RETRIES;
        private String userAgent = DEFAULT_USER_AGENT;
        private final Map<String, String> headers = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * Set connection timeout in milliseconds.
         * Must be between 0 and MAX_TIMEOUT.
         *
         * @param connectionTimeout timeout in milliseconds
         * @return this builder
         */
        public Builder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        /**
         * Set read timeout in milliseconds.
         * Must be between 0 and MAX_READ_TIMEOUT.
         *
         * @param readTimeout timeout in milliseconds
         * @return this builder
         */
        public Builder readTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * Set maximum number of retry attempts.
         * Must be between 0 and 10.
         *
         * @param maxRetries retry count
         * @return this builder
         */
        public Builder maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        /**
         * Set User-Agent header value.
         * Cannot be null or empty.
         *
         * @param userAgent user agent string
         * @return this builder
         */
        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * Add a custom HTTP header.
         *
         * @param name Header name
         * @param value Header value
         * @return this builder
         */
        public Builder header(String name, String value) {
            this.headers.put(name, value);
            return this;
        }

        /**
         * Set all custom headers at once.
         *
         * @param headers Map of header name-value pairs
         * @return this builder
         */
        public Builder headers(Map<String, String> headers) {
            this.headers.clear();
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        /**
         * Build and validate a new URLRequestOptions.
         *
         * @return validated URLRequestOptions instance
         * @throws IllegalArgumentException if validation fails
         */
        public URLRequestOptions build() {
            URLRequestOptions options = new URLRequestOptions(this);
            options.validate();
            return options;
        }
    }
}
