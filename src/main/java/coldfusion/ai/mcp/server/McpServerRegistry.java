package coldfusion.ai.mcp.server;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MCP Server Registry (Singleton)
 * 
 * Manages a registry of MCP servers using name:version as composite keys.
 * Provides centralized management of multiple MCP servers within the ColdFusion runtime.
 * Implements lazy initialization - servers are created only when first requested.
 *
 * Composite key format: "serverName:version"
 */
public class McpServerRegistry {

    // Singleton instance
    private static final McpServerRegistry INSTANCE = new McpServerRegistry();

    // Key separator for composite keys
    private static final String KEY_SEPARATOR = ":";

    // Thread-safe registry using ConcurrentHashMap
    private final ConcurrentHashMap<String, McpServer> servers;
    private static final String SERVER_CONFIG_ACTION = "server configuration";

    /**
     * Private constructor for singleton pattern
     */
    private McpServerRegistry() {
        this.servers = new ConcurrentHashMap<>();
    }

    /**
     * Gets the singleton instance
     *
     * @return Singleton McpServerRegistry instance
     */
    public static McpServerRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a composite key from server name and version
     *
     * @param name Server name
     * @param version Server version
     * @return Composite key in format "name:version"
     */
    private String createKey(String name, String version) {
        return name + KEY_SEPARATOR + version;
    }

    /**
     * Gets an existing server or creates a new one with the provided configuration
     *
     * @param name Server name
     * @param version Server version
     * @param configData Configuration data for server creation
     * @return The existing or newly created MCP server
     * @throws AIExceptions.MCPServerConfigurationException if server creation fails
     */
    public McpServer getOrCreateServer(String name, String version, Struct configData) {
        // Validate input parameters
        if (name == null || name.trim().isEmpty()) {
            throw new AIExceptions.MCPServerConfigurationException(SERVER_CONFIG_ACTION,
                AiUtils.getLocalizedMessage("mcp.builder.error.server.name.empty"));
        }
        if (version == null || version.trim().isEmpty()) {
            throw new AIExceptions.MCPServerConfigurationException(SERVER_CONFIG_ACTION,
                AiUtils.getLocalizedMessage("mcp.builder.error.server.version.empty"));
        }
        if (configData == null) {
            throw new AIExceptions.MCPServerConfigurationException(SERVER_CONFIG_ACTION,
                "Configuration struct cannot be null");
        }

        // Determine per-request whether to force recreation of the named server
        if (isReloadConfigRequested(configData.get("reloadConfigOnPageRefresh"))) {
            removeServer(name, version);
        }

        final String key = createKey(name, version);

        // Use computeIfAbsent for thread-safe lazy initialization.
        return servers.computeIfAbsent(key, k -> {
            CFLogs.SERVER_LOG
                    .info("MCP Server Registry: Creating new server '" + name + "' version '" + version + "'");

            // Ensure server info is present in configuration
            if (!configData.containsKey("serverInfo")) {
                Struct serverInfo = new Struct();
                serverInfo.put("name", name);
                serverInfo.put("version", version);
                configData.put("serverInfo", serverInfo);
            }

            // Create server using builder with ValidatorFiller integration
            return new McpServerBuilder().configure(configData);
        });
    }

    /**
     * Checks whether per-server configuration should be reloaded on page refresh.
     * Returns false when the value is not present.
     * 
     * @param value Per-request configuration value
     * @return True if server should be recreated
     */
    private static boolean isReloadConfigRequested(Object value) {
        if (value == null) {
            return false;
        }
        return Cast._boolean(value, false);
    }

    /**
     * Checks if a server exists in the registry
     *
     * @param name Server name
     * @param version Server version
     * @return true if server exists, false otherwise
     */
    public boolean serverExists(String name, String version) {
        return servers.containsKey(createKey(name, version));
    }

    /**
     * Gets an existing server from the registry
     *
     * @param name Server name
     * @param version Server version
     * @return The server if it exists, null otherwise
     */
    public McpServer getServer(String name, String version) {
        return servers.get(createKey(name, version));
    }

    /**
     * Removes a server from the registry
     *
     * @param name Server name
     * @param version Server version
     * @return true if server was removed, false if it didn't exist
     */
    public boolean removeServer(String name, String version) {
        String key = createKey(name, version);
        McpServer removed = servers.remove(key);

        if (removed != null) {
            CFLogs.SERVER_LOG.info("MCP Server Registry: Removed server '" + name + "' version '" + version + "'");
            return true;
        } else {
            CFLogs.SERVER_LOG
                    .debug("MCP Server Registry: Server '" + name + "' version '" + version + "' not found for removal");
            return false;
        }
    }

    /**
     * Lists information for all servers in the registry
     *
     * @return List of server information structs
     */
    public List<Struct> getAllServerInfo() {
        ArrayList<Struct> result = new ArrayList<>(servers.size());

        for (McpServer server : servers.values()) {
            result.add(server.getServerInfo());
        }

        return result;
    }

    /**
     * Gets the count of registered servers
     *
     * @return Number of servers in the registry
     */
    public int getServerCount() {
        return servers.size();
    }

    /**
     * Clears all servers from the registry
     * WARNING: This will remove all registered servers
     */
    public void clearAll() {
        CFLogs.SERVER_LOG.info("MCP Server Registry: Clearing all servers");
        servers.clear();
    }
}
