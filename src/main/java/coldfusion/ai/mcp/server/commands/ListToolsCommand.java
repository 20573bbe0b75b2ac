/*
 * Handles the JSON-RPC "tools/list" method when the "tools" capability is enabled, pulling tool
 * schemas from the server's tool registry and returning them as result.tools inside a response
 * derived from the request body. Failures are logged and rethrown, so the success log runs only
 * when the whole response was built.
 */
package coldfusion.ai.mcp.server.commands;

import coldfusion.ai.mcp.server.McpServer;
import coldfusion.log.CFLogs;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Handles listing of available MCP tools.
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Tool listing</li>
 *   <li>Registry access</li>
 *   <li>Response formatting</li>
 * </ul>
 */
public class ListToolsCommand extends AbstractMcpCommand {
    
    // Constructor with core server reference
    public ListToolsCommand(McpServer server) {
        super(server);
    }

    @Override
    public String getMethodName() {
        return "tools/list";
    }

    @Override
    public boolean canExecute(McpServer server) {
        return isCapabilityEnabled(server, "tools");
    }

    @Override
    public Map<String, Object> execute(JsonObject jsonBody) throws Exception {
        logCommandStart();
        
        try {
            // Direct tool schema access
            List<Map<String, Object>> tools = server.getToolRegistry().getToolSchemas();
            // The size is taken from the returned list, so two registered tools log "Retrieved 2
            // tools".
            CFLogs.SERVER_LOG.debug("MCP Command: Retrieved " + tools.size() + " tools from registry");

            Map<String, Object> result = Map.of("tools", tools);
            Map<String, Object> response = createJsonRpcResponse(jsonBody);
            response.put("result", result);
            
            logCommandSuccess();
            return response;
        } catch (Exception e) {
            logCommandError(e);
            // Same exception object is rethrown, leaving its handling to whoever dispatched this
            // command.
            throw e;
        }
    }
}
