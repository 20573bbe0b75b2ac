package coldfusion.ai.util;

import coldfusion.runtime.Struct;
import coldfusion.util.Key;

/**
 * Fluent builder for creating {@link Struct} instances with method chaining.
 * <p>
 * This builder provides a simple way to construct Struct objects without
 * the repetitive {@code Struct s = new Struct(); s.put(...)} pattern. It can be
 * used with static imports.
 * </p>
 *
 * <h3>Usage Pattern 1: Fluent Builder (Recommended for complex structs)</h3>
 * <pre>
 * import static coldfusion.ai.util.StructBuilder.*;
 *
 * Struct result = builder()
 *     .put("success", true)
 *     .put("count", 42)
 *     .putIfNotNull("error", errorMessage)
 *     .putIf(hasMetadata, "metadata", metadataStruct)
 *     .build();
 * </pre>
 *
 * <h3>Usage Pattern 2: Static Factory Methods (Concise for simple structs)</h3>
 * <pre>
 * // Simple struct from key-value pairs
 * Struct result = of("success", true, "error", null, "count", 42);
 *
 * // Struct with non-null values only
 * Struct filtered = ofNonNull("success", true, "error", null, "count", 42);
 * // Result: {success=true, count=42}  (error excluded)
 * </pre>
 *
 * <h3>Thread Safety</h3>
 * <p>
 * The builder instance is NOT thread-safe. Each builder instance should be used
 * by a single thread to construct a single Struct. The built Struct itself is
 * a standard ColdFusion Struct with its own thread-safety characteristics.
 * </p>
 *
 * @see Struct
 */
public class StructBuilder {

    /**
     * The underlying Struct being built. Never null.
     */
    private final Struct struct;

    /**
     * Private constructor to enforce use of {@link #builder()} or static factory methods.
     */
    private StructBuilder() {
        this.struct = new Struct();
    }

    /**
     * Creates a new empty builder for fluent Struct construction.
     * <p>
     * Use this when you need to conditionally add properties or build complex structs.
     * </p>
     *
     * <h4>Example:</h4>
     * <pre>
     * import static coldfusion.ai.util.StructBuilder.builder;
     *
     * Struct errorResponse = builder()
     *     .put(ID, requestId)
     *     .put(TIMESTAMP, System.currentTimeMillis())
     *     .putIfNotNull(ERROR_MESSAGE_KEY, exception.getMessage())
     *     .put(ERROR_CODE, errorCode)
     *     .build();
     * </pre>
     *
     * @return a new StructBuilder instance. Never null.
     */
    public static StructBuilder builder() {
        return new StructBuilder();
    }

    /**
     * Factory method to create a Struct from alternating key-value pairs.
     * <p>
     * This is a concise way to create a Struct when all keys and values are known.
     * Keys must be non-null strings. Values can be null.
     * </p>
     *
     * <h4>Example:</h4>
     * <pre>
     * import static coldfusion.ai.util.StructBuilder.of;
     *
     * // Create struct with mixed value types
     * Struct config = of("provider", "OPENAI", "model", "gpt-4", "tokens", 1000, "streaming", true);
     *
     * // Null values are included
     * Struct result = of("success", true, "error", null, "data", data);
     * // Result: {success=true, error=null, data=data}
     * </pre>
     *
     * @param keysAndValues alternating key-value pairs (must be even length)
     * @return a new Struct containing all key-value pairs
     * @throws IllegalArgumentException if keysAndValues.length is not even
     * @throws NullPointerException if any key is null
     */
    public static Struct of(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException(
                    "StructBuilder.of() requires an even number of arguments (key-value pairs)");
        }

        Struct struct = new Struct();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            if (key == null) {
                throw new NullPointerException("key at index " + i + " cannot be null");
            }

