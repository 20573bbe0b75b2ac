package coldfusion.ai.mcp.server;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.server.capabilities.McpServerCapabilities;
import coldfusion.ai.mcp.server.capabilities.McpServerCapabilitiesBuilder;
import coldfusion.ai.mcp.server.consumer.McpServerConfigConsumer;
import coldfusion.ai.mcp.server.prompts.McpPromptRegistry;
import coldfusion.ai.mcp.server.resources.McpResourceRegistry;
import coldfusion.ai.mcp.server.tools.McpToolRegistry;
import coldfusion.ai.mcp.validation.McpNameVersionValidator;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.List;

/**
 * MCP Server Builder
 * 
 * This class implements the builder pattern for configuring MCP servers in ColdFusion.
 * It creates the registries used by the built McpServer:
 * - McpToolRegistry for tool definitions and execution
 * - McpPromptRegistry for prompts
 * - McpResourceRegistry for resources
 */
public class McpServerBuilder {
    // Server information
    private String serverName;
    private String serverVersion;

    // Server capabilities
    private McpServerCapabilities capabilities;

    // Tool registry - manages all tools for this server
    private McpToolRegistry toolRegistry;

    // Prompt registry - manages all prompts for this server
    private McpPromptRegistry promptRegistry;

    // Resource registry - manages all resources for this server
    private McpResourceRegistry resourceRegistry;

    // CFC caching configuration (enabled by default)
    private boolean cfcCachingEnabled = true;

    // CORS configuration for HTTP transport
    private boolean corsEnabled = false;
    private List<String> corsAllowedOrigins = new ArrayList<>();

    // Configuration deferred until build(), when the registries are created
    private Array toolsConfiguration;
    private Array promptsConfiguration;
    private Array resourcesConfiguration;

    // Basic authentication for HTTP transport
    private String basicAuthUsername;
    private String basicAuthPassword;

    // Max request body size in bytes (default 0)
    private long maxRequestBodySize = 0;

    /**
     * Constructor to initialize the builder with empty registry
     */
    public McpServerBuilder() {
    }

    /**
     * Sets server information
     */
    public McpServerBuilder serverInfo(String name, String version) {
        this.serverName = name;
        this.serverVersion = version;
        return this;
    }

    /**
     * Sets server information from struct
     */
    public McpServerBuilder serverInfo(Struct serverInfoStruct) {
        try {
            if (serverInfoStruct == null) {
                throw new AIExceptions.MCPServerConfigurationException("set server info from struct",
                        "Server info struct cannot be null");
            }

            // Auto-process using centralized consumer map for server info
            ValidatorFiller.INSTANCE.fillObject(this, serverInfoStruct,
                    McpServerConfigConsumer.ServerInfoConsumer.getConsumerMap());
            return this;

        } catch (AIExceptions.MCPServerConfigurationException e) {
            throw e;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            throw new AIExceptions.MCPServerConfigurationException("set server info",
                    AiUtils.getLocalizedMessage("mcp.builder.error.serverinfo", e.getMessage()));
        }
    }

    /**
     * Sets server name only
     */
    public McpServerBuilder serverName(String name) {
        this.serverName = name;
        return this;
    }

    /**
     * Sets server version only
     */
    public McpServerBuilder serverVersion(String version) {
        this.serverVersion = version;
        return this;
    }

    /**
     * Sets server capabilities directly
     */
    public McpServerBuilder capabilities(McpServerCapabilities capabilities) {
        this.capabilities = capabilities;
        return this;
    }

    /**
     * Sets server capabilities using builder
     */
    public McpServerBuilder capabilities(McpServerCapabilitiesBuilder capabilitiesBuilder) {
        try {
            this.capabilities = capabilitiesBuilder.build();
            return this;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            throw new AIExceptions.MCPServerConfigurationException("set capabilities",
                    AiUtils.getLocalizedMessage("mcp.builder.error.capabilities", e.getMessage()));
        }
    }

    /**
     * Sets server capabilities from configuration Struct
     */
    public McpServerBuilder capabilities(Struct capabilitiesStruct) {
        try {
            if (capabilitiesStruct == null) {
                throw new AIExceptions.MCPServerConfigurationException("set capabilities",
                        "Capabilities struct cannot be null");
            }

            // Use a temporary builder filled via the centralized capabilities consumer map
            McpServerCapabilitiesBuilder capBuilder = new McpServerCapabilitiesBuilder();
            ValidatorFiller.INSTANCE.fillObject(capBuilder, capabilitiesStruct,
                    McpServerConfigConsumer.CapabilitiesConsumer.getConsumerMap());
            this.capabilities = capBuilder.build();
            return this;

        } catch (AIExceptions.MCPServerConfigurationException e) {
            throw e;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            throw new AIExceptions.MCPServerConfigurationException("set capabilities",
                    AiUtils.getLocalizedMessage("mcp.builder.error.capabilities.struct", e.getMessage()));
        }
    }

