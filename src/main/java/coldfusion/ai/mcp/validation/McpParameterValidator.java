package coldfusion.ai.mcp.validation;

import coldfusion.ai.AIExceptions;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Utility class for validating MCP parameters and function calls.
 * 
 * Parameter names are compared case-insensitively.
 * 
 */
public class McpParameterValidator {

    /**
     * Validate if the tool call has expected parameters.
     * 
     * @param toolName The name of the tool being called
     * @param providedParams The map of parameters provided by the LLM
     * @param expectedParams The list of expected parameter definitions
     * @throws RuntimeException if unexpected parameters are found or required ones are missing
     */
    public static void validateToolParameters(String toolName, Map<String, Object> providedParams, List<ToolParameterDefinition> expectedParams) {
        // Extract parameter names and required flags from ToolParameterDefinition objects
        List<String> expectedParamNames = expectedParams.stream()
                .map(ToolParameterDefinition::getName)
                .toList();
                
        List<String> requiredParamNames = expectedParams.stream()
                .filter(ToolParameterDefinition::isRequired)
                .map(ToolParameterDefinition::getName)
                .toList();
                
        // The exception factories run only on failure, so formatting the expected-parameter list
        // costs nothing on a valid call. A missing tool parameter uses a dedicated exception type,
        // while prompts use one type for both failures.
        validateParameters(providedParams, expectedParamNames, requiredParamNames,
            "tool", toolName,
            paramName -> new AIExceptions.MCPToolArgumentsInvalidException(
                "Unexpected parameter '" + paramName + "' for tool '" + toolName + "'. " +
                "Expected parameters: " + formatExpectedToolParameters(expectedParams)
            ),
            missingParam -> new AIExceptions.MCPToolParameterMissingException(toolName, missingParam)
        );
    }
    
    /**
     * Validate if the prompt call has expected parameters.
     * 
     * @param promptName The name of the prompt being called
     * @param providedParams The map of parameters provided by the LLM
     * @param expectedParams The list of expected parameter definitions
     * @throws RuntimeException if unexpected parameters are found or required ones are missing
     */
    public static void validatePromptParameters(String promptName, Map<String, Object> providedParams, List<PromptParameterDefinition> expectedParams) {
        // Extract parameter names and required flags from PromptParameterDefinition objects
        List<String> expectedParamNames = expectedParams.stream()
                .map(PromptParameterDefinition::getName)
                .toList();
                
        List<String> requiredParamNames = expectedParams.stream()
                .filter(PromptParameterDefinition::isRequired)
                .map(PromptParameterDefinition::getName)
                .toList();
                
        // expectedParams must be non-null; stream() is called on it before any null handling.
        validateParameters(providedParams, expectedParamNames, requiredParamNames,
            "prompt", promptName,
            paramName -> new AIExceptions.MCPPromptArgumentsInvalidException(
                "Unexpected parameter '" + paramName + "' for prompt '" + promptName + "'. " +
                "Expected parameters: " + formatExpectedPromptParameters(expectedParams)
            ),
            missingParam -> new AIExceptions.MCPPromptArgumentsInvalidException(
                "Missing required parameter '" + missingParam + "' for prompt '" + promptName + "'. " +
                "Required parameters: " + formatRequiredPromptParameters(expectedParams)
            )
        );
    }
    
    /**
     * Checks run in a fixed order: every provided name is first tested against the expected list,
     * and only then are required names looked up. So a call with both an unknown and a missing
     * parameter reports the unknown one. Only the first failure is thrown, in the map's key
     * iteration order.
     */
    private static void validateParameters(
            Map<String, Object> providedParams,
            List<String> expectedParams,
            List<String> requiredParams,
            String contextType,
            String contextName,
            Function<String, RuntimeException> unexpectedParamExceptionFactory,
            Function<String, RuntimeException> missingParamExceptionFactory) {
        
        // A null map is treated as empty. It can then never fail the unexpected check, but any
        // required parameter still raises the missing-parameter exception.
        if (providedParams == null) {
            providedParams = Map.of(); // No parameters provided
        }
        
        // Check for unexpected parameters (case-insensitive)
        for (String providedParam : providedParams.keySet()) {
            boolean found = false;
            for (String expectedParam : expectedParams) {
                // expectedParam is the receiver, so every definition name must be non-null. A
                // provided map holding both "Path" and "path" passes, because each matches "path".
                if (expectedParam.equalsIgnoreCase(providedParam)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw unexpectedParamExceptionFactory.apply(providedParam);
            }
        }
        
        // Check for required parameters
        if (requiredParams != null) {
            for (String requiredParam : requiredParams) {
                boolean provided = false;
                // Check in provided parameters (case-insensitive)
                for (String providedParam : providedParams.keySet()) {
                    // Matching is case-insensitive here too, so a required "path" is satisfied by
                    // a provided "PATH".
                    if (requiredParam.equalsIgnoreCase(providedParam)) {
                        provided = true;
                        break;
                    }
                }
                
                if (!provided) {
                    throw missingParamExceptionFactory.apply(requiredParam);
                }
            }
        }
    }
    
    /**
     * Lists every definition in order with its status. For [path required, mode optional] this
     * gives "path (required), mode (optional)", and an empty list gives "".
     */
    private static String formatExpectedToolParameters(List<ToolParameterDefinition> expectedParams) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (ToolParameterDefinition param : expectedParams) {
            if (!first) sb.append(", ");
            sb.append(param.getName());
            if (param.isRequired()) {
                sb.append(" (required)");
            } else {
                sb.append(" (optional)");
            }
            first = false;
        }
        return sb.toString();
    }
    
