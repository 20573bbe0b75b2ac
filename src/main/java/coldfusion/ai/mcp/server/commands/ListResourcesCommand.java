/*
 * Serves the JSON-RPC "resources/list" method, gated on the "resources" capability, by fetching
 * resource schemas from the server's resource registry and placing them under result.resources in
 * a response built from the request body. Start is logged first, success after the response is
 * assembled, and any exception is logged and then rethrown as is.
 */
package coldfusion.ai.mcp.server.commands;

import coldfusion.ai.mcp.server.McpServer;
import coldfusion.log.CFLogs;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Handles listing of available MCP resources.
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Resource listing</li>
 *   <li>Registry access</li>
 *   <li>Response formatting</li>
 * </ul>
 */
public class ListResourcesCommand extends AbstractMcpCommand {
    
    // Core constructor with server reference
    public ListResourcesCommand(McpServer server) {
        super(server);
    }

    @Override
    public String getMethodName() {
        return "resources/list";
    }

    @Override
    public boolean canExecute(McpServer server) {
        return isCapabilityEnabled(server, "resources");
    }

    @Override
    public Map<String, Object> execute(JsonObject jsonBody) throws Exception {
        logCommandStart();
        
        try {
            // Direct resource schema access
            List<Map<String, Object>> resources = server.getResourceRegistry().getResourceSchemas();
            // With an empty registry this logs "Retrieved 0 resources" and the reply carries an
            // empty list.
            CFLogs.SERVER_LOG.debug("MCP Command: Retrieved " + resources.size() + " resources from registry");

            // Map.of gives an immutable single-entry map, which works because only the outer
            // response map receives a put.
            Map<String, Object> result = Map.of("resources", resources);
            Map<String, Object> response = createJsonRpcResponse(jsonBody);
            response.put("result", result);
            
            logCommandSuccess();
            return response;
        } catch (Exception e) {
            logCommandError(e);
            throw e;
        }
    }
}
