package coldfusion.ai.mcp.client;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.client.managers.McpPromptManager;
import coldfusion.ai.mcp.client.managers.McpResourceManager;
import coldfusion.ai.mcp.client.managers.McpToolManager;
import coldfusion.ai.mcp.client.transport.McpTransportWrapper;
import coldfusion.log.CFLogs;
import coldfusion.monitor.ai.MCPClientCallStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Struct;

import com.google.gson.Gson;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for an MCP sync client, for use as a Java object in CFML.
 */
public class McpClientWrapper {

    /** Shared Gson for serializing MCP call args/results for monitoring (when persist I/O is enabled). */
    private static final Gson MONITORING_GSON = new Gson();

    private final McpSyncClient internalMcpClient;
    private final String transportServerUrl;
    private final McpResourceManager resourceManager;
    private final McpToolManager toolManager;
    private final McpPromptManager promptManager;
    private final Map<String, McpSchema.Root> roots;
    private McpTransportWrapper transportWrapper;
    private volatile boolean closed = false;

    /**
     * Constructor that wraps and initializes the given MCP client.
     * The transport URL is unknown in this case, so it will be null.
     *
     * @param internalMcpClient The MCPClient instance to wrap
     */
    protected McpClientWrapper(McpSyncClient internalMcpClient) {
        this(internalMcpClient, (String) null);
    }

    /**
     * Constructor that wraps and initializes the given MCP client with its transport wrapper.
     *
     * @param internalMcpClient The MCPClient instance to wrap
     * @param transportWrapper  The transport wrapper containing the server URL
     */
    protected McpClientWrapper(McpSyncClient internalMcpClient, McpTransportWrapper transportWrapper) {
        this(internalMcpClient, transportWrapper != null ? transportWrapper.getServerUrl() : null);
        this.transportWrapper = transportWrapper;
    }