            Object value = keysAndValues[i + 1];
            struct.put(key, value);
        }

        return struct;
    }

    /**
     * Factory method to create a Struct from alternating key-value pairs,
     * excluding any null values.
     * <p>
     * This is useful when you want to build clean response structures that
     * only include properties that have values (e.g., error responses).
     * </p>
     *
     * <h4>Example:</h4>
     * <pre>
     * import static coldfusion.ai.util.StructBuilder.ofNonNull;
     *
     * // Error response with optional fields
     * Struct errorResponse = ofNonNull(
     *     "success", false,
     *     "error", error.getMessage(),    // included
     *     "errorCode", error.getCode(),   // included
     *     "details", null,              // excluded - no details
     *     "trace", null,                // excluded - no trace
     *     "requestId", requestId        // included
     * );
     * // Result: {success=false, error="...", errorCode="...", requestId="..."}
     * </pre>
     *
     * @param keysAndValues alternating key-value pairs (must be even length)
     * @return a new Struct containing only non-null values
     * @throws IllegalArgumentException if keysAndValues.length is not even
     */
    public static Struct ofNonNull(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException(
                    "StructBuilder.ofNonNull() requires an even number of arguments (key-value pairs)");
        }

        Struct struct = new Struct();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];

            if (value != null) {
                struct.put(key, value);
            }
        }

        return struct;
    }

    /**
     * Adds a key-value pair to the Struct being built.
     * <p>
     * The key must be a non-null string. The value can be null (ColdFusion allows null values).
     * </p>
     *
     * @param key   the key to add (must be non-null)
     * @param value the value to associate with the key (can be null)
     * @return this builder for method chaining
     * @throws NullPointerException if key is null
     */
    public StructBuilder put(String key, Object value) {
        if (key == null) {
            throw new NullPointerException("key cannot be null");
        }
        struct.put(key, value);
        return this;
    }

    /**
     * Adds a key-value pair only if the value is not null.
     * <p>
     * If value is null, this method does NOT add the key to the Struct.
     * Use {@link #put(String, Object)} if you need null values included.
     * </p>
     *
     * <h4>Example:</h4>
     * <pre>
     * builder()
     *     .put("success", true)
     *     .putIfNotNull("error", error)       // only if error != null
     *     .putIfNotNull("data", data)         // only if data != null
     *     .build();
     * </pre>
     *
     * @param key   the key to add (must be non-null)
     * @param value the value to associate with the key (if non-null)
     * @return this builder for method chaining
     * @throws NullPointerException if key is null
     */
    public StructBuilder putIfNotNull(String key, Object value) {
        if (key == null) {
            throw new NullPointerException("key cannot be null");
        }
        if (value != null) {
            struct.put(key, value);
        }
        return this;
    }

    /**
     * Adds a key-value pair only if the condition is true.
     * <p>
     * This is useful for conditional properties based on boolean flags.
     * Use {@link #putIfNotNull(String, Object)} if you want null-safe logic instead.
     * </p>
     *
     * <h4>Example:</h4>
     * <pre>
     * builder()
     *     .put("success", true)
     *     .putIf(debugMode, "debugInfo", debugData)    // only if debugMode is true
     *     .putIf(hasError, "errorCode", code)        // only if hasError is true
     *     .build();
     * </pre>
     *
     * @param condition when true, the key-value pair is added
     * @param key       the key to add
     * @param value     the value to associate with the key
     * @return this builder for method chaining
     */
    public StructBuilder putIf(boolean condition, String key, Object value) {
        if (condition) {
            struct.put(key, value);
        }
        return this;
    }

    /**
     * Adds a key-value pair using a {@link Key} object.
     * <p>
     * ColdFusion uses {@link Key} objects internally for case-insensitive key matching.
     * Use this overload when you have {@link Key} constants to avoid string conversions.
     * </p>
     *
     * @param key   the {@link Key} to add (must be non-null)
     * @param value the value to associate with the key (can be null)
     * @return this builder for method chaining
     * @throws NullPointerException if key is null
     */
    public StructBuilder put(Key key, Object value) {
        if (key == null) {
            throw new NullPointerException("key cannot be null");
        }
        struct.put(key, value);
        return this;
    }

    /**
     * Adds a key-value pair using a {@link Key} only if the value is not null.
     * <p>
     * This is the {@link Key}-based variant of {@link #putIfNotNull(String, Object)}.
     * </p>
     *
     * @param key   the {@link Key} to add (must be non-null)
     * @param value the value to associate with the key (if non-null)
     * @return this builder for method chaining
     * @throws NullPointerException if key is null
     */
    public StructBuilder putIfNotNull(Key key, Object value) {
        if (key == null) {
            throw new NullPointerException("key cannot be null");
        }
        if (value != null) {
            struct.put(key, value);
        }
        return this;
    }

    /**
     * Adds a key-value pair using a {@link Key} only if the condition is true.
     * <p>
     * This is the {@link Key}-based variant of {@link #putIf(boolean, String, Object)}.
     * </p>
     *
     * @param condition when true, the key-value pair is added
     * @param key       the {@link Key} to add (must be non-null)
     * @param value     the value to associate with the key
     * @return this builder for method chaining
     * @throws NullPointerException if condition is true and key is null
     */
    public StructBuilder putIf(boolean condition, Key key, Object value) {
        if (condition) {
            if (key == null) {
                throw new NullPointerException("key cannot be null");
            }
            struct.put(key, value);
        }
        return this;
    }

    /**
     * Adds all key-value pairs from another Struct to this builder.
     * <p>
     * Existing keys in this builder will be overwritten by keys from the source Struct.
     * The source Struct is NOT modified; only its keys and values are copied.
     * </p>
     *
     * <h4>Example:</h4>
     * <pre>
     * Struct baseConfig = getBaseConfig();
     * Struct customConfig = builder()
     *     .putAll(baseConfig)              // copy all base properties
     *     .put("customProp", "value")    // add custom properties
     *     .build();
     * </pre>
     *
     * @param other the Struct to copy all key-value pairs from (can be null - no-op in that case)
     * @return this builder for method chaining
     */
    public StructBuilder putAll(Struct other) {
        if (other != null) {
            for (Object key : other.keySet()) {
                struct.put(key, other.get(key));
            }
        }
        return this;
    }

    /**
     * Returns the number of key-value pairs currently in the builder.
     *
     * @return the number of key-value pairs
     */
    public int size() {
        return struct.size();
    }

    /**
     * Returns true if the builder contains no key-value pairs.
     *
     * @return true if the builder contains no key-value pairs, false otherwise
     */
    public boolean isEmpty() {
        return struct.isEmpty();
    }

    /**
     * Removes all key-value pairs from the builder.
     *
     * @return this builder for method chaining
     */
    public StructBuilder clear() {
        struct.clear();
        return this;
    }

    /**
     * Returns the built Struct.
     * <p>
     * Returns the internal Struct instance (not a copy). Subsequent modifications
     * to the builder will affect the returned Struct.
     * </p>
     *
     * @return the Struct built from all key-value pairs added to this builder
     */
    public Struct build() {
        return struct;
    }
}
