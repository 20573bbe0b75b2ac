package coldfusion.ai.data.parser.impl;

import coldfusion.ai.rag.exception.RAGException;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JSONPath-RFC-9535 evaluator using Jayway.
 * <p>
 * Provides full JSONPath (RFC 9535) support including:
 * <ul>
 *   <li>Root selector: $</li>
 *   <li>Child access: .name or ['name']</li>
 *   <li>Recursive descent: ..name</li>
 *   <li>Wildcard: [*] or .*</li>
 *   <li>Array index: [0], [-1] (negative = from end)</li>
 *   <li>Array slice: [start:end:step]</li>
 *   <li>Filter expressions: [?(@.price < 10)]</li>
 *   <li>Logical operators: &&, ||, !</li>
 *   <li>Comparison: ==, !=, <, >, <=, >=</li>
 *   <li>Functions: length(), count(), value(), min(), max(), sum(), avg()</li>
 * </ul>
 */
public final class JSONPathEvaluator {

    private static final Logger LOGGER = Logger.getLogger(JSONPathEvaluator.class.getName());

    // Jayway configuration - always returns a list and suppresses evaluation exceptions
    private static final Configuration JSON_PATH_CONFIG = Configuration.builder()
            .jsonProvider(new JacksonJsonProvider())
            .mappingProvider(new JacksonMappingProvider())
            .options(Option.ALWAYS_RETURN_LIST, Option.SUPPRESS_EXCEPTIONS)
            .build();

    private JSONPathEvaluator() {
        throw new UnsupportedOperationException(RAGException.getMessage("UTILITY_CLASS_NO_INSTANTIATION"));
    }

    /**
     * Evaluate JSONPath expression and return all matched values.
     *
     * @param jsonString JSON string to evaluate
     * @param path       JSONPath expression (may include or omit leading $)
     * @return List of matched values, empty list if no matches
     */
    public static List<Object> evaluate(String jsonString, String path) {
        if (path == null) {
            throw new IllegalArgumentException(RAGException.getMessage("JSONPATH_EXPRESSION_NULL"));
        }
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return Collections.emptyList();
        }

        // Normalize expression
        String normalizedPath = normalizeExpression(path);

        try {
            Object result = JsonPath.using(JSON_PATH_CONFIG)
                    .parse(jsonString)
                    .read(normalizedPath);

            // Always return list
            if (result instanceof List) {
                return (List<Object>) result;
            } else if (result != null) {
                return Collections.singletonList(result);
            } else {
                return Collections.emptyList();
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "JSONPath evaluation failed for path '" + normalizedPath + "': " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Evaluate JSONPath and return single value (first match) or null.
     *
     * @param jsonString JSON string to evaluate
     * @param path       JSONPath expression
     * @return First matched value, or null if no match
     */
    public static Object evaluateSingle(String jsonString, String path) {
        List<Object> results = evaluate(jsonString, path);
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Get property from a map/struct using a simple key.
     * This is a convenience method for single-level property access.
     *
     * @param data CFML Struct, Map, or other data
     * @param key  Property key (single level, case-insensitive)
     * @return Property value or null if not found
     */
    public static Object getProperty(Object data, String key) {
        if (key == null || data == null) {
            return null;
        }

        // Handle simple Map/Struct access
        if (data instanceof Map) {
            return getMapValue((Map<?, ?>) data, key);
        }

        // Other types are not supported
        return null;
    }

    /**
     * Normalize JSONPath expression to RFC 9535 format.
     *
     * Handles:
     * - Adds leading $ if missing
     * - Converts [] to [*] for wildcard
     *
     * @param path Original expression
     * @return Normalized RFC 9535 expression
     */
    static String normalizeExpression(String path) {
        String normalized = path.trim();

        // If already starts with $, return as-is
        if (normalized.startsWith("$")) {
            return normalized;
        }

        // If it's just a dot or empty, return root
        if (normalized.equals(".") || normalized.isEmpty()) {
            return "$";
        }

        // Convert [] to [*] for wildcard notation
        normalized = normalized.replace("[]", "[*]");

        // Handle expressions starting with descendant operator (..)
        if (normalized.startsWith("..")) {
            // $..name or $..[0]
            return "$" + normalized;
        }

        // Handle expressions starting with child operator (.)
        if (normalized.startsWith(".")) {
            return "$" + normalized;
        }

        // Otherwise, add $. prefix
        return "$." + normalized;
    }

    /**
     * Get value from a Map with case-insensitive key lookup.
     * This handles CFML's case-insensitive struct key nature.
     *
     * @param map Map to query
     * @param key Key name (case-insensitive)
     * @return Value or null
     */
    static Object getMapValue(Map<?, ?> map, String key) {
        // First try exact match (for performance)
        Object value = map.get(key);
        if (value != null) {
            return value;
        }

        // For CFML Struct, try uppercase (CFML default)
        String upperKey = key.toUpperCase();
        value = map.get(upperKey);
        if (value != null) {
            return value;
        }

        // Try case-insensitive scan as fallback
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (key.equalsIgnoreCase(String.valueOf(entry.getKey()))) {
                return entry.getValue();
            }
        }

        return null;
    }

}