    /**
     * Sets tools configuration (stores config for later registry creation)
     */
    public McpServerBuilder tools(Array tools) {
        this.toolsConfiguration = tools;
        return this;
    }

    /**
     * Sets prompts configuration (stores config for later registry creation)
     */
    public McpServerBuilder prompts(Array prompts) {
        this.promptsConfiguration = prompts;
        return this;
    }

    /**
     * Configures CFC caching
     *
     * @param enabled true to enable caching (default), false to disable
     * @return This builder instance
     */
    public McpServerBuilder cfcCaching(boolean enabled) {
        this.cfcCachingEnabled = enabled;
        return this;
    }

    /**
     * Enables or disables CORS for this MCP server. Disabling clears any configured allowed origins.
     *
     * @param enabled true to enable CORS for this MCP server, false to disable
     * @return this builder for method chaining
     */
    public McpServerBuilder enableCors(boolean enabled) {
        this.corsEnabled = enabled;
        if (!enabled) {
            this.corsAllowedOrigins = new ArrayList<>();
        }
        return this;
    }

    /**
     * Sets the allowed CORS origins for this MCP server (HTTP transport only).
     * Only applied when enableCors(true) is also set.
     *
     * @param origins list of allowed origins
     * @return this builder for method chaining
     */
    public McpServerBuilder corsAllowedOrigins(List<String> origins) {
        this.corsAllowedOrigins = origins != null ? new ArrayList<>(origins) : new ArrayList<>();
        return this;
    }

    /**
     * Sets the allowed CORS origins for this MCP server from a ColdFusion array.
     * Only applied when enableCors(true) is also set.
     *
     * @param origins array of allowed origins
     * @return this builder for method chaining
     */
    public McpServerBuilder corsAllowedOrigins(Array origins) {
        this.corsAllowedOrigins = new ArrayList<>();
        if (origins != null) {
            for (int i = 0; i < origins.size(); i++) {
                Object item = origins.get(i);
                if (item != null) {
                    this.corsAllowedOrigins.add(item.toString());
                }
            }
        }
        return this;
    }

    /**
     * Sets the Basic Auth username for this MCP server (HTTP transport).
     *
     * @param username Basic Auth username (e.g. for Authorization: Basic base64(username:password))
     * @return this builder for method chaining
     */
    public McpServerBuilder basicAuthUsername(String username) {
        this.basicAuthUsername = username;
        return this;
    }

    /**
     * Sets the Basic Auth password for this MCP server (HTTP transport).
     *
     * @param password Basic Auth password
     * @return this builder for method chaining
     */
    public McpServerBuilder basicAuthPassword(String password) {
        this.basicAuthPassword = password;
        return this;
    }

    /**
     * Sets both Basic Auth username and password for this MCP server.
     *
     * @param username Basic Auth username
     * @param password Basic Auth password
     * @return this builder for method chaining
     */
    public McpServerBuilder basicAuth(String username, String password) {
        this.basicAuthUsername = username;
        this.basicAuthPassword = password;
        return this;
    }

    /**
     * Sets Basic Auth from a struct with username and password keys.
     *
     * @param basicAuthStruct struct containing basicAuthUsername and basicAuthPassword
     * @return this builder for method chaining
     */
    public McpServerBuilder basicAuth(Struct basicAuthStruct) {
        try {
            if (basicAuthStruct == null) {
                throw new AIExceptions.MCPServerConfigurationException("set basic auth from struct",
                        "Basic auth struct cannot be null");
            }

            ValidatorFiller.INSTANCE.fillObject(this, basicAuthStruct,
                    McpServerConfigConsumer.BasicAuthConsumer.getConsumerMap());
            return this;
        } catch (AIExceptions.MCPServerConfigurationException e) {
            throw e;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            throw new AIExceptions.MCPServerConfigurationException("set basic auth",
                    AiUtils.getLocalizedMessage("mcp.builder.error.basicauth", e.getMessage()));
        }
    }

    /**
     * Sets the maximum allowed request body size in bytes for MCP streamable HTTP transport.
     * Defaults to 0.
     *
     * @param maxSize max body size in bytes
     * @return this builder for method chaining
     */
    public McpServerBuilder maxRequestBodySize(long maxSize) {
        this.maxRequestBodySize = maxSize;
        return this;
    }

    /**
     * Sets resources configuration (stores config for later registry creation)
     */
    public McpServerBuilder resources(Array resources) {
        this.resourcesConfiguration = resources;
        return this;
    }

