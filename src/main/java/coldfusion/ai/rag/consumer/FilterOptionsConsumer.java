/*
 * Checks a filter Struct for correct shape and throws IllegalArgumentException at the first
 * problem; if it passes, it returns normally. validateFilter is both the entry point and the
 * recursion target. It looks for an AND, OR or NOT key and passes it to validateLogicalFilter,
 * which calls validateFilter again on each nested condition. Without such a key, it checks the
 * struct as a leaf condition in validateSimpleFilter. Nothing is built or returned; only shape is
 * checked.
 */
package coldfusion.ai.rag.consumer;

import coldfusion.ai.rag.exception.RAGException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Validates filter expression structs, either simple key/operator/value conditions
 * or AND/OR/NOT combinations of them.
 */
public final class FilterOptionsConsumer {
    
    /**
     * Leaf operators are stored in lower case because the incoming operator is lower-cased before
     * lookup, so "GT" and "gt" both pass.
     */
    private static final Set<String> VALID_OPERATORS = new HashSet<>(Arrays.asList(
            "equals", "eq", "notequals", "ne", "greaterthan", "gt",
            "greaterthanorequals", "gte", "lessthan", "lt", "lessthanorequals", "lte",
            "in", "notin"
    ));
    
    /**
     * Upper-case keys that mark a combining node rather than a leaf condition.
     */
    private static final Set<String> LOGICAL_OPERATORS = new HashSet<>(Arrays.asList(
            "AND", "OR", "NOT"
    ));
    
    private FilterOptionsConsumer() {
        throw new UnsupportedOperationException(
            RAGException.getMessage("UTILITY_CLASS_NO_INSTANTIATION"));
    }
    
    public static void validateFilter(Struct filter) {
        // A null or empty struct counts as no filter. This also lets an empty nested condition
        // pass, such as an empty struct inside an AND array.
        if (filter == null || filter.isEmpty()) {
            return;
        }
        
        boolean hasLogicalOperator = false;
        
        for (String logicalOp : LOGICAL_OPERATORS) {
            if (filter.containsKey(logicalOp)) {
                // Each logical key found is fully validated before the next is looked at. With
                // {AND:[...], OR:[...]}, one branch is checked before the duplicate is reported,
                // and HashSet iteration order decides which branch.
                if (hasLogicalOperator) {
                    throw new IllegalArgumentException(
                        "Filter cannot have multiple logical operators (AND/OR/NOT) at same level");
                }
                hasLogicalOperator = true;
                validateLogicalFilter(filter, logicalOp);
            }
        }
        
        // Once a logical key is present, sibling key, operator or value entries at this level are
        // not checked.
        if (hasLogicalOperator) {
            return;
        }
        
        validateSimpleFilter(filter);
    }
    
    private static void validateSimpleFilter(Struct filter) {
        if (!filter.containsKey("key")) {
            throw new IllegalArgumentException(RAGException.getMessage("FILTER_KEY_REQUIRED"));
        }
        
        if (!filter.containsKey("operator")) {
            throw new IllegalArgumentException(RAGException.getMessage("FILTER_OPERATOR_REQUIRED"));
        }
        
        // Lower-casing happens before both the lookup and the error message, so an operator given
        // as "Between" is reported as 'between'.
        String operator = filter.get("operator").toString().toLowerCase();
        
        if (!VALID_OPERATORS.contains(operator)) {
            throw new IllegalArgumentException(
                "Invalid operator: '" + operator + "'. " +
                "Supported: " + VALID_OPERATORS);
        }
        
        // Only the presence of the values or value key is required; its type and content are not
        // inspected here.
        if (operator.equals("in") || operator.equals("notin")) {
            if (!filter.containsKey("values")) {
                throw new IllegalArgumentException(
                    "Operator '" + operator + "' requires 'values' array field");
            }
        } else {
            if (!filter.containsKey("value")) {
                throw new IllegalArgumentException(
                    "Operator '" + operator + "' requires 'value' field");
            }
        }
    }
    
    private static void validateLogicalFilter(Struct filter, String logicalOp) {
        Object conditions = filter.get(logicalOp);
        
        if (logicalOp.equals("NOT")) {
            if (!(conditions instanceof Struct)) {
                throw new IllegalArgumentException(
                    "NOT filter must have a single condition struct");
            }
            
            validateFilter((Struct) conditions);
        } else {
            if (!(conditions instanceof Array)) {
                throw new IllegalArgumentException(
                    logicalOp + " filter must have an array of conditions");
            }
            
            Array conditionsArray = (Array) conditions;
            // An empty AND or OR array is rejected, while a single condition is allowed.
            if (conditionsArray.size() == 0) {
                throw new IllegalArgumentException(
                    logicalOp + " filter requires at least one condition");
            }
            
            for (int i = 0; i < conditionsArray.size(); i++) {
                Object condition = conditionsArray.get(i);
                if (!(condition instanceof Struct)) {
                    throw new IllegalArgumentException(
                        logicalOp + " conditions must be struct objects");
                }
                
                validateFilter((Struct) condition);
            }
        }
    }
}
