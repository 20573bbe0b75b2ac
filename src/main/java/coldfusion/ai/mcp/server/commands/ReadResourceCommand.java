/*
 * Handles the resources/read request by taking the uri string from params, reading it through the
 * server's resource registry, and wrapping the single returned content map in a result.contents
 * list. A missing or blank uri and a null registry result each return an error response. Any other
 * exception is logged and rethrown.
 */
package coldfusion.ai.mcp.server.commands;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.server.McpServer;
import coldfusion.log.CFLogs;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command for the resources/read MCP method.
 * Reads the content of a specific resource.
 */
public class ReadResourceCommand extends AbstractMcpCommand {
    
    public ReadResourceCommand(McpServer server) {
        super(server);
    }
    
    @Override
    public String getMethodName() {
        return "resources/read";
    }
    
    @Override
    public boolean canExecute(McpServer server) {
        // Runs only when the base class reports the "resources" capability as enabled.
        return isCapabilityEnabled(server, "resources");
    }
    
    @Override
    public Map<String, Object> execute(JsonObject jsonBody) throws Exception {
        logCommandStart();
        
        try {
            // Extract resource URI from params
            String uri = null;
            if (jsonBody.has("params") && jsonBody.get("params").isJsonObject()) {
                JsonObject params = jsonBody.get("params").getAsJsonObject();
                
                if (params.has("uri")) {
                    // A uri that is a JSON object or array makes getAsString throw, so it reaches
                    // the catch below instead of the invalid-params branch.
                    uri = params.get("uri").getAsString();
                }
            }
            
            // Validate the extracted parameters
            if (uri == null || uri.trim().isEmpty()) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.uri.missing"));
                return createErrorResponse(jsonBody, AIConstants.ERROR_INVALID_PARAMS, "Invalid params: Missing or empty resource URI");
            }
            
            // Read the resource content
            Map<String, Object> resourceContent = server.getResourceRegistry().readResource(uri);
            
            // A null result means no resource matched the uri, and it is reported as an error
            // response rather than thrown.
            if (resourceContent == null) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.resource.notfound", uri));
                return createErrorResponse(jsonBody, -32002, "Resource not found: " + uri);
            }
            
            CFLogs.SERVER_LOG.debug("MCP Command: Successfully read resource: " + uri);
            
            Map<String, Object> response = createJsonRpcResponse(jsonBody);
            
            // Add contents array to result
            List<Map<String, Object>> contents = new ArrayList<>();
            // The list always holds exactly one entry, the map the registry returned.
            contents.add(resourceContent);
            
            Map<String, Object> result = new HashMap<>();
            result.put("contents", contents);
            response.put("result", result);
            
            logCommandSuccess();
            return response;
            
        } catch (Exception e) {
            logCommandError(e);
            // The exception is rethrown after logging, so the caller builds whatever reply it
            // sends.
            throw e;
        }
    }
}
