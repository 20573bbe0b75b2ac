/*
 * Checks a metadata filter map written in $-prefixed operator syntax and throws
 * IllegalArgumentException at the first problem. validateFilter skips null or empty input;
 * otherwise it starts validateFilterRecursive. That method either passes a logical key to
 * validateLogicalOperator, which recurses into each sub-filter, or checks each field entry in
 * validateFieldConditions. Condition lists may arrive as a Java List or a CFML Array, and
 * extractConditionList handles both the same way.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Array;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates metadata filter configs built from field conditions
 * and $and/$or/$not combinations.
 */
public final class MetadataFilterOptionsConsumer {
    
    /**
     * Operators are matched case-sensitively, so "$EQ" is rejected.
     */
    private static final Set<String> VALID_OPERATORS = new HashSet<>(Arrays.asList(
            "$eq", "$ne", "$gt", "$gte", "$lt", "$lte", "$in", "$nin"
    ));
    
    private static final Set<String> LOGICAL_OPERATORS = new HashSet<>(Arrays.asList(
            "$and", "$or", "$not"
    ));
    
    private MetadataFilterOptionsConsumer() {
        throw new UnsupportedOperationException(
            RAGException.getMessage("UTILITY_CLASS_NO_INSTANTIATION"));
    }
    
    public static void validateFilter(Map<String, Object> filterConfig) {
        if (filterConfig == null || filterConfig.isEmpty()) {
            return;
        }
        
        validateFilterRecursive(filterConfig);
    }
    
    /**
     * Nested conditions arrive as plain Objects. Anything other than a Map, such as a string
     * inside an $and list, fails with FILTER_MUST_BE_MAP.
     */
    private static void validateFilterRecursive(Object filterObj) {
        if (!(filterObj instanceof Map)) {
            throw new IllegalArgumentException(RAGException.getMessage("FILTER_MUST_BE_MAP"));
        }
        
        Map<?, ?> filter = (Map<?, ?>) filterObj;
        
        // The first logical key found ends validation of this level, and other keys in the same
        // map are not checked. HashSet iteration order decides which logical key wins.
        for (String logicalOp : LOGICAL_OPERATORS) {
            if (filter.containsKey(logicalOp)) {
                validateLogicalOperator(logicalOp, filter.get(logicalOp));
                return;
            }
        }
        
        validateFieldConditions(filter);
    }
    
    private static void validateLogicalOperator(String operator, Object value) {
        if ("$not".equals(operator)) {
            if (!(value instanceof Map)) {
                throw new IllegalArgumentException(RAGException.getMessage("NOT_OPERATOR_REQUIRES_MAP"));
            }
            validateFilterRecursive(value);
        } else if ("$and".equals(operator) || "$or".equals(operator)) {
            List<Object> conditions = extractConditionList(value);
            // $and and $or need at least two conditions, so a one-element list fails here,
            // although FilterOptionsConsumer accepts one.
            if (conditions.size() < 2) {
                throw new IllegalArgumentException(operator + " requires at least 2 conditions");
            }
            for (Object condition : conditions) {
                validateFilterRecursive(condition);
            }
        }
    }
    
    /**
     * Extracts a List of conditions from either Java List or Array value.
     */
    private static List<Object> extractConditionList(Object value) {
        if (value instanceof List) {
            return (List<Object>) value;
        }
        // A CFML Array is copied element by element into a new list so the caller's loop can treat
        // both forms alike.
        if (value instanceof Array) {
            Array cfArray = (Array) value;
            List<Object> result = new ArrayList<>();
            int size = cfArray.size();
            for (int i = 0; i < size; i++) {
                result.add(cfArray.get(i));
            }
            return result;
        }
        throw new IllegalArgumentException(
            "Logical operator requires an array of conditions, got: " + 
            (value != null ? value.getClass().getName() : "null"));
    }
    
    private static void validateFieldConditions(Map<?, ?> filter) {
        for (Map.Entry<?, ?> entry : filter.entrySet()) {
            String fieldName = (String) entry.getKey();
            Object value = entry.getValue();
            
            // A field whose value is not a map, such as {status: "active"}, passes without further
            // checks.
            if (value instanceof Map) {
                Map<?, ?> operatorMap = (Map<?, ?>) value;
                
                // An operator map must hold exactly one entry. {age: {$gt: 1, $lt: 9}} fails with
                // size 2, and an empty map fails with size 0.
                if (operatorMap.size() != 1) {
                    throw new IllegalArgumentException(
                        "Field condition must have exactly one operator, got: " + operatorMap.size());
                }
                
                String operator = (String) operatorMap.keySet().iterator().next();
                if (!VALID_OPERATORS.contains(operator)) {
                    throw new IllegalArgumentException(
                        "Unsupported operator: '" + operator + "'. " +
                        "Supported: " + VALID_OPERATORS);
                }
                
                Object opValue = operatorMap.get(operator);
                // $in and $nin accept a List or Array of any length, including empty; other
                // operators take any value.
                if (("$in".equals(operator) || "$nin".equals(operator)) && 
                    !(opValue instanceof List) && !(opValue instanceof Array)) {
                    throw new IllegalArgumentException(
                        operator + " operator requires an array, got: " + 
                        (opValue != null ? opValue.getClass().getName() : "null"));
                }
            }
        }
    }
}
