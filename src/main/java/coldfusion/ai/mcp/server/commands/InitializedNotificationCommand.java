package coldfusion.ai.mcp.server.commands;

import coldfusion.ai.mcp.server.McpServer;
import coldfusion.log.CFLogs;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Handles the notifications/initialized command for MCP Server.
 * 
 * <p>This is a unique command in the MCP protocol as it represents a notification
 * rather than a request. Key characteristics:</p>
 * <ul>
 *   <li>No response is required or expected</li>
 *   <li>Used only for logging/monitoring purposes</li>
 *   <li>Sent by client after successful initialization</li>
 *   <li>Indicates that client is ready to begin operation</li>
 * </ul>
 * 
 * <p>Returns null as this is a notification command that should not generate
 * a response according to the MCP specification.</p>
 */
public class InitializedNotificationCommand extends AbstractMcpCommand {

    public InitializedNotificationCommand(McpServer server) {
        super(server);
    }

    @Override
    public String getMethodName() {
        return "notifications/initialized";
    }

    @Override
    public boolean canExecute(McpServer server) {
        return true; // Can always handle initialization messages
    }

    @Override
    public Map<String, Object> execute(JsonObject jsonBody) throws Exception {
        logCommandStart();
        
        try {
            // Simply log the initialization status
            CFLogs.SERVER_LOG.debug("MCP Command: Handling initialized notification - no response needed");
            
            logCommandSuccess();
            return null;

        } catch (Exception e) {
            logCommandError(e);
            throw e;
        }
    }
}
