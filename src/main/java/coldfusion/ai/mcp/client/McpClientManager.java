package coldfusion.ai.mcp.client;

import coldfusion.ai.AIExceptions;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages MCP clients and caches their tool lists.
 */
public class McpClientManager {

    /**
     * Cache entry for MCP server data.
     */
    public static final class ServerCacheEntry {
        /**
         * Null for failure entries; a success entry always has the client it was built with.
         */
        private final McpClientWrapper client;
        private final Object tools;
        private final String error;

        private ServerCacheEntry(McpClientWrapper client, Object tools, String error) {
            this.client = client;
            this.tools = tools;
            this.error = error;
        }

        /**
         * Tools come straight from the "tools" value returned by listTools.
         */
        public static ServerCacheEntry success(McpClientWrapper client, Object tools) {
            return new ServerCacheEntry(client, tools, null);
        }

        /**
         * A failure keeps only the message, so code that needs a client must treat a null client
         * as "not usable".
         */
        public static ServerCacheEntry failure(String error) {
            return new ServerCacheEntry(null, null, error);
        }

        public McpClientWrapper getClient() {
            return client;
        }

        public Object getTools() {
            return tools;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Interface for loading MCP server configuration JSON for this manager's server config scope (e.g. application).
     */
    public interface ServerConfigLoader {
        String loadServersJson();
    }

    private final Map<String, ServerCacheEntry> serverCache = new ConcurrentHashMap<>();
    private final ServerConfigLoader configLoader;

    /**
     * Creates a manager that loads server config for its scope via the given loader.
     *
     * @param configLoader loads mcpServers JSON (e.g. from application-scoped config). Never null.
     */
    public McpClientManager(ServerConfigLoader configLoader) {
        // The loader is called on every lookup, so it is required up front.
        if (configLoader == null) {
            throw new IllegalArgumentException("configLoader cannot be null");
        }
        this.configLoader = configLoader;
    }


    /**
     * Returns a live client for a configured server, reusing a cached one or initializing it once.
     * Always throws MCPServerConfigurationException when the name is blank, unknown, or the server
     * fails to start. The returned client belongs to the cache; callers should not close it.
     */
    public McpClientWrapper getMCPClientWrapper(String serverName) {
        if (serverName == null || serverName.trim().isEmpty()) {
            throw new AIExceptions.MCPServerConfigurationException("getMCPClientWrapper", "Server name cannot be null or empty");
        }
        // Reuse a cached client if one exists
        ServerCacheEntry entry = serverCache.get(serverName);
        if (entry != null && entry.getClient() != null) {
            return entry.getClient();
        }
        // If not cached or we only have a cached failure, try once to initialize
        String serversJson = configLoader.loadServersJson();
        try {
            Object parsed = JSONUtils.deserializeJSON(serversJson);
            // A non-object config fails this cast and is reported through the generic wrapper
            // below.
            Struct servers = (Struct) parsed;
            if (!servers.containsKey(serverName)) {
                throw new AIExceptions.MCPServerConfigurationException("getMCPClientWrapper", "Server '" + serverName + "' not found in configuration. Please configure the server in the admin UI first.");
            }
            // Try to fetch tools to check if server works (this will cache the result)
            getMCPServerWithTools(serverName);
            // Re-read from cache after initialization
            entry = serverCache.get(serverName);
            // getMCPServerWithTools always clears this name from the cache before fetching, so a
            // cached failure is dropped and retried. Success shows up here only as a cache entry
            // holding a client.
            if (entry != null && entry.getClient() != null) {
                return entry.getClient();
            }
            // Server initialization failed - throw a generic error
            throw new AIExceptions.MCPServerConfigurationException("getMCPClientWrapper", "Server '" + serverName + "' failed to initialize. Check server configuration and logs. Make sure it is enabled and running.");
        } catch (AIExceptions.MCPServerConfigurationException e) {
            // Rethrown unchanged so the generic catch below does not wrap the message a second
            // time.
            throw e; // Re-throw our exceptions
        } catch (Exception e) {
            throw new AIExceptions.MCPServerConfigurationException("getMCPClientWrapper", "Error loading server '" + serverName + "': " + e.getMessage());
        }
    }

    /**
     * Returns all MCP servers with their tools fetched from the configuration.
     * The tools are cached and won't be retrieved again until the server is cleared from the cache.
     *
     * @return a metadata Struct where each key is a server name and the value is the full server configuration Struct
     * which will include the tools array. Failed servers are included with an isError flag.
     * Disabled servers have an empty tools array.
     */
    public Struct getMCPServersWithTools() {
        return getMCPServersWithTools(false);
    }

    /**
     * Returns all MCP servers with their tools fetched from the configuration.
     * The tools are cached and won't be retrieved again until the server is cleared from the cache.
     *
     * @param throwOnErrorOrDisabled If true, throws an exception when a server is disabled or fails to initialize.
     *                              If false (default), continues processing and includes the server with an empty tools list.
     * @return A metadata Struct where each key is a server name and the value is the full server configuration Struct
     * which will include the tools array. Failed servers are included with an isError flag.
     * Disabled servers have an empty tools array.
     */
    public Struct getMCPServersWithTools(boolean throwOnErrorOrDisabled) {
        String serversJson = configLoader.loadServersJson();
        Struct allServers = new Struct();
        if (serversJson == null || serversJson.trim().isEmpty()) {
            return allServers;
        }
        try {
            Object parsed = JSONUtils.deserializeJSON(serversJson);
            // JSON that is not an object yields an empty result, even when throwing is requested.
            if (!(parsed instanceof Struct servers)) {
                return allServers;
            }

            // Separate enabled servers from disabled servers
            Struct serversToFetch = new Struct();
            for (Object keyObj : servers.keySet()) {
                String serverName = keyObj.toString();
                Object serverConfigObj = servers.get(serverName);
                if (!(serverConfigObj instanceof Struct serverConfig)) {
                    continue;
                }

                // Check if server is disabled
                boolean isDisabled = Cast._boolean(serverConfig.get("disabled"), false);
                if (isDisabled) {
                    // This throws mid-loop, so any servers processed earlier are lost along with
                    // the partial result.
                    if (throwOnErrorOrDisabled) {
                        throw new AIExceptions.MCPServerConfigurationException("getMCPServersWithTools", "Server '" + serverName + "' is disabled. Please enable the server in the admin UI.");
                    } // Include disabled server with empty tools list instead of isError/error, just have the disabled flag
                    // Disabled servers neither read nor change the cache; any entry already cached
                    // under this name stays in place.
                    serverConfig.put("tools", new ArrayList<>());
                    allServers.put(serverName, serverConfig);
                    continue;
                }

                // Check if server has cached tools (from previous initialization)
                ServerCacheEntry cached = serverCache.get(serverName);
                // A cached failure has null tools, so it fails this test and the server is fetched
                // again; only successful fetches are reused.
                if (cached != null && cached.getTools() != null) {
                    // Reuse cached tools
                    serverConfig.put("tools", cached.getTools());
                    allServers.put(serverName, serverConfig);
                    continue;
                }

                // Add to temporary struct for fetching tools
                serversToFetch.put(serverName, serverConfig);
                // Add to result struct (tools will be populated after fetching)
                allServers.put(serverName, serverConfig);
            }

            // Fetch tools for servers that don't have cached data
            if (!serversToFetch.isEmpty()) {
                fetchAndPopulateTools(serversToFetch, allServers, throwOnErrorOrDisabled);
            }
        } catch (AIExceptions.MCPServerConfigurationException e) {
            throw e; // Re-throw our exceptions
        } catch (Exception e) {
            // In non-throwing mode a parse or fetch error is swallowed and the servers collected
            // so far are returned.
            if (throwOnErrorOrDisabled) {
                throw new AIExceptions.MCPServerConfigurationException("getMCPServersWithTools", "Error loading MCP servers: " + e.getMessage());
            }
        }
        return allServers;
    }

    /**
     * Returns all MCP servers with their tools from cache only.
     * This method only checks the cache and never initializes clients or fetches tools.
     * 
     * @return A metadata Struct where each key is a server name and the value is the full server configuration Struct
     * which will include the tools array if cached. Servers with a cached failure are included with an isError/error
     * flag. Disabled servers have an empty tools array.
     */
    public Struct getMCPServersWithToolsFromCacheOnly() {
        String serversJson = configLoader.loadServersJson();
        Struct allServers = new Struct();

        if (serversJson == null || serversJson.trim().isEmpty()) {
            return allServers;
        } 
        try {
            Object parsed = JSONUtils.deserializeJSON(serversJson);
            if (!(parsed instanceof Struct servers)) {
                return allServers;
            } 
            // Process each server from configuration
            for (Object keyObj : servers.keySet()) {
                String serverName = keyObj.toString();
                Object serverConfigObj = servers.get(serverName);
                if (!(serverConfigObj instanceof Struct serverConfig)) {
                    continue;
                }

                // Check if server is disabled
                boolean isDisabled = Cast._boolean(serverConfig.get("disabled"), false);
                if (isDisabled) {
                    // Include disabled server with empty tools list
                    serverConfig.put("tools", new ArrayList<>());
                    allServers.put(serverName, serverConfig);
                    continue;
                }

                // Check cache - this is the only operation, no blocking
                ServerCacheEntry entry = serverCache.get(serverName);
                if (entry != null) {
                    // We have a cache entry
                    if (entry.getTools() != null) {
                        // Success case: include tools from cache
                        serverConfig.put("tools", entry.getTools());
                    } else if (entry.getError() != null) {
                        // Failure case: include error from cache
                        serverConfig.put("isError", true);
                        // Only a failure entry carries an error. It is reported without contacting
                        // the server.
                        serverConfig.put("error", entry.getError());
                        serverConfig.put("tools", new ArrayList<>());
                    }
                }
                // If no cache entry exists, don't add anything (server is not initialized)
                allServers.put(serverName, serverConfig);
            }
        } catch (Exception e) {
            // If something goes wrong, return what was collected so far (but don't throw)
        }
        return allServers;
    }

    /**
     * Returns a single MCP server with its tools fetched from the configuration.
     * Any cached entry for the server is cleared first, so the client and tools are always fetched again
     * if the server is enabled.
     *
     * @param serverName The name of the server to fetch
     * @return A Struct containing the full server configuration Struct
     * which will include the tools array. Failed servers are included with an isError flag.
     * Disabled servers have an empty tools array. Returns an empty Struct if server is not found.
     */
    public Struct getMCPServerWithTools(String serverName) {
        Struct empty = new Struct();
        if (serverName == null || serverName.trim().isEmpty()) {
            return empty;
        }
        // Cache keys use the trimmed name, both when clearing and when fetching.
        String name = serverName.trim();

        // Clear old cache entry before fetching to ensure we get the latest configuration
        clearServerFromCache(name);

        String serversJson = configLoader.loadServersJson();
        if (serversJson == null || serversJson.trim().isEmpty()) {
            return empty;
        }

        try {
            Object parsed = JSONUtils.deserializeJSON(serversJson);
            if (!(parsed instanceof Struct servers)) {
                return empty;
            }

            if (!servers.containsKey(name)) {
                return empty;
            }

            Object serverConfigObj = servers.get(name);
            if (!(serverConfigObj instanceof Struct serverConfig)) {
                return empty;
            }

            // Check if server is disabled
            boolean isDisabled = Cast._boolean(serverConfig.get("disabled"), false);
            if (isDisabled) {
                // Include disabled server with empty tools list
                serverConfig.put("tools", new ArrayList<>());
                return serverConfig;
            }

            // Fetch tools for this server
            Struct serversToFetch = new Struct();
            serversToFetch.put(name, serverConfig);
            Struct allServers = new Struct();
            allServers.put(name, serverConfig);

            // Errors are recorded on the struct and in the cache instead of thrown;
            // getMCPClientWrapper reads the cache afterwards to decide success.
            fetchAndPopulateTools(serversToFetch, allServers, false);

            // Return the updated server config with tools
            Object result = allServers.get(name);
            return result instanceof Struct s ? s : empty;
        } catch (Exception e) {
            return empty;
        }
    }

    /**
     * Fetches tools from MCP servers and populates them into the provided allServers struct.
     * Clients are created in one batch via McpMultiClientFactory; tools are then listed for each successful client.
     * Servers that fail during initialization or tool fetching are marked with isError and will be retried on the next call.
     *
     * @param serversToFetch         Struct containing server configurations to fetch tools for
     * @param allServers             Struct to populate with server configs including tools
     * @param throwOnErrorOrDisabled If true, throws when tools cannot be fetched from a server
     */
    private void fetchAndPopulateTools(Struct serversToFetch, Struct allServers, boolean throwOnErrorOrDisabled) {
        if (serversToFetch.isEmpty()) {
            return;
        }

        // Build full JSON for which servers to create
        Gson gson = new Gson();
        Map<String, Object> fullConfig = new HashMap<>();
        // The batch factory receives the same "mcpServers"-keyed layout the config uses, limited
        // to the servers that need fetching.
        fullConfig.put("mcpServers", serversToFetch);
        String fullJson = gson.toJson(fullConfig);

        // Create clients in batch mode
        Struct factoryConfig = new Struct();

        Struct results = McpMultiClientFactory.createMcpClientsWithResults(
                fullJson,
                factoryConfig
        );

        // The factory result is expected to hold "clients" and "errors" maps keyed by server name.
        // A server in neither map is left untouched.
        Map<String, McpClientWrapper> successfulClients = (Map<String, McpClientWrapper>) results.get("clients");
        Map<String, String> failedServers = (Map<String, String>) results.get("errors");

        for (Object keyObj : serversToFetch.keySet()) {
            String serverName = keyObj.toString();
            // In the callers, allServers holds the same Struct instances as serversToFetch, so
            // updates here change the returned result.
            Struct serverConfig = (Struct) allServers.get(serverName);
            if (successfulClients.containsKey(serverName)) {
                // Server initialized successfully, now try to fetch tools
                McpClientWrapper client = successfulClients.get(serverName);
                boolean cached = false;
                try {
                    // Fetch tools for this server
                    Struct toolsResult = client.listTools();
                    // If listTools returns null or has no "tools" key, nothing is cached and no
                    // isError is set, so the server comes back without a tools entry and the next
                    // call fetches it again.
                    if (toolsResult != null && toolsResult.containsKey("tools")) {
                        Object tools = toolsResult.get("tools");
                        serverConfig.put("tools", tools);
                        serverCache.put(serverName, ServerCacheEntry.success(client, tools));
                        cached = true;
                    }
                } catch (Exception e) {
                    if (throwOnErrorOrDisabled) {
                        throw new AIExceptions.MCPServerConfigurationException("getMCPServersWithTools", "Failed to fetch tools from server '" + serverName + "': " + e.getMessage());
                    }
                    // Tool fetching failed, but server is initialized - mark as error and cache it
                    String errMsg = "Failed to fetch tools: " + e.getMessage();
                    serverCache.put(serverName, ServerCacheEntry.failure(errMsg));
                    serverConfig.put("isError", true);
                    serverConfig.put("error", errMsg);
                    serverConfig.put("tools", new ArrayList<>());
                } finally {
                    // The client stays open only when it was stored in a success entry, which then
                    // owns it; in every other path, including a rethrow from the catch above, it
                    // is closed here.
                    if (!cached) {
                        // Only close the client if we couldn't cache it for reuse
                        try {
                            client.close();
                        } catch (Exception closeEx) {
                            // Ignore close errors
                        }
                    }
                }
            } else if (failedServers.containsKey(serverName)) {
                // Server failed during initialization - cache the failure
                String errMsg = failedServers.get(serverName);
                if (throwOnErrorOrDisabled) {
                    throw new AIExceptions.MCPServerConfigurationException("getMCPServersWithTools", "Server '" + serverName + "' failed to initialize: " + errMsg);
                }
                serverCache.put(serverName, ServerCacheEntry.failure(errMsg));
                serverConfig.put("isError", true);
                serverConfig.put("error", errMsg);
                serverConfig.put("tools", new ArrayList<>());
            }
        }
    }

    /**
     * Compares old and new JSON configs and clears cache only for servers
     * whose config changed, or that were removed. Unchanged servers keep their cache.
     */
    public void clearCacheForChangedServers(String oldJson, String newJson) {
        if (oldJson == null || oldJson.trim().isEmpty()) {
            oldJson = "{}";
        }
        if (newJson == null || newJson.trim().isEmpty()) {
            newJson = "{}";
        }
        try {
            Object op = JSONUtils.deserializeJSON(oldJson);
            Object np = JSONUtils.deserializeJSON(newJson);
            // If either side is not an object, per-server comparison is impossible, so everything
            // is dropped.
            if (!(op instanceof Struct) || !(np instanceof Struct)) {
                clearCache();
                return;
            }
            Struct oldServers = (Struct) op;
            Struct newServers = (Struct) np;
            Set<String> allNames = new HashSet<>();
            for (Object k : oldServers.keySet()) {
                allNames.add(k.toString());
            }
            for (Object k : newServers.keySet()) {
                allNames.add(k.toString());
            }
            for (String name : allNames) {
                Object o = oldServers.get(name);
                Object n = newServers.get(name);
                // A server present on only one side counts as changed. So a null or blank side,
                // read as "{}", clears every server named on the other side.
                if (o != null && n != null && configEquals(o, n)) {
                    continue;
                }
                clearServerFromCache(name);
            }
        } catch (Exception e) {
            clearCache();
        }
    }

    /**
     * True only when both configs serialize to identical JSON text.
     */
    private static boolean configEquals(Object a, Object b) {
        try {
            // Configs are compared by their serialized JSON text. Any serialization failure counts
            // as a change, which only costs a re-initialization.
            return JSONUtils.serializeJSON(a).equals(JSONUtils.serializeJSON(b));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Closes every cached client, ignoring close errors, then empties the cache. Failure entries
     * have no client and are simply dropped.
     */
    public void clearCache() {
        // Close all cached client connections before clearing the cache
        for (ServerCacheEntry entry : serverCache.values()) {
            try {
                if (entry != null && entry.getClient() != null) {
                    entry.getClient().close();
                }
            } catch (Exception e) {
                // Ignore close errors, continue with cache clearing
            }
        }
        serverCache.clear();
    }

    /**
     * Closes and removes a single server from the cache.
     * The next call to getMCPClientWrapper(serverName) or getMCPServersWithTools() will re init from current config.
     *
     * @param serverName the MCP server name to clear from the cache
     */
    public void clearServerFromCache(String serverName) {
        if (serverName == null || serverName.trim().isEmpty()) {
            return;
        }
        String name = serverName.trim();
        // The entry is removed before its client is closed, so other callers can no longer obtain
        // the client while it is shut down.
        ServerCacheEntry entry = serverCache.remove(name);
        if (entry != null && entry.getClient() != null) {
            try {
                entry.getClient().close();
            } catch (Exception e) {
                // Ignore close errors
            }
        }
    }
}
