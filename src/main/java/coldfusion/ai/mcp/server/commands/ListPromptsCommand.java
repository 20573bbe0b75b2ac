/*
 * Answers the JSON-RPC "prompts/list" method by reading prompt schemas from the server's prompt
 * registry and returning them under result.prompts in a response built from the request body. The
 * start is logged first, success only once the response is complete, and any exception is logged
 * and rethrown unchanged.
 */
package coldfusion.ai.mcp.server.commands;

import coldfusion.ai.mcp.server.McpServer;
import coldfusion.log.CFLogs;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles listing of available MCP prompts.
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Prompts listing</li>
 *   <li>Registry access</li>
 *   <li>Response formatting</li>
 * </ul>
 */
public class ListPromptsCommand extends AbstractMcpCommand {
    
    // Constructor with server reference
    public ListPromptsCommand(McpServer server) {
        super(server);
    }

    @Override
    public String getMethodName() {
        return "prompts/list";
    }

    @Override
    public boolean canExecute(McpServer server) {
        // Eligible only while the "prompts" capability is enabled on the server passed in, not the
        // stored field.
        return isCapabilityEnabled(server, "prompts");
    }

    @Override
    public Map<String, Object> execute(JsonObject jsonBody) throws Exception {
        logCommandStart();
        
        try {
            // Direct prompt schema access
            List<Map<String, Object>> prompts = server.getPromptRegistry().getPromptSchemas();
            CFLogs.SERVER_LOG.debug("MCP Command: Retrieved prompts from registry");

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("prompts", prompts);

            Map<String, Object> response = createJsonRpcResponse(jsonBody);
            // Called on the map from createJsonRpcResponse, so that map has to accept further
            // entries.
            response.put("result", result);
            
            logCommandSuccess();
            return response;
        } catch (Exception e) {
            logCommandError(e);
            // Rethrown unchanged so the caller still sees the failure, and the success log is
            // skipped.
            throw e;
        }
    }
}
