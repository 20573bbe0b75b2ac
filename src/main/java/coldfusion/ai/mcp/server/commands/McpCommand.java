package coldfusion.ai.mcp.server.commands;

import coldfusion.ai.mcp.server.McpServer;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Interface for MCP JSON-RPC commands.
 * Commands are responsible for handling specific MCP operations like initialize, tools/list, etc.
 */
public interface McpCommand {
    /**
     * @param jsonBody The parsed JSON-RPC request
     * @return Map containing the JSON-RPC response (result or error)
     */
    Map<String, Object> execute(JsonObject jsonBody) throws Exception;

    /**
     * @return The method name this command handles (e.g., "initialize", "tools/list")
     */
    String getMethodName();

    /**
     * Whether the given server supports this command.
     */
    boolean canExecute(McpServer server);
}