    private static String formatExpectedPromptParameters(List<PromptParameterDefinition> expectedParams) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (PromptParameterDefinition param : expectedParams) {
            if (!first) sb.append(", ");
            sb.append(param.getName());
            if (param.isRequired()) {
                sb.append(" (required)");
            } else {
                sb.append(" (optional)");
            }
            first = false;
        }
        return sb.toString();
    }
    
    /**
     * first is cleared only after a required name is appended, so leading optional entries add no
     * stray comma. For [a optional, b required, c required] this gives "b, c".
     */
    private static String formatRequiredPromptParameters(List<PromptParameterDefinition> expectedParams) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (PromptParameterDefinition param : expectedParams) {
            if (param.isRequired()) {
                if (!first) sb.append(", ");
                sb.append(param.getName());
                first = false;
            }
        }
        return sb.toString();
    }
    
    /**
     * Validate function call structure and parameters.
     * 
     * @param callParams Parameters from the LLM function call
     * @param callType Type of call (tool or prompt) for error messages
     * @param nameConstant Constant for the name parameter
     * @param argumentsConstant Constant for the arguments parameter
     * @throws RuntimeException if unexpected parameters are found
     */
    public static void validateCallStructure(Map<String, Object> callParams, String callType, 
                                           String nameConstant, String argumentsConstant) {
        // Only extra keys are rejected. A map with neither the name nor the arguments key passes.
        // callParams must be non-null, because there is no null guard here, unlike
        // validateStructParameters.
        String[] expectedParams = {nameConstant, argumentsConstant};
        
        // Manual case-insensitive validation
        for (String paramName : callParams.keySet()) {
            boolean found = false;
            for (String expectedParam : expectedParams) {
                if (expectedParam.equalsIgnoreCase(paramName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new RuntimeException("Unexpected parameter '" + paramName + "' in " + callType + " call. " +
                                         "Expected parameters: " + String.join(", ", expectedParams));
            }
        }
    }
    
    /**
     * Validate call structure using the default "name" and "arguments" parameter names.
     */
    public static void validateCallStructure(Map<String, Object> callParams, String callType) {
        validateCallStructure(callParams, callType, "name", "arguments");
    }
    
    /**
     * Validate a struct and stop processing on first unexpected parameter.
     * 
     * @param struct The struct to validate
     * @param expectedParams Array of expected parameter names
     * @param contextName Context name for error messages (e.g., "Tool argument", "Prompt argument")
     * @param contextInfo Context info for error messages (e.g., tool name, prompt name)
     * @throws RuntimeException if unexpected parameters are found, with sanitized parameter names
     */
    public static void validateStructParameters(Map<String, Object> struct, String[] expectedParams, 
                                              String contextName, String contextInfo) {
        // A null struct is accepted as having no parameters.
        if (struct == null) return;
        
        // Validate that only the expected parameters were passed (case-insensitive)
        // Stop processing on first unexpected parameter
        for (String paramName : struct.keySet()) {
            boolean found = false;
            for (String expectedParam : expectedParams) {
                if (expectedParam.equalsIgnoreCase(paramName)) {
                    found = true;
                    break;
                }
            }
            // The first unknown key stops processing, so later unknown keys are not reported.
            if (!found) {
                // Sanitize the parameter name for error message
                String safeParamName = paramName.replaceAll("[^A-Za-z0-9_]", "?");
                
                // Only the offending name is sanitized: every character outside A-Z, a-z, 0-9 and
                // '_' becomes '?', so "a-b c" is shown as "a?b?c". The expected names are joined
                // as given.
                String errorMessage = contextName + " " + contextInfo +  
                    " has unexpected parameter: '" + safeParamName + "'. Expected parameters: " + String.join(", ", expectedParams);
                
                throw new RuntimeException(errorMessage);
            }
        }
    }
    
    /**
     * Tool parameter definition containing parameter name and required flag.
     */
    public static class ToolParameterDefinition {
        /**
         * Instances are immutable, and the name is not checked. A null name fails later, when
         * parameters are compared case-insensitively.
         */
        private final String name;
        private final boolean required;
        
        public ToolParameterDefinition(String name, boolean required) {
            this.name = name;
            this.required = required;
        }
        
        public String getName() {
            return name;
        }
        
        public boolean isRequired() {
            return required;
        }
    }
    
    /**
     * Prompt parameter definition containing parameter name and required flag.
     */
    public static class PromptParameterDefinition {
        /**
         * Same shape as ToolParameterDefinition, kept as a separate type so tool and prompt
         * definitions cannot be mixed between the two validate methods.
         */
        private final String name;
        private final boolean required;
        
        public PromptParameterDefinition(String name, boolean required) {
            this.name = name;
            this.required = required;
        }
        
        public String getName() {
            return name;
        }
        
        public boolean isRequired() {
            return required;
        }
    }
}
