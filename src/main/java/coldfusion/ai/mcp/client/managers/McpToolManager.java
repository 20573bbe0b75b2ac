package coldfusion.ai.mcp.client.managers;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.client.McpResponseAdapter;
import coldfusion.ai.mcp.client.util.McpArgumentNormalizer;
import coldfusion.ai.mcp.validation.McpParameterValidator;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Manager for MCP tool-related operations.
 * Handles: Listing tools, checking availability, and calling tools
 * Uses McpArgumentNormalizer for safe, sanitized error messages.
 */
public class McpToolManager {

    private final McpSyncClient mcpClient;

    public McpToolManager(McpSyncClient mcpClient) {
        this.mcpClient = mcpClient;
    }

    // ========================================================================
    // TOOL OPERATIONS
    // ========================================================================

    /**
     * List all available tools from the MCP server.
     * Sends a request to the server to discover all tools.
     *
     * @return Struct containing the list of available tools
     * @throws MCPFeatureNotSupportedException if server doesn't support tools
     * @throws MCPListToolsException if tool listing fails or returns empty
     */
    public Struct listTools() {
        if (!isToolsSupported()) {
            throw new AIExceptions.MCPFeatureNotSupportedException("Tools");
        }

        try {
            McpSchema.ListToolsResult toolsResponse = mcpClient.listTools();

            if (toolsResponse == null || toolsResponse.tools() == null || toolsResponse.tools().isEmpty()) {
                CFLogs.SERVER_LOG.warn(AiUtils.getLocalizedMessage("mcp.toolmanager.warn.tools.empty"));
                throw new AIExceptions.MCPListToolsException(
                        AiUtils.getLocalizedMessage("mcp.toolmanager.error.tools.configured")
                );
            }

            return McpResponseAdapter.convertJavaListToolsResultToStruct(toolsResponse);

        } catch (AIExceptions.MCPListToolsException ex) {
            throw ex;
        } catch (McpError ex) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.toolmanager.error.tools.list"), ex);
            throw new AIExceptions.MCPListToolsException(ex.getMessage());
        } catch (Exception ex) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.toolmanager.error.tools.unexpected"), ex);
            throw new AIExceptions.MCPListToolsException(AiUtils.getLocalizedMessage("mcp.toolmanager.error.tools.unexpected"));
        }
    }

    /**
     * Call a specific tool on the MCP server.
     * Executes the named tool with given arguments.
     * Error messages are sanitized through McpArgumentNormalizer.
     *
     * @param cfToolParams ColdFusion struct containing tool name and arguments
     * @return Struct containing the result from the tool execution
     * @throws MCPFeatureNotSupportedException if server doesn't support tools
     * @throws MCPToolParamsMissingException if tool parameters are missing
     * @throws MCPToolNameEmptyException if tool name is empty
     * @throws MCPToolNotAvailableException if tool is not available on the server
     * @throws MCPToolArgumentsInvalidException if tool arguments are malformed
     * @throws MCPCallToolException if tool execution fails
     */
    public Struct callTool(Map<String, Object> cfToolParams) {
        if (!isToolsSupported()) {
            throw new AIExceptions.MCPFeatureNotSupportedException("Tools");
        }

        if (cfToolParams == null || !cfToolParams.containsKey("name")) {
            throw new AIExceptions.MCPToolParamsMissingException();
        }

        String toolName = (String) cfToolParams.get("name");
        if (toolName == null || toolName.trim().isEmpty()) {
            throw new AIExceptions.MCPToolNameEmptyException();
        }
        toolName = toolName.trim();

        if (!isToolAvailable(toolName)) {
            throw new AIExceptions.MCPToolNotAvailableException(toolName);
        }

        // Use shared validator for tool call structure
        try {
            McpParameterValidator.validateCallStructure(cfToolParams, "tool");
        } catch (RuntimeException e) {
            throw new AIExceptions.MCPToolArgumentsInvalidException(e.getMessage());
        }

        Map<String, Object> arguments = null;
        if (cfToolParams.containsKey("arguments")) {
            Object argsObj = cfToolParams.get("arguments");
            if (argsObj == null) {
                throw new AIExceptions.MCPToolArgumentsInvalidException(
                        AiUtils.getLocalizedMessage("mcp.toolmanager.error.arguments.null")
                );
            }
            if (!(argsObj instanceof Map)) {
                throw new AIExceptions.MCPToolArgumentsInvalidException(
                        AiUtils.getLocalizedMessage("mcp.toolmanager.error.arguments.type")
                );
            }
            arguments = (Map<String, Object>) argsObj;
        }

        try {
            McpSchema.CallToolRequest req = new McpSchema.CallToolRequest(toolName, arguments);
            McpSchema.CallToolResult result = mcpClient.callTool(req);

            if (result == null) {
                CFLogs.SERVER_LOG.warn(
                        AiUtils.getLocalizedMessage("mcp.toolmanager.warn.result.null", toolName)
                );
                throw new AIExceptions.MCPCallToolException(
                        toolName,
                        AiUtils.getLocalizedMessage("mcp.toolmanager.error.result.null")
                );
            }

            return McpResponseAdapter.convertJavaCallToolResultToStruct(result);

        } catch (AIExceptions.MCPCallToolException ex) {
            throw ex;
        } catch (McpError ex) {
            String safeDetail = McpArgumentNormalizer.sanitizeField(ex.getMessage());
            String logMsg = AiUtils.getLocalizedMessage("mcp.toolmanager.error.tool.call", toolName)
                    + (safeDetail.isEmpty() ? "" : ": " + safeDetail);
            CFLogs.SERVER_LOG.error(logMsg);
            throw new AIExceptions.MCPCallToolException(toolName,
                    McpArgumentNormalizer.formatMcpValidationError(ex.getMessage()));
        } catch (Exception ex) {
            // Use sanitized tool name in error messages
            String safeToolName = McpArgumentNormalizer.sanitizeField(toolName);
            if (isTimeoutException(ex)) {
                String timeoutMsg = AiUtils.getLocalizedMessage("mcp.toolmanager.error.tool.timeout", safeToolName);
                CFLogs.SERVER_LOG.error(timeoutMsg, ex);
                throw new AIExceptions.MCPCallToolException(safeToolName, timeoutMsg);
            } else {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.toolmanager.error.tool.unexpected", toolName), ex);
                throw new AIExceptions.MCPCallToolException(toolName,
                        AiUtils.getLocalizedMessage("mcp.toolmanager.error.tool.unexpected", toolName));
            }
        }
    }

    /**
     * Check if the MCP server supports tools.
     *
     * @return true if listTools() successfully executes and returns a result, false otherwise
     */
    public boolean isToolsSupported() {
        try {
            McpSchema.ListToolsResult result = mcpClient.listTools();
            return result != null;
        } catch (Exception ex) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.toolmanager.error.tools.supported"), ex);
            return false;
        }
    }

    private static final int MAX_CAUSE_CHAIN_DEPTH = 20;

    /**
     * Check if any exception in the cause chain is a TimeoutException.
     * Bounds traversal depth to prevent infinite loops from circular cause chains.
     *
     * @param ex the exception to check
     * @return true if any cause in the chain is a TimeoutException
     */
    private static boolean isTimeoutException(Throwable ex) {
        int depth = 0;
        for (Throwable current = ex; current != null && depth < MAX_CAUSE_CHAIN_DEPTH;
             current = current.getCause(), depth++) {
            if (current instanceof TimeoutException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a specific tool is available on the MCP server.
     *
     * @param toolName The name of the tool to check for
     * @return true if the tool is available (case-insensitive match), false otherwise
     */
    public boolean isToolAvailable(String toolName) {
        try {
            McpSchema.ListToolsResult tools = mcpClient.listTools();
            if (tools == null || tools.tools() == null) {
                return false;
            }

            return tools.tools().stream()
                    .anyMatch(tool -> tool != null && toolName.equalsIgnoreCase(tool.name()));

        } catch (Exception ex) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.toolmanager.error.tool.available", toolName), ex);
            return false;
        }
    }

}