    /**
     * Configures the server from a ColdFusion configuration struct and builds it.
     * Every key is applied through the centralized configuration consumer map.
     */
    public McpServer configure(Struct configStruct) {
        try {
            if (configStruct == null) {
                throw new AIExceptions.MCPServerConfigurationException("configure from struct",
                        "Configuration struct cannot be null");
            }

            // Handle all configuration properties using the centralized consumer map
            ValidatorFiller.INSTANCE.fillObject(this, configStruct, McpServerConfigConsumer.getInstance());

        } catch (AIExceptions.MCPServerConfigurationException e) {
            throw e;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            throw new AIExceptions.MCPServerConfigurationException("configure from struct",
                    AiUtils.getLocalizedMessage("mcp.builder.error.configure", e.getMessage()));
        }

        // Build and return the configured server
        return build();
    }

    /**
     * Resolves allowed CORS origins for the built server.
     * When enableCors(false) or unset: no CORS (empty list).
     * When enableCors(true): a copy of the server's corsAllowedOrigins.
     *
     * @return list of allowed origins (may be empty)
     */
    private List<String> resolveCorsOriginsForServer() {
        if (!corsEnabled) {
            return new ArrayList<>();
        }
        return new ArrayList<>(corsAllowedOrigins);
    }

    /**
     * Builds the configuration into a McpServer instance with separate registries
     * Creates the tool registry based on CFC caching configuration
     * and configures all components in a single pass during build phase
     */
    public McpServer build() {
        // Validate server name and version using consistent validation
        McpNameVersionValidator.validateServerName(serverName);
        McpNameVersionValidator.validateServerVersion(serverVersion);

        // Trim values after validation
        serverName = serverName.trim();
        serverVersion = serverVersion.trim();

        // Set default capabilities if not provided (tools enabled by default)
        if (capabilities == null) {
            capabilities = new McpServerCapabilitiesBuilder()
                    .tools(true) // Default: tools enabled
                    .prompts(false) // Default: prompts disabled
                    .resources(false) // Default: resources disabled
                    .build();
        }

        try {
            // STEP 1: Create all registries with proper cache configuration
            toolRegistry = new McpToolRegistry(cfcCachingEnabled);
            promptRegistry = new McpPromptRegistry();
            resourceRegistry = new McpResourceRegistry();

            // STEP 2: Configure tools if provided (now that registries are created)
            if (toolsConfiguration != null && !toolsConfiguration.isEmpty()) {
                try {
                    toolRegistry.registerTools(toolsConfiguration);
                    CFLogs.SERVER_LOG.debug(
                            "MCP Server Builder: Successfully registered " + toolsConfiguration.size() + " tools");
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error(e);
                    throw new AIExceptions.MCPServerConfigurationException("register tools",
                            AiUtils.getLocalizedMessage("mcp.builder.error.tools", e.getMessage()));
                }
            }

            // STEP 3: Configure prompts if provided (now that registries are created)
            if (promptsConfiguration != null && !promptsConfiguration.isEmpty()) {
                try {
                    promptRegistry.registerPrompts(promptsConfiguration);
                    CFLogs.SERVER_LOG.debug("MCP Server Builder: Successfully registered " + promptsConfiguration.size()
                            + " prompts");
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error(e);
                    throw new AIExceptions.MCPServerConfigurationException("register prompts",
                            AiUtils.getLocalizedMessage("mcp.builder.error.prompts", e.getMessage()));
                }
            }

            // STEP 4: Configure resources if provided (now that registries are created)
            if (resourcesConfiguration != null && !resourcesConfiguration.isEmpty()) {
                try {
                    resourceRegistry.registerResources(resourcesConfiguration);
                    CFLogs.SERVER_LOG.debug("MCP Server Builder: Successfully registered "
                            + resourcesConfiguration.size() + " resources");
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error(e);
                    throw new AIExceptions.MCPServerConfigurationException("register resources",
                            AiUtils.getLocalizedMessage("mcp.builder.error.resources", e.getMessage()));
                }
            }

            // STEP 5: Resolve CORS origins for this server (empty unless enableCors(true))
            List<String> effectiveCorsOrigins = resolveCorsOriginsForServer();

            // STEP 6: Create a new MCP server instance with all registries properly configured
            McpServer server = new McpServer(serverName, serverVersion, capabilities, toolRegistry, promptRegistry,
                    resourceRegistry, cfcCachingEnabled, corsEnabled, effectiveCorsOrigins,
                    basicAuthUsername, basicAuthPassword, maxRequestBodySize);

            return server;

        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            throw new AIExceptions.MCPServerConfigurationException("initialize server",
                    AiUtils.getLocalizedMessage("mcp.builder.error.initialize", e.getMessage()));
        }
    }

}
