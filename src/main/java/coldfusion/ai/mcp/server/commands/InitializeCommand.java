package coldfusion.ai.mcp.server.commands;

import coldfusion.ai.mcp.server.McpServer;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles the MCP initialize command.
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Response structure building</li>
 *   <li>Protocol version handling</li>
 *   <li>Capability reporting</li>
 *   <li>Server info assembly</li>
 * </ul>
 *
 * This is a core command that can always be executed regardless of
 * server capabilities, as it establishes the MCP connection.
 */
public class InitializeCommand extends AbstractMcpCommand {

    // Minimal constructor - only requires server reference
    public InitializeCommand(McpServer server) {
        super(server);
    }

    @Override
    public String getMethodName() {
        return "initialize";
    }

    @Override
    public boolean canExecute(McpServer server) {
        return true; // Initialize is always allowed
    }

    @Override
    public Map<String, Object> execute(JsonObject jsonBody) throws Exception {
        logCommandStart();
        
        try {
            // Base JSON-RPC structure creation
            Map<String, Object> message = createJsonRpcResponse(jsonBody);
            Map<String, Object> result = new LinkedHashMap<>();
            
            // Protocol version configuration
            result.put("protocolVersion", "2025-03-26");
            CFLogs.SERVER_LOG.debug("MCP Command: Set protocol version: 2025-03-26");

            // Capability mapping using conditional building
            Map<String, Object> capabilitiesMap = new LinkedHashMap<>();
            if (server.getCapabilities().hasTools()) {
                // Per MCP spec: tools capability object may include listChanged (bool, optional)
                capabilitiesMap.put("tools", Map.of("listChanged", false));
                CFLogs.SERVER_LOG.debug("MCP Command: Tools capability enabled");
            } else {
                CFLogs.SERVER_LOG.debug("MCP Command: Tools capability disabled");
            }
            
            if (server.getCapabilities().hasPrompts()) {
                capabilitiesMap.put("prompts", Collections.emptyMap());
                CFLogs.SERVER_LOG.debug("MCP Command: Prompts capability enabled");
            } else {
                CFLogs.SERVER_LOG.debug("MCP Command: Prompts capability disabled");
            }
            
            if (server.getCapabilities().hasResources()) {
                capabilitiesMap.put("resources", Collections.emptyMap());
                CFLogs.SERVER_LOG.debug("MCP Command: Resources capability enabled");
            } else {
                CFLogs.SERVER_LOG.debug("MCP Command: Resources capability disabled");
            }
            result.put("capabilities", capabilitiesMap);
            CFLogs.SERVER_LOG.debug("MCP Command: Capabilities configured");

            // Server info assembly with direct Struct access
            Struct serverInfoStruct = server.getServerInfo();
            Map<String, Object> serverInfo = Map.of(
                "name", serverInfoStruct.get("name"),
                "version", serverInfoStruct.get("version")
            );
            result.put("serverInfo", serverInfo);
            CFLogs.SERVER_LOG.debug("MCP Command: Server info added - Name: " + 
                serverInfoStruct.get("name") + ", Version: " + serverInfoStruct.get("version"));

            // Result assembly and return
            message.put("result", result);
            
            logCommandSuccess();
            return message;

        } catch (Exception e) {
            logCommandError(e);
            throw e;
        }
    }
}
