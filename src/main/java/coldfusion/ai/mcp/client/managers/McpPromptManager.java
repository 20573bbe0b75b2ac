/*
 * Wraps an MCP sync client's prompt calls and turns the results into ColdFusion Structs or
 * ColdFusion AI exceptions. listPrompts and getPrompt both start with isPromptsSupported, which
 * itself fetches the prompt list, so any failure to reach the server is reported as the feature
 * being unsupported. getPrompt then checks the parameter map and looks up the prompt's declared
 * arguments through a second listing. It validates the supplied arguments against them, sends the
 * request, and fills a missing description from the listing. Server errors are logged in sanitized
 * form and rethrown as the matching list or get exception.
 */
package coldfusion.ai.mcp.client.managers;

import coldfusion.ai.AIExceptions.*;
import coldfusion.ai.mcp.client.McpResponseAdapter;
import coldfusion.ai.mcp.client.util.McpArgumentNormalizer;
import coldfusion.ai.mcp.validation.McpParameterValidator;
import coldfusion.runtime.Struct;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static coldfusion.log.CFLogs.SERVER_LOG;

public class McpPromptManager {
    private final McpSyncClient mcpClient;

    public McpPromptManager(McpSyncClient mcpClient) {
        this.mcpClient = mcpClient;
    }

    public Struct listPrompts() {
        if (!isPromptsSupported()) {
            // Because the support check already fetched the prompt list, listPrompts contacts the
            // server twice per call.
            throw new MCPFeatureNotSupportedException("Prompts");
        }

        try {
            McpSchema.ListPromptsResult prompts = this.mcpClient.listPrompts();
            if (prompts == null) {
                SERVER_LOG.warn("MCP server returned null prompts result");
                throw new MCPListPromptsException("Server returned null prompts result");
            }
            return McpResponseAdapter.convertJavaListPromptsResultToStructs(prompts);

        } catch (McpError ex) {
            // The sanitized text is used only for the log line; the thrown exception carries the
            // message as formatted by formatMcpValidationError.
            final String safeDetail = McpArgumentNormalizer.sanitizeField(ex.getMessage());
            SERVER_LOG.error("MCP Error listing prompts: " + safeDetail, ex);
            throw new MCPListPromptsException(McpArgumentNormalizer.formatMcpValidationError(ex.getMessage()));
        } catch (Exception ex) {
            SERVER_LOG.error("Unexpected error listing prompts: " + ex.getMessage(), ex);
            throw new MCPListPromptsException("Unexpected error: " + ex.getMessage());
        }
    }

