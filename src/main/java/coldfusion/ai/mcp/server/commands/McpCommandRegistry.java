package coldfusion.ai.mcp.server.commands;

import coldfusion.ai.mcp.server.McpServer;
import coldfusion.log.CFLogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry for managing MCP JSON-RPC command handlers.
 */
public class McpCommandRegistry {
    
    private final Map<String, McpCommand> commands;
    private final McpServer server;
    
    public McpCommandRegistry(McpServer server) {
        this.server = server;
        this.commands = new HashMap<>();
        initializeCommands();
    }
    
    /**
     * Initializes and registers all available MCP commands.
     */
    private void initializeCommands() {
        // Core protocol commands
        registerCommand(new InitializeCommand(server));
        registerCommand(new InitializedNotificationCommand(server));
        
        // Tools commands
        registerCommand(new ListToolsCommand(server));
        registerCommand(new CallToolCommand(server));
        
        // Prompts commands
        registerCommand(new ListPromptsCommand(server));
        registerCommand(new GetPromptCommand(server));
        
        // Resources commands
        registerCommand(new ListResourcesCommand(server));
        registerCommand(new ReadResourceCommand(server));
        
        CFLogs.SERVER_LOG.debug("MCP Command Registry: Initialized " + commands.size() + " commands");
    }
    
    /**
     * Registers a command with the registry.
     * 
     * @param command The command to register
     */
    private void registerCommand(McpCommand command) {
        commands.put(command.getMethodName(), command);
        CFLogs.SERVER_LOG.debug("MCP Command Registry: Registered command: " + command.getMethodName());
    }
    
    /**
     * Gets a command by method name.
     * 
     * @param methodName The JSON-RPC method name
     * @return The command, or null if not found
     */
    public McpCommand getCommand(String methodName) {
        return commands.get(methodName);
    }
    
    /**
     * Checks if a command exists for the given method name.
     * 
     * @param methodName The JSON-RPC method name
     * @return true if command exists
     */
    public boolean hasCommand(String methodName) {
        return commands.containsKey(methodName);
    }
    
    /**
     * Gets all registered method names.
     * 
     * @return List of registered method names
     */
    public List<String> getRegisteredMethods() {
        return new ArrayList<>(commands.keySet());
    }
    
    /**
     * Gets the total number of registered commands.
     * 
     * @return Number of registered commands
     */
    public int getCommandCount() {
        return commands.size();
    }
}