    /**
     * Constructor that wraps and initializes the given MCP client, given the URL used to initialize the transport.
     *
     * @param internalMcpClient The MCPClient instance to wrap
     * @param transportServerUrl The URL of the MCP server (may be null)
     */
    protected McpClientWrapper(McpSyncClient internalMcpClient, String transportServerUrl) {
        if (internalMcpClient == null) {
            throw new AIExceptions.MCPClientNullException();
        }
        try {
            internalMcpClient.initialize();
            this.internalMcpClient = internalMcpClient;
            this.transportServerUrl = transportServerUrl;
            this.resourceManager = new McpResourceManager(transportServerUrl, internalMcpClient);
            this.toolManager = new McpToolManager(internalMcpClient);
            this.promptManager = new McpPromptManager(internalMcpClient);
            this.roots = new HashMap<>();
        } catch (McpError ex) {
            String errorMessage = resolveInitErrorMessage(transportServerUrl);
            CFLogs.SERVER_LOG.error(errorMessage, ex);
            throw new AIExceptions.MCPInitializationException(errorMessage);
        } catch (Exception ex) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.client.error.init.unexpected"), ex);
            throw new AIExceptions.MCPInitializationException(AiUtils.getLocalizedMessage("mcp.client.error.init.failed"));
        }
    }

    /**
     * Gets the transport wrapper associated with this client.
     * 
     * @return The transport wrapper, or null if not set
     */
    public McpTransportWrapper getTransportWrapper() {
        return transportWrapper;
    }

    /**
     * Gets the server URL used to initialize the transport for this client.
     */
    public String getTransportServerUrl() {
        return transportServerUrl;
    }

    /**
     * Gets the connection type for this client.
     *
     * @return The transport type of the transport wrapper, or "unknown" if transport wrapper is not set
     */
    public String getConnectionType() {
        if (transportWrapper != null) {
            return transportWrapper.getTransportType();
        }
        // If transport wrapper is not set, we can't determine the connection type
        return "unknown";
    }

    /**
     * Gets the server name from server information.
     * Returns null if server information cannot be retrieved.
     *
     * @return The server name from getServerInfo() or null if unavailable
     */
    public String getServerName() {
        try {
            McpSchema.Implementation serverInfo = internalMcpClient.getServerInfo();
            if (serverInfo == null) {
                return null;
            }
            return serverInfo.name();
        } catch (Exception e) {
            // Server information not available or error occurred
            CFLogs.SERVER_LOG.debug("McpClientWrapper: Could not get server name: " + e.getMessage());
            return null;
        }
    }

    /**
     * List all available tools.
     */
    public Struct listTools() {
        checkNotClosed();
        return toolManager.listTools();
    }


    /**
     * Call a tool by name.
     * @param cfToolParams The map containing tool name and arguments.
     */
    public Struct callTool(Map<String, Object> cfToolParams) {
        checkNotClosed();
        String toolName = cfToolParams != null ? (String) cfToolParams.get("name") : null;
        Object argumentsRaw = cfToolParams != null ? cfToolParams.get("arguments") : null;
        MCPClientCallStat stat = beginMcpStat("tool_call", toolName, argumentsRaw);
        try {
            Struct result = toolManager.callTool(cfToolParams);
            completeMcpStat(stat, result, false, null);
            return result;
        } catch (Exception e) {
            completeMcpStat(stat, null, true, e.getMessage());
            throw e;
        }
    }

    /**
     * List all available prompts.
     */
    public Struct listPrompts() {
        checkNotClosed();
        return promptManager.listPrompts();
    }

    /**
     * Reads a resource through the resource manager.
     * @param uri The URI of the resource to read
     * @return A Struct containing the result
     */
    public Struct readResource(String uri) {
        checkNotClosed();
        MCPClientCallStat stat = beginMcpStat("resource_read", uri, null);
        try {
            Struct result = resourceManager.readResource(uri);
            completeMcpStat(stat, result, false, null);
            return result;
        } catch (Exception e) {
            completeMcpStat(stat, null, true, e.getMessage());
            throw e;
        }
    }

    /**
     * List all available resources.
     */
    public Struct listResources() {
        checkNotClosed();
        return resourceManager.listResources();
    }

    /**
     * Get a prompt by name with optional arguments.
     * @param promptParams The map containing prompt name and arguments.
     * @return A Struct containing the prompt response.
     */
    public Struct getPrompt(Map<String, Object> promptParams) {
        checkNotClosed();
        String promptName = promptParams != null ? (String) promptParams.get("name") : null;
        Object argumentsRaw = promptParams != null ? promptParams.get("arguments") : null;
        MCPClientCallStat stat = beginMcpStat("prompt_get", promptName, argumentsRaw);
        try {
            Struct result = promptManager.getPrompt(promptParams);
            completeMcpStat(stat, result, false, null);
            return result;
        } catch (Exception e) {
            completeMcpStat(stat, null, true, e.getMessage());
            throw e;
        }
    }

    /**
     * Get the server instructions for the connected MCP server.
     *
     * @return The server instructions as a string.
     */
    public String serverInstructions() {
        checkNotClosed();
        try {
            String instructions = internalMcpClient.getServerInstructions();
            return instructions;
        } catch (McpError ex) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.client.error.serverinstructions"), ex);
            throw new AIExceptions.MCPServerInstructionsException(ex.getMessage());
        }
    }

    /**
     * Send a ping request to the server.
     *
     * @return true if the response is not null, false otherwise.
     */
    public boolean ping() {
        checkNotClosed();
        try {
            return internalMcpClient.ping() != null;
        } catch (McpError ex) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.client.error.ping"), ex);
            throw new AIExceptions.MCPPingException(ex.getMessage());
        }
    }

    /**
     * Gets the resource manager for this client.
     * 
     * @return The resource manager
     */
    public McpResourceManager getResourceManager() {
        checkNotClosed();
        return resourceManager;
    }

    /**
     * Gets the tool manager for this client.
     * 
     * @return The tool manager
     */
    public McpToolManager getToolManager() {
        checkNotClosed();
        return toolManager;
    }

    /**
     * Gets the prompt manager for this client.
     * 
     * @return The prompt manager
     */
    public McpPromptManager getPromptManager() {
        checkNotClosed();
        return promptManager;
    }

    private static String resolveInitErrorMessage(String transportServerUrl) {
        if (transportServerUrl != null && !transportServerUrl.trim().isEmpty()) {
            return AiUtils.getLocalizedMessage("mcp.client.error.init.withurl", transportServerUrl);
        }
        return AiUtils.getLocalizedMessage("mcp.client.error.init.nourl");
    }

    /**
     * Starts an MCP call stat if monitoring is enabled. Returns null otherwise.
     */
    private MCPClientCallStat beginMcpStat(String operationName, String toolOrResourceName, Object argumentsRaw) {
        if (!AiUtils.isMonitoringEnabled()) {
            return null;
        }
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd == null) {
            return null;
        }
        MCPClientCallStat stat = new MCPClientCallStat();
        stat.setCallId(AiUtils.generateMCPClientCallId());
        stat.setToolName(toolOrResourceName);
        stat.setMcpServerName(getServerName());
        stat.setMcpServerUrl(this.transportServerUrl);
        stat.setConnectionType(getConnectionType());
        stat.setOperation(operationName);
        stat.setInitiatedByLlm(false);
        stat.setStarted();
        if (AiUtils.shouldPersistInputOutput() && argumentsRaw != null) {
            stat.setArguments(serializeForMonitoring(argumentsRaw));
        }
        stat.setStatus("executing");
        return stat;
    }

    /**
     * Completes an MCP call stat and appends to current request's list, if stat is non-null.
     */
    private void completeMcpStat(MCPClientCallStat stat, Object result, boolean isError, String errorMessage) {
        if (stat == null) {
            return;
        }
        stat.setCompleted();
        if (isError) {
            stat.setStatus("error");
            stat.setError(errorMessage);
        } else {
            stat.setStatus("success");
            if (AiUtils.shouldPersistInputOutput() && result != null) {
                stat.setResult(serializeForMonitoring(result));
            }
        }
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd != null) {
            rmd.getMCPClientCallStatList().add(stat);
        }
    }

    /** Serializes a value to JSON using a shared Gson instance. */
    private static String serializeForMonitoring(Object value) {
        if (value == null) {
            return "";
        }
        try {
            return MONITORING_GSON.toJson(value);
        } catch (Exception ignored) {
            return String.valueOf(value);
        }
    }

    /**
     * Closes the underlying MCP client and marks this wrapper as closed.
     * After calling close(), most method calls will throw {@link AIExceptions.MCPClientClosedException}.
     */
    public void close() {
        this.closed = true;
        this.internalMcpClient.close();
    }

    private void checkNotClosed() {
        if (closed) {
            throw new AIExceptions.MCPClientClosedException();
        }
    }

    /**
     * Gets the underlying internal MCP client instance.
     * This allows access to all MCP client methods and properties.
     * 
     * @return The McpSyncClient instance
     */
    public McpSyncClient getInternalMcpClient() {
        checkNotClosed();
        return internalMcpClient;
    }
    
    /**
     * Gets the server capabilities for the connected MCP server.
     * 
     * @return The ServerCapabilities instance, or null if not available
     */
    public McpSchema.ServerCapabilities getServerCapabilities() {
        checkNotClosed();
        return internalMcpClient.getServerCapabilities();
    }
    
    /**
     * Checks if the server supports logging.
     * 
     * @return true if logging is supported, false otherwise
     */
    public boolean isLoggingSupported() {
        checkNotClosed();
        McpSchema.ServerCapabilities caps = internalMcpClient.getServerCapabilities();
        return caps != null && caps.logging() != null;
    }

    /**
     * Checks if the server supports prompts.
     *
     * @return true if prompts are supported, false otherwise
     */
    public boolean isPromptsSupported() {
        checkNotClosed();
        return promptManager.isPromptsSupported();
    }

    /**
     * Checks if the server supports resources.
     *
     * @return true if resources are supported, false otherwise
     */
    public boolean isResourcesSupported() {
        checkNotClosed();
        return resourceManager.isResourcesSupported();
    }

    /**
     * Checks if the server supports tools.
     *
     * @return true if tools are supported, false otherwise
     */
    public boolean isToolsSupported() {
        checkNotClosed();
        return toolManager.isToolsSupported();
    }

    /**
     * Adds a root to the MCP client.
     * 
     * @param root The root path to add
     * @param name The name of the root
     */
    public void addRoot(String root, String name) {
        checkNotClosed();
        if (root == null || root.isBlank()) {
            throw new AIExceptions.MCPRootURIEmptyException();
        }
        if (name == null || name.isBlank()) {
            throw new AIExceptions.MCPRootNameEmptyException();
        }
        // Security: Validate root path for path traversal patterns
        checkRootPathTraversal(root);
        
        McpSchema.Root rootObj = new McpSchema.Root(root, name);
        internalMcpClient.addRoot(rootObj);
        roots.put(root, rootObj);
    }

    /**
     * Checks if a root path contains path traversal patterns.
     * 
     * @param root The root path to check
     * @throws AIExceptions.MCPRootPathTraversalException if path traversal patterns are detected
     */
    private void checkRootPathTraversal(String root) {
        String decodedRoot;
        try {
            decodedRoot = URLDecoder.decode(root, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            decodedRoot = root;
        }
        
        // Check for any path traversal patterns
        if (decodedRoot.contains("..") || decodedRoot.contains("\0")) {
            throw new AIExceptions.MCPRootPathTraversalException();
        }
    }
    
    /**
     * Removes a root from the MCP client.
     * 
     * @param root The root path to remove
     */
    public void removeRoot(String root) {
        checkNotClosed();
        if (root == null || root.isBlank()) {
            throw new AIExceptions.MCPRootURIEmptyException();
        }
        // Security: Validate root path for path traversal patterns
        checkRootPathTraversal(root);
        internalMcpClient.removeRoot(root);
        roots.remove(root);
    }

    /**
     * Notifies the MCP server that the roots list has changed.
     * 
     */
    public void rootsListChangedNotification() {
        checkNotClosed();
        internalMcpClient.rootsListChangedNotification();
    }

    /**
     * Gets a root from the MCP client.
     * 
     * @param root The root path to get
     * @return A Struct containing the root information, or an empty Struct if not found
     */
    public Struct getRoot(String root) {
        checkNotClosed();
        if (root == null || root.isBlank()) {
            throw new AIExceptions.MCPRootURIEmptyException();
        }
        McpSchema.Root rootObj = roots.get(root);
        // Create a Struct to represent the Root
        Struct rootStruct = new Struct();
        if (rootObj != null) {
            rootStruct.put("uri", rootObj.uri());
            rootStruct.put("name", rootObj.name());
        }
        return rootStruct;
    }

    /**
     * Lists all roots added to this MCP client.
     * 
     * @return A Struct containing an array of root Structs with uri and name properties
     */
    public Struct listRoots() {
        Struct result = new Struct();
        List<Struct> rootsList = new ArrayList<>();
        
        for (McpSchema.Root rootObj : roots.values()) {
            Struct rootStruct = new Struct();
            rootStruct.put("uri", rootObj.uri());
            rootStruct.put("name", rootObj.name());
            rootsList.add(rootStruct);
        }
        
        result.put("roots", rootsList);
        return result;
    }

    /**
     * Gets the server information from the MCP client.
     * 
     * @return A Struct containing the server information (name, version)
     */
    public Struct getServerInfo() {
        Struct serverInfo = new Struct();
        serverInfo.put("name", internalMcpClient.getServerInfo().name());
        serverInfo.put("version", internalMcpClient.getServerInfo().version());
        return serverInfo;
    }
}
