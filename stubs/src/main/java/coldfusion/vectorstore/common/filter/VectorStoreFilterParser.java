/* Stand-in for the ColdFusion server: turns a CFML metadata filter struct into a LangChain4j Filter. */
package coldfusion.vectorstore.common.filter;

import coldfusion.log.Logger;
import coldfusion.vectorstore.common.exception.VectorStoreInvalidFilterException;

import dev.langchain4j.store.embedding.filter.Filter;
import dev.langchain4j.store.embedding.filter.comparison.IsEqualTo;
import dev.langchain4j.store.embedding.filter.comparison.IsGreaterThan;
import dev.langchain4j.store.embedding.filter.comparison.IsGreaterThanOrEqualTo;
import dev.langchain4j.store.embedding.filter.comparison.IsIn;
import dev.langchain4j.store.embedding.filter.comparison.IsLessThan;
import dev.langchain4j.store.embedding.filter.comparison.IsLessThanOrEqualTo;
import dev.langchain4j.store.embedding.filter.comparison.IsNotEqualTo;
import dev.langchain4j.store.embedding.filter.comparison.IsNotIn;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Filter syntax: {@code {field: value}} (equality), {@code {field: {$eq|$ne|$gt|$gte|$lt|$lte: value}}},
 * {@code {field: {$in|$nin: [values]}}}, {@code {$and: [filters]}}, {@code {$or: [filters]}}, {@code {$not: filter}}.
 * Several keys in one struct are all required (and).
 */
public class VectorStoreFilterParser {

    private final Logger logger;

    public VectorStoreFilterParser(Logger logger) {
        this.logger = logger;
    }

    /**
     * @return the filter, or null for a null or empty struct
     * @throws VectorStoreInvalidFilterException if the struct is not a valid filter
     */
    public Filter parseFilter(Map<String, Object> filter) {
        if (filter == null || filter.isEmpty()) {
            return null;
        }
        Filter result = parseMap(filter);
        logger.debug("Parsed vector store filter " + filter + " to " + result);
        return result;
    }

    private Filter parseMap(Map<?, ?> filter) {
        if (filter.isEmpty()) {
            throw new VectorStoreInvalidFilterException("Filter condition cannot be empty");
        }
        Filter result = null;
        for (Map.Entry<?, ?> entry : filter.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Filter part = key.startsWith("$") ? parseLogical(key.toLowerCase(Locale.ROOT), entry.getValue())
                    : parseField(key, entry.getValue());
            result = result == null ? part : Filter.and(result, part);
        }
        return result;
    }

    private Filter parseLogical(String operator, Object value) {
        switch (operator) {
            case "$not":
                return Filter.not(parseMap(asMap(operator, value)));
            case "$and":
            case "$or":
                List<?> conditions = asList(operator, value);
                if (conditions.isEmpty()) {
                    throw new VectorStoreInvalidFilterException(operator + " requires at least one condition");
                }
                Filter result = null;
                for (Object condition : conditions) {
                    Filter part = parseMap(asMap(operator, condition));
                    result = result == null ? part : "$and".equals(operator) ? Filter.and(result, part) : Filter.or(result, part);
                }
                return result;
            default:
                throw new VectorStoreInvalidFilterException("Unsupported logical operator: " + operator
                        + ". Supported: $and, $or, $not");
        }
    }

    private Filter parseField(String field, Object condition) {
        if (!(condition instanceof Map)) {
            return comparison(field, "$eq", condition);
        }
        Map<?, ?> operators = (Map<?, ?>) condition;
        if (operators.isEmpty()) {
            throw new VectorStoreInvalidFilterException("Condition on field '" + field + "' has no operator");
        }
        Filter result = null;
        for (Map.Entry<?, ?> entry : operators.entrySet()) {
            Filter part = comparison(field, String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT), entry.getValue());
            result = result == null ? part : Filter.and(result, part);
        }
        return result;
    }

    private Filter comparison(String field, String operator, Object value) {
        switch (operator) {
            case "$eq":
                return new IsEqualTo(field, scalar(field, value));
            case "$ne":
                return new IsNotEqualTo(field, scalar(field, value));
            case "$gt":
                return new IsGreaterThan(field, comparable(field, value));
            case "$gte":
                return new IsGreaterThanOrEqualTo(field, comparable(field, value));
            case "$lt":
                return new IsLessThan(field, comparable(field, value));
            case "$lte":
                return new IsLessThanOrEqualTo(field, comparable(field, value));
            case "$in":
                return new IsIn(field, values(field, operator, value));
            case "$nin":
                return new IsNotIn(field, values(field, operator, value));
            default:
                throw new VectorStoreInvalidFilterException("Unsupported operator '" + operator + "' on field '" + field
                        + "'. Supported: $eq, $ne, $gt, $gte, $lt, $lte, $in, $nin");
        }
    }

    private static Comparable<?> comparable(String field, Object value) {
        Object scalar = scalar(field, value);
        if (scalar instanceof UUID) {
            throw new VectorStoreInvalidFilterException("Field '" + field + "' cannot be compared by order with a UUID");
        }
        return (Comparable<?>) scalar;
    }

    private static Collection<Object> values(String field, String operator, Object value) {
        List<?> list = asList(operator, value);
        if (list.isEmpty()) {
            throw new VectorStoreInvalidFilterException(operator + " on field '" + field + "' requires at least one value");
        }
        List<Object> values = new ArrayList<>(list.size());
        for (Object item : list) {
            values.add(scalar(field, item));
        }
        return values;
    }

    private static Object scalar(String field, Object value) {
        if (value == null) {
            throw new VectorStoreInvalidFilterException("Value for field '" + field + "' cannot be null");
        }
        if (value instanceof Map || value instanceof Collection || value instanceof Object[]) {
            throw new VectorStoreInvalidFilterException("Value for field '" + field + "' must be a simple value");
        }
        return toMetadataValue(value);
    }

    /**
     * Converts a non-null CFML value to a type LangChain4j keeps as metadata: String, UUID, Integer, Long, Float or
     * Double (other numbers become Integer, Long or Double; anything else its string).
     */
    public static Object toMetadataValue(Object value) {
        if (value instanceof String || value instanceof UUID || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double) {
            return value;
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof BigInteger) {
            return ((BigInteger) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value.toString();
    }

    private static Map<?, ?> asMap(String operator, Object value) {
        if (!(value instanceof Map)) {
            throw new VectorStoreInvalidFilterException(operator + " requires a filter struct, got: "
                    + (value == null ? "null" : value.getClass().getSimpleName()));
        }
        return (Map<?, ?>) value;
    }

    private static List<?> asList(String operator, Object value) {
        if (!(value instanceof List)) {
            throw new VectorStoreInvalidFilterException(operator + " requires an array, got: "
                    + (value == null ? "null" : value.getClass().getSimpleName()));
        }
        return (List<?>) value;
    }
}