    public Struct getPrompt(Map<String, Object> promptParams) {
        // Check if prompts are supported first
        if (!isPromptsSupported()) {
            throw new MCPFeatureNotSupportedException("Prompts");
        }

        // Validate input parameters
        if (promptParams == null || !promptParams.containsKey("name")) {
            throw new MCPPromptParamsMissingException();
        }

        // Use reusable validator for basic structure validation
        try {
            McpParameterValidator.validateCallStructure(promptParams, "prompt");
        } catch (RuntimeException e) {
            // Any RuntimeException from the structure check is rethrown as an invalid-arguments
            // error that keeps the validator's message.
            throw new MCPPromptArgumentsInvalidException(e.getMessage());
        }

        String name = (String) promptParams.get("name");
        // A "name" key holding null or only whitespace reaches this point, because the earlier
        // check only tests that the key exists.
        if (name == null || name.trim().isEmpty()) {
            throw new MCPPromptNameEmptyException();
        }

        // The name is trimmed before lookup, so " greet " finds a prompt named "greet"; the lookup
        // itself is exact and case-sensitive.
        name = name.trim();

        // Get prompt schema to validate against
        McpSchema.Prompt promptSchema = getPromptSchema(name);
        // getPromptSchema also returns null when listing fails, so a listing error surfaces as the
        // prompt not being available.
        if (promptSchema == null) {
            throw new MCPPromptNotAvailableException(name);
        }

        // Validate arguments if provided
        Map<String, Object> arguments = null;
        // A missing or null arguments entry leaves arguments null and skips validation, while a
        // non-Map value such as a string is rejected.
        if (promptParams.containsKey("arguments")) {
            Object argsObj = promptParams.get("arguments");
            if (argsObj instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> argsMap = (Map<String, Object>) argsObj;
                arguments = argsMap;

                validatePromptParameters(promptSchema, name, arguments);
            } else if (argsObj != null) {
                throw new MCPPromptArgumentsInvalidException();
            }
        }

        try {
            // arguments is null here when the caller supplied none.
            McpSchema.GetPromptRequest req = new McpSchema.GetPromptRequest(name, arguments);
            McpSchema.GetPromptResult result = mcpClient.getPrompt(req);

            if (result == null) {
                SERVER_LOG.warn("MCP server returned null prompt result for '" + name + "'");
                throw new MCPGetPromptException("Server returned null prompt result");
            }

            Struct cfPromptResult = McpResponseAdapter.convertJavaGetPromptResultToStruct(result);

            // If the result has no description, fall back to the one
            // supplied by listPrompts() for the same prompt name.
            if (cfPromptResult.get("description") == null && promptSchema.description() != null) {
                SERVER_LOG.debug("GetPromptResult for '" + name
                        + "' has null description; using listPrompts fallback");
                cfPromptResult.put("description", promptSchema.description());
            }

            return cfPromptResult;

        } catch (McpError ex) {
            final String safeDetail = McpArgumentNormalizer.sanitizeField(ex.getMessage());
            SERVER_LOG.error("MCP Error getting prompt '" + name + "': " + safeDetail, ex);
            throw new MCPGetPromptException(McpArgumentNormalizer.formatMcpValidationError(ex.getMessage()));
        } catch (Exception ex) {
            SERVER_LOG.error("Unexpected error getting prompt '" + name + "': " + ex.getMessage(), ex);
            throw new MCPGetPromptException("Unexpected error: " + ex.getMessage());
        }
    }

    /**
     * Any exception, including a transport failure, counts as unsupported, so callers throw
     * MCPFeatureNotSupportedException instead of a listing error.
     */
    public boolean isPromptsSupported() {
        try {
            // ListPromptsResult could be null if the server does not support prompts
            McpSchema.ListPromptsResult result = mcpClient.listPrompts();
            return result != null;
        } catch (Exception ex) {
            SERVER_LOG.error("Error checking if prompts are supported: " + ex.getMessage(), ex);
            return false;
        }
    }

    private void validatePromptParameters(McpSchema.Prompt promptSchema, String promptName, Map<String, Object> arguments) {
        if (arguments == null) {
            return; // No arguments provided, nothing to validate
        }

        List<McpSchema.PromptArgument> expectedArgs = promptSchema.arguments();
        // A prompt that declares no arguments accepts any supplied map without checks.
        if (expectedArgs == null || expectedArgs.isEmpty()) {
            SERVER_LOG.debug("Prompt '" + promptName + "' has no arguments, skipping validation");
            return;
        }

        List<McpParameterValidator.PromptParameterDefinition> expectedParamDefs = new ArrayList<>();

        for (McpSchema.PromptArgument arg : expectedArgs) {
            // Only Boolean.TRUE marks an argument as required, so a null required flag counts as
            // optional.
            expectedParamDefs.add(new McpParameterValidator.PromptParameterDefinition(
                arg.name(),
                Boolean.TRUE.equals(arg.required())
            ));
        }

        McpParameterValidator.validatePromptParameters(promptName, arguments, expectedParamDefs);
    }

    private McpSchema.Prompt getPromptSchema(String promptName) {
        try {
            McpSchema.ListPromptsResult prompts = mcpClient.listPrompts();
            if (prompts == null || prompts.prompts() == null) {
                return null;
            }

            // Skips null entries and returns the first prompt whose name matches exactly, or null
            // when none does.
            return prompts.prompts().stream()
                    .filter(prompt -> prompt != null && promptName.equals(prompt.name()))
                    .findFirst()
                    .orElse(null);
        } catch (Exception ex) {
            SERVER_LOG.error("Error getting prompt schema for '" + promptName + "'", ex);
            return null;
        }
    }
}
