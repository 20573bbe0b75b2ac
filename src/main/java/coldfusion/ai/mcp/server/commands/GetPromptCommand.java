package coldfusion.ai.mcp.server.commands;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.server.McpServer;
import coldfusion.ai.mcp.server.prompts.McpPromptDefinition;
import coldfusion.ai.mcp.validation.McpParameterValidator;
import coldfusion.log.CFLogs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles prompt template resolution for MCP Server.
 * 
 * <p>This command implements the prompts/get method which:</p>
 * <ul>
 *   <li>Looks up prompts by name from a registry</li>
 *   <li>Validates required parameters from the prompt definition</li>
 *   <li>Processes the prompt template with the given arguments</li>
 *   <li>Returns the processed prompt with metadata</li>
 * </ul>
 * 
 * <p>Response format:</p>
 * <pre>
 * {
 *   "jsonrpc": "2.0",
 *   "id": "x",
 *   "result": {
 *     "description": "optional description",
 *     "messages": [{
 *       "role": "user",
 *       "content": { "type": "text", "text": "processed prompt text" }
 *     }]
 *   }
 * }
 * </pre>
 */
public class GetPromptCommand extends AbstractMcpCommand {

    public GetPromptCommand(McpServer server) {
        super(server);
    }

    @Override
    public String getMethodName() {
        return "prompts/get";
    }

    @Override
    public boolean canExecute(McpServer server) {
        return isCapabilityEnabled(server, "prompts");
    }

    @Override
    public Map<String, Object> execute(JsonObject jsonBody) throws Exception {
        logCommandStart();
        
        try {
            // Parameter extraction with null safety
            JsonObject params = jsonBody.getAsJsonObject("params");
            // This is null only when params is absent. A non-object params throws
            // ClassCastException and is rethrown by the outer catch.
            if (params == null) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.params.missing"));
                return createErrorResponse(jsonBody, AIConstants.ERROR_INVALID_PARAMS, "Invalid params: Missing params");
            }
            String promptName = params.has("name") ? params.get("name").getAsString() : null;
            // This may be null; a non-object value throws like params.
            JsonObject arguments = params.getAsJsonObject("arguments");

            // Prompt name validation with localized error
            if (promptName == null || promptName.trim().isEmpty()) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.promptname.missing"));
                return createErrorResponse(jsonBody, AIConstants.ERROR_INVALID_PARAMS, "Invalid params: Missing prompt name");
            }

            // Prompt existence check with localized error
            McpPromptDefinition promptDef = server.getPromptRegistry().getPromptDefinition(promptName);
            if (promptDef == null) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.prompt.notfound", promptName));
                // An unknown prompt gets its own error code, distinct from the invalid-params code
                // used for a missing name.
                return createErrorResponse(jsonBody, -32002, "Prompt not found: " + promptName);
            }

            // Argument validation using McpParameterValidator
            {
                try {
                    // Convert JsonObject arguments to Map for validator
                    Map<String, Object> argsMap = new HashMap<>();
                    // Absent arguments are treated as an empty object, so required checks still
                    // run. processPrompt later receives the original arguments object, not this
                    // string map.
                    for (Map.Entry<String, JsonElement> entry : (arguments != null ? arguments : new JsonObject()).entrySet()) {
                        JsonElement value = entry.getValue();
                        
                        // Strings, numbers and booleans pass and are turned into strings, so 42
                        // becomes "42" and true becomes "true". JSON null is stored as an empty
                        // string, so the key still counts as supplied. Only arrays and objects are
                        // rejected.
                        if (!value.isJsonPrimitive() && !value.isJsonNull()) {
                            // Reject objects and arrays - MCP prompt arguments must be strings
                            // Sanitize key to avoid leaking control characters in error messages
                            String safeKey = entry.getKey().replaceAll("[^A-Za-z0-9_\\-.]", "?");
                            // In the key, every character other than a letter, digit, underscore,
                            // hyphen or dot became "?", so "a b\n" appears as "a?b?".
                            throw new AIExceptions.MCPPromptArgumentsInvalidException(
                                "Argument '" + safeKey + "' must be a string, not " + 
                                (value.isJsonArray() ? "array" : "object"));
                        }
                        
                        // Convert null to empty string, otherwise use getAsString() to preserve primitive values
                        argsMap.put(entry.getKey(), value.isJsonNull() ? "" : value.getAsString());
                    }

                    // Convert prompt definition arguments to validator format
                    List<McpParameterValidator.PromptParameterDefinition> expectedParamDefs = new ArrayList<>();
                    for (Map<String, Object> expectedArg : promptDef.getArguments()) {
                        String name = (String) expectedArg.get("name");
                        // A missing or null flag means optional. A non-Boolean flag, or a
                        // non-String name above, throws ClassCastException.
                        Boolean required = (Boolean) expectedArg.get("required");

                        expectedParamDefs.add(new McpParameterValidator.PromptParameterDefinition(name, Boolean.TRUE.equals(required)));
                    }

                    // Validate using centralized validator
                    McpParameterValidator.validatePromptParameters(promptName, argsMap, expectedParamDefs);
                    CFLogs.SERVER_LOG.debug("MCP Command: Arguments validated successfully for prompt: " + promptName);

                } catch (AIExceptions.MCPPromptArgumentsInvalidException e) {
                    // Localized error logging
                    CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.prompt.validation", promptName), e);
                    // Only MCPPromptArgumentsInvalidException becomes an error response; any other
                    // exception from the validator propagates.
                    return createErrorResponse(jsonBody, AIConstants.ERROR_INVALID_PARAMS, "Invalid params: " + e.getMessage());
                }
            }

            // Prompt processing and message building
            String processedPrompt = server.getPromptRegistry().processPrompt(promptName, arguments);
            String description = promptDef.getDescription();

            // Message structure building
            List<Map<String, Object>> messages = new ArrayList<>();
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("role", "user");
            
            Map<String, Object> textContent = new LinkedHashMap<>();
            textContent.put("type", "text");
            textContent.put("text", processedPrompt);
            message.put("content", textContent);
            messages.add(message);

            // Response assembly
            Map<String, Object> result = new LinkedHashMap<>();
            // A null description is omitted rather than sent as null.
            if (description != null) {
                result.put("description", description);
            }
            result.put("messages", messages);

            Map<String, Object> response = createJsonRpcResponse(jsonBody);
            response.put("result", result);
            
            logCommandSuccess();
            return response;

        } catch (Exception e) {
            // Localized error logging
            logCommandError(e);
            throw e;
        }
    }
}
