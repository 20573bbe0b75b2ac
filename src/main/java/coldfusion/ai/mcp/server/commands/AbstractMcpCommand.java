package coldfusion.ai.mcp.server.commands;

import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.server.McpServer;
import coldfusion.log.CFLogs;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class for all MCP command implementations.
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Provide server reference</li>
 *   <li>Create JSON-RPC responses</li>
 *   <li>Provide error handling helpers</li>
 *   <li>Extract common patterns</li>
 *   <li>Log command execution</li>
 * </ul>
 */
public abstract class AbstractMcpCommand implements McpCommand {

    // Reference to the server instance for resource access
    protected final McpServer server;

    // Minimal constructor with essential server reference
    protected AbstractMcpCommand(McpServer server) {
        this.server = server;
    }

    // JSON-RPC response creation with ID extraction
    protected Map<String, Object> createJsonRpcResponse(JsonObject jsonBody) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        response.put("id", extractId(jsonBody));
        return response;
    }

    // Error response with localized log message
    protected Map<String, Object> createErrorResponse(JsonObject jsonBody, int errorCode, String errorMessage) {
        CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.response", errorCode, errorMessage));
        
        Map<String, Object> errorResponse = createJsonRpcResponse(jsonBody);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", errorCode);
        error.put("message", errorMessage);
        errorResponse.put("error", error);
        
        CFLogs.SERVER_LOG.debug("MCP Command: Error response created");
        return errorResponse;
    }

    // Extract ID as sent (string or number) with fallback when absent
    private Object extractId(JsonObject jsonBody) {
        return jsonBody.has("id") ? jsonBody.get("id") : "unknown";
    }

    // Standardized logging methods
    protected void logCommandStart() {
        CFLogs.SERVER_LOG.debug("MCP Command: Starting " + getMethodName() + " command execution");
    }

    protected void logCommandSuccess() {
        CFLogs.SERVER_LOG.debug("MCP Command: " + getMethodName() + " command completed successfully");
    }

    protected void logCommandError(Exception error) {
        CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.execution", getMethodName()), error);
    }

    // Generic capability checking
    protected boolean isCapabilityEnabled(McpServer server, String requiredCapability) {
        switch (requiredCapability) {
            case "tools": return server.getCapabilities().hasTools();
            case "prompts": return server.getCapabilities().hasPrompts();
            case "resources": return server.getCapabilities().hasResources();
            default: return false;
        }
    }
}
