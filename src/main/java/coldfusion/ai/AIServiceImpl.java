package coldfusion.ai;

import coldfusion.ai.document.DocumentProcessingServiceWrapper;
import coldfusion.ai.langgraph.LangGraph4JService;
import coldfusion.ai.langgraph.LangGraphWorkflow;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.llm.config.ChatModelConfig;
import coldfusion.ai.llm.config.consumervalidator.ChatModelConfigConsumerValidator;
import coldfusion.ai.mcp.McpServersConfigSaveResult;
import coldfusion.ai.mcp.McpServersConfigValidationResult;
import coldfusion.ai.mcp.client.McpClientBuilderWrapper;
import coldfusion.ai.mcp.client.McpClientManager;
import coldfusion.ai.mcp.client.McpMultiClientFactory;
import coldfusion.ai.mcp.client.capabilities.McpClientCapabilitiesBuilderWrapper;
import coldfusion.ai.mcp.client.transport.McpHttpTransportBuilderWrapper;
import coldfusion.ai.mcp.client.transport.McpStdioTransportBuilderWrapper;
import coldfusion.ai.mcp.client.transport.McpTransportWrapper;
import coldfusion.ai.mcp.server.McpServerBuilder;
import coldfusion.ai.mcp.server.McpServerRegistry;
import coldfusion.ai.mcp.server.capabilities.McpServerCapabilitiesBuilder;
import coldfusion.ai.simplerag.SimpleRAGBuilder;
import coldfusion.ai.vectorstore.VectorStoreRegistry;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.embedding.common.EmbeddingModelFactory;
import coldfusion.log.CFLogs;
import coldfusion.osgi.services.AIService;
import coldfusion.osgi.services.DocumentProcessingService;
import coldfusion.osgi.services.SimpleRAGService;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AIServiceImpl extends ServiceBase implements AIService {
    private static final Set<String> fieldsToBeEncrypted = new HashSet<String>(Arrays.asList("apiKey"));
    private File file;
    private ConfigMap settings;
    private String seed; // Cached seed value for encryption/decryption
    private ConfigMap embeddingModelConfigurations;
    private McpClientManager mcpClientManager;
    private LangGraph4JService langGraphService;

    public AIServiceImpl(File file) {
        this.file = file;
    }

    /*
     * Loads the base settings file.
     * All MCP server configurations are stored under the 'mcpservers' key.
     */
    @Override
    public void load() throws ServiceException {
        try {
            file = Utils.getCanonicalFile(file);
            
            // Load base configuration
            settings = (ConfigMap) deserialize(file);
            ConfigMap settingsLocal = (ConfigMap) deserialize(file, true);
            
            if (settings == null) {
                settings = new ConfigMap(this, "aisettings");
            }
            
            // Initialize embedding models configuration
            this.embeddingModelConfigurations = (ConfigMap) settings.get("embeddingmodels");
            if (this.embeddingModelConfigurations == null) {
                this.embeddingModelConfigurations = new ConfigMap(this, "embeddingmodels");
                settings.put("embeddingmodels", this.embeddingModelConfigurations);
            }
            
            // Initialize MCP Client Manager
            mcpClientManager = new McpClientManager(() -> loadMCPServers());
            
            // Initialize LangGraph4J Service
            langGraphService = new LangGraph4JService();

        } catch (Throwable t) {
            throw new ServiceException(t);
        }

    }

    /*
     * Get encryption seed for password encryption/decryption
     * Retrieves the seed from PasswordUtils and caches it
     */
    private String getSeed() {
        if (seed != null) {
            return seed;
        }

        PasswordUtils pwdUtils = PasswordUtils.getInstance();
        if (pwdUtils != null) {
            seed = pwdUtils.getSeedValue();
        }

        return seed;
    }

    @Override
    public Object getMCPClientTransportBuilder(String type) {
        if (type == null) {
            throw new AIExceptions.InvalidTransportTypeException("http, stdio");
        }
        
        // Trim and validate non-empty
        if (type.trim().isEmpty()) {
            throw new AIExceptions.InvalidTransportTypeException("http, stdio");
        }
        
        switch (type.trim().toLowerCase()) {
            case "http":
                return new McpHttpTransportBuilderWrapper();
            case "stdio":
                return new McpStdioTransportBuilderWrapper();
            default:
                throw new AIExceptions.InvalidTransportTypeException("http, stdio");
        }
    }
    
    @Override
    public Object getMCPClientBuilder(Object transportWrapper) {
        if (transportWrapper == null) {
            throw new AIExceptions.MCPTransportWrapperNullException();
        }
        
        if (transportWrapper instanceof McpHttpTransportBuilderWrapper) {
            throw new AIExceptions.MCPTransportWrapperTypeException("McpHttpTransportBuilderWrapper");
        }
        
        if (!(transportWrapper instanceof McpTransportWrapper)) {
            throw new AIExceptions.MCPTransportWrapperTypeException(transportWrapper.getClass().getSimpleName());
        }
        
        return new McpClientBuilderWrapper((McpTransportWrapper) transportWrapper);
    }

    @Override
    public Object getMCPClientCapabilitiesBuilder() {
        return new McpClientCapabilitiesBuilderWrapper();
    }
    
    /**
     * Returns a builder that requires calling build() to create the server.
     */
    @Override
    public Object getMCPServerBuilder() {
        return new McpServerBuilder();
    }
    
    /**
     * Returns a builder for MCP server capabilities.
     */
    @Override
    public Object getMCPServerCapabilitiesBuilder() {
        return new McpServerCapabilitiesBuilder();
    }
    
    /**
     * Creates an MCP server instance from configuration data.
     * 
     * @param configDataMap Configuration data containing serverInfo and capabilities
     * @return The MCP server instance (newly created or existing)
     */
    @Override
    public Object createMCPServer(Map configDataMap) {
        Struct configData = AiUtils.normalizeToStruct(configDataMap);
        
        if (configData == null) {
            throw new AIExceptions.MCPServerConfigurationException("MCPServer", 
                AiUtils.getLocalizedMessage("mcp.builder.error.config.null"));
        }
        
        if (!configData.containsKey("serverInfo")) {
            throw new AIExceptions.MCPServerConfigurationException("MCPServer", 
                AiUtils.getLocalizedMessage("mcp.builder.error.serverinfo.missing"));
        }
        
        Object serverInfoObj = configData.get("serverInfo");
        if (!(serverInfoObj instanceof Map)) {
            throw new AIExceptions.MCPServerConfigurationException("MCPServer", 
                AiUtils.getLocalizedMessage("mcp.builder.error.serverinfo.struct"));
        }
        
        Struct serverInfo = AiUtils.normalizeToStruct(serverInfoObj);
        String name = serverInfo.get("name") != null ? String.valueOf(serverInfo.get("name")).trim() : null;
        String version = serverInfo.get("version") != null ? String.valueOf(serverInfo.get("version")).trim() : null;
        
        return createMCPServer(name, version, configData);
    }
    
    /**
     * Creates or retrieves an existing MCP server instance from configuration data.
     * 
     * @param name Server name
     * @param version Server version
     * @param configData Configuration data containing server capabilities
     * @return The MCP server instance (newly created or existing)
     */
    @Override
    public Object createMCPServer(String name, String version, Struct configData) {
        return McpServerRegistry.getInstance().getOrCreateServer(name, version, configData);
    }
    
    /**
     * Lists all currently registered MCP servers.
     * 
     * @return List of Struct objects containing server information
     */
    @Override
    public List<Struct> listMcpServers() {
        return McpServerRegistry.getInstance().getAllServerInfo();
    }
    
    /**
     * Gets an MCP server instance by name and version.
     * 
     * @param name Server name
     * @param version Server version
     * @return The MCP server instance
     */
    @Override
    public Object getMCPServer(String name, String version) {
        return McpServerRegistry.getInstance().getServer(name, version);
    }
    
    /**
     * Removes an MCP server instance.
     * 
     * @param name Server name
     * @param version Server version
     * @return true if the server was removed
     */
    @Override
    public boolean removeMcpServer(String name, String version) {
        return McpServerRegistry.getInstance().removeServer(name, version);
    }
    
    /**
     * Checks if an MCP server with the given name and version exists.
     * 
     * @param name Server name
     * @param version Server version
     * @return true if the server exists, false otherwise
     */
    @Override
    public boolean mcpServerExists(String name, String version) {
        return McpServerRegistry.getInstance().serverExists(name, version);
    }
    
    @Override
    public Object createMCPClient(Map configDataMap) {
        Struct configData = AiUtils.normalizeToStruct(configDataMap);
        
        if (configData == null) {
            throw new AIExceptions.MCPServerConfigurationException("create MCP Client", 
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.config.null"));
        }
        
        Object result;
        if (configData.containsKey("configFile")) {
            result = McpMultiClientFactory.createMcpClientsFromConfig(configData);
        } else {
            result = new McpClientBuilderWrapper().configure(configData);
        }

        // Simply unwrap single-element collections - no filtering
        
        // For McpMultiClientFactory: If array has single element, return it directly
        if (result instanceof Object[] arr && arr.length == 1) {
            return arr[0];
        }
        
        // For List: If size is 1, return the single element
        if (result instanceof List<?> list && list.size() == 1) {
            return list.get(0);
        }
        
        // Otherwise return as-is (array, list, or single object from builder)
        return result;
    }

    public Object createChatModel(Struct configData) {
        return LLMServiceHelper.createChatModel(configData);
    }

    public Object createAiService(Struct configData) {
        return LLMServiceHelper.createAiService(configData);
    }

    public Object createEmbeddingModel(Struct configData) {
        return EmbeddingModelFactory.getInstance().get(configData);
    }

    public DocumentProcessingService createDocumentProcessingService() {
        return new DocumentProcessingServiceWrapper(new Struct());
    }

    @Override
    public SimpleRAGService createSimpleRagService(Object source, Object model, Struct options) {
        return SimpleRAGBuilder.create()
                .source(source)
                .model(model)
                .options(options)
                .build();
    }

    /*
     * Stores MCP server configurations under the 'mcpservers' key.
     * 
     * @param mcpServer JSON string containing the MCP servers configuration
     * @return Struct form of the save result (success, or failure with validation errors)
     */
    @Override
    public Struct saveMCPServers(String mcpServer) {
        if (mcpServer == null) {
            return McpServersConfigSaveResult.failure(Collections.singletonList("MCP server configuration cannot be null")).toStruct();
        }

        // Validate the MCP configuration before saving
        // Wrap the JSON string to match expected format: {"mcpServers": {...}}
        String fullJson = "{\"mcpServers\":" + mcpServer + "}";
        McpServersConfigValidationResult validation = McpMultiClientFactory.validateMcpServersConfigStructureOnly(fullJson);
        if (!validation.isValid()) {
            return McpServersConfigSaveResult.failure(new ArrayList<String>(validation.getErrors())).toStruct();
        }

        // Store the MCP servers configuration using the 'mcpservers' key
        String oldJson = settings.get("mcpservers") != null ? (String) settings.get("mcpservers") : "";
        settings.put("mcpservers", mcpServer);
        
        // Only clear cache for servers whose configuration has changed
        if (mcpClientManager != null) {
            mcpClientManager.clearCacheForChangedServers(oldJson, mcpServer);
        }
        
        // Serialize and save the configuration to disk
        serialize(settings, file, true, "mcpservers", "updated", "");

        return McpServersConfigSaveResult.success().toStruct();
    }

    /*
     * Retrieves MCP server configurations from the 'mcpservers' key.
     * 
     * @return String containing the MCP servers configuration JSON, or null if not found
     */
    @Override
    public String loadMCPServers() {
        return (String) settings.get("mcpservers");
    }

    /*
     * LLM Models Configuration:
     * Chat model configurations are stored under the 'chatmodels' key.
     */

    @Override
    public void saveLLMModels(Struct llmModelsStruct) {
        // Validate input
        if (llmModelsStruct == null) {
            throw new IllegalArgumentException("llmModelsStruct cannot be null");
        }
        
        // Save to chatmodels key
        settings.put("chatmodels", llmModelsStruct);
        
        // Serialize and save to disk
        serialize(settings, file, true, "chatmodels", "updated", "");
    }

    @Override
    public Struct loadLLMModels() {
        // Load from chatmodels key
        Object modelsObj = settings.get("chatmodels");
          
        // Return empty Struct if not found
        if (modelsObj == null) {
            return new Struct();
        }
        
        // Validate type and return
        if (modelsObj instanceof Struct) {
            return (Struct) modelsObj;
        }
        
        // Log error if type mismatch and return empty Struct
        CFLogs.SERVER_LOG.error("Invalid type for chatmodels: expected Struct, got " + 
                      modelsObj.getClass().getName());
        return new Struct();
    }

    @Override
    public String encryptSecret(String plainText) {
        // Return null or empty strings as-is
        if (plainText == null || plainText.isEmpty()) {
            return plainText;
        }

        try {
            String seed = getSeed();
            if (seed == null) {
                CFLogs.SERVER_LOG.error("Cannot encrypt: encryption seed not available");
                throw new RuntimeException("Encryption seed not available");
            }

            return PasswordUtils.encryptPassword(plainText, seed);
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("Failed to encrypt secret: " + e.getMessage());
            throw new RuntimeException("Failed to encrypt secret", e);
        }
    }

    @Override
    public String decryptSecret(String encryptedText) {
        // Return null or empty strings as-is
        if (encryptedText == null || encryptedText.isEmpty()) {
            return encryptedText;
        }

        try {
            String seed = getSeed();
            if (seed == null) {
                CFLogs.SERVER_LOG.error("Cannot decrypt: encryption seed not available");
                throw new RuntimeException("Encryption seed not available");
            }

            return PasswordUtils.decryptPassword(encryptedText, seed);
        } catch (Exception e) {
            CFLogs.SERVER_LOG.debug("Failed to decrypt secret: " + e.getMessage());
            throw new RuntimeException("Failed to decrypt secret", e);
        }
    }

    @Override
    public Object createChatModelFromConfig(String configName) {
        return createChatModelFromConfig(configName, null);
    }

    @Override
    public Object createChatModelFromConfig(String configName, Struct overrides) {
        // Validate input
        if (configName == null || configName.trim().isEmpty()) {
            throw new IllegalArgumentException("Configuration name cannot be null or empty");
        }

        // Load all LLM configurations
        Struct allConfigs = loadLLMModels();

        // Check if any configurations exist
        if (allConfigs == null || allConfigs.isEmpty()) {
            throw new RuntimeException(
                "No LLM configurations found. Please configure at least one LLM model in the administrator."
            );
        }

        // Validate that the requested config exists
        if (!allConfigs.containsKey(configName)) {
            StringBuilder availableConfigs = new StringBuilder();
            for (Object key : allConfigs.keySet()) {
                if (availableConfigs.length() > 0) {
                    availableConfigs.append(", ");
                }
                availableConfigs.append(key.toString());
            }

            throw new RuntimeException(
                "LLM configuration '" + configName + "' not found. Available configurations: " +
                availableConfigs.toString()
            );
        }

        // Get the specific configuration
        Object configObj = allConfigs.get(configName);

        if (!(configObj instanceof Struct)) {
            throw new RuntimeException(
                "Configuration '" + configName + "' is not in expected format " +
                "(expected struct, got " + configObj.getClass().getName() + ")"
            );
        }

        // Create a copy with decrypted secrets (doesn't modify original)
        Struct config = (Struct) ((Struct) configObj).deepClone(true);
        coldfusion.ai.util.AiUtils.decryptConfigSecrets(config, configName, this::decryptSecret);

        // Apply overrides if provided
        if (overrides != null && !overrides.isEmpty()) {
            for (Object key : overrides.keySet()) {
                String keyStr = key.toString();
                Object value = overrides.get(keyStr);
                config.put(keyStr, value);
            }
        }

        // Validate config has required provider
        if (!config.containsKey("PROVIDER")) {
            throw new RuntimeException(
                "Configuration '" + configName + "' is missing required 'provider' property"
            );
        }

        // Create and return the chat model using the factory method
        return createChatModel(config);
    }

    /*
     * MCP Client Manager Integration Methods
     */
    
    @Override
    public Object getMCPClientWrapper(String serverName) {
        // Ensure MCP Client Manager is initialized
        if (mcpClientManager == null) {
            throw new AIExceptions.MCPServerConfigurationException("getMCPClientWrapper", 
                "MCP Client Manager not initialized");
        }
        
        return mcpClientManager.getMCPClientWrapper(serverName);
    }
    
    @Override
    public Struct getMCPServersWithTools() {
        // Ensure MCP Client Manager is initialized
        if (mcpClientManager == null) {
            throw new AIExceptions.MCPServerConfigurationException("getMCPServersWithTools", 
                "MCP Client Manager not initialized");
        }
        
        return mcpClientManager.getMCPServersWithTools();
    }
    
    @Override
    public Struct getMCPServersWithTools(boolean throwOnErrorOrDisabled) {
        // Ensure MCP Client Manager is initialized
        if (mcpClientManager == null) {
            throw new AIExceptions.MCPServerConfigurationException("getMCPServersWithTools", 
                "MCP Client Manager not initialized");
        }
        
        return mcpClientManager.getMCPServersWithTools(throwOnErrorOrDisabled);
    }
    
    @Override
    public void clearMCPToolsCache() {
        // Only clear when the MCP Client Manager is initialized
        if (mcpClientManager != null) {
            mcpClientManager.clearCache();
        }
    }
    
    @Override
    public Struct getMCPServerWithTools(String serverName) {
        // Minimal validation - return empty struct for null/empty name or missing manager
        if (mcpClientManager == null || serverName == null || serverName.trim().isEmpty()) {
            return new Struct();
        }
        
        // Get server details from McpClientManager
        return mcpClientManager.getMCPServerWithTools(serverName.trim());
    }
    
    @Override
    public Struct getMCPServersWithToolsFromCacheOnly() {
        // Return empty struct if manager not initialized instead of throwing exception
        if (mcpClientManager == null) {
            return new Struct();
        }
        
        // Get servers from cache without hitting backend
        return mcpClientManager.getMCPServersWithToolsFromCacheOnly();
    }
    
    /*
     * Embedding Model Configuration Management
     */
    
    @Override
    public Struct getEmbeddingModelConfig(String alias) {
        Struct config = getRawConfigData(alias);
        try {
            Struct decryptedConfig = (Struct) config.duplicate();
            this.decryptFields(decryptedConfig);
            return decryptedConfig;
        } catch (Exception e) {
            throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "configDecryptionError", alias), e);
        }
    }
    
    @Override
    public List<Struct> getAllEmbeddingModelConfigs() {
        List<Struct> result = new ArrayList<>();
        for (Object key : embeddingModelConfigurations.keySet()) {
            Object value = embeddingModelConfigurations.get(key);
            if (value instanceof Struct) {
                Struct config = (Struct) value;
                try {
                    Struct decryptedConfig = (Struct) config.duplicate();
                    this.decryptFields(decryptedConfig);
                    result.add(this.updateAliasInConfig((String) key, decryptedConfig));
                } catch (Exception e) {
                    throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "configDecryptionError", key), e);
                }
            }
        }
        return result;
    }
    
    @Override
    public String[] getAllEmbeddingModelAliases() {
        return (String[]) embeddingModelConfigurations.keySet().toArray(new String[0]);
    }
    
    @Override
    public void addEmbeddingModelConfig(String alias, Struct configData) {
        // Validate inputs
        this.validateAlias(alias);
        this.validateConfigurationNotNull(configData);

        // Check if alias already exists
        if (embeddingModelConfigurations.containsKey(alias)) {
            throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "aliasAlreadyExists", alias));
        }
        // Validate configuration data by creating embedding configuration (throws if invalid)
        EmbeddingModelFactory.getInstance().getEmbeddingConfiguration(configData);
        // Encrypt sensitive fields
        this.encryptFields(configData);
        
        // Store configuration (no alias injection - it's in the key)
        embeddingModelConfigurations.put(alias, configData);
        
        // Persist to disk
        serialize(settings, file, true, "embeddingmodels", "updated", "");
    }
    
    @Override
    public void modifyEmbeddingModelConfig(String alias, Struct configData) {
        // Validate inputs
        this.validateAlias(alias);
        this.validateConfigurationNotNull(configData);
        this.checkConfigurationContainsAlias(alias); // Ensure it exists
        
        // Ensure alias is not being modified
        if (configData.containsKey("alias")) {
            throw new ServiceRuntimeException(RB.getString(VectorStoreRegistry.class, "aliasCannotBeModified"));
        }
        
        // Validate configuration data by creating embedding configuration (throws if invalid)
        EmbeddingModelFactory.getInstance().getEmbeddingConfiguration(configData);
        // Encrypt sensitive fields
        this.encryptFields(configData);
        
        // Update configuration (no alias in the data)
        embeddingModelConfigurations.put(alias, configData);
        
        // Persist to disk
        serialize(settings, file, true, "embeddingmodels", "updated", "");
    }
    
    @Override
    public void deleteEmbeddingModelConfig(String alias) {
        // Validate inputs
        this.getRawConfigData(alias); // Ensure it exists
        
        // Remove configuration
        embeddingModelConfigurations.remove(alias);
        
        // Persist to disk
        serialize(settings, file, true, "embeddingmodels", "updated", "");
    }
    
    /**
     * Helper method to update alias in configuration
     */
    private Struct updateAliasInConfig(String alias, Struct config) {
        Struct result = new Struct();
        result.putAll(config);
        result.put("alias", alias);
        return result;
    }
    
    /**
     * Helper method to get raw configuration data by alias
     */
    private Struct getRawConfigData(String alias) {
        this.validateAlias(alias);
        this.checkConfigurationContainsAlias(alias);
        return (Struct) embeddingModelConfigurations.get(alias);
    }
    
    /**
     * Checks if configuration contains the given alias
     */
    private void checkConfigurationContainsAlias(String alias) {
        if (!embeddingModelConfigurations.containsKey(alias)) {
            throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "configDoesNotExist", alias));
        }
    }
    
    /**
     * Validates the configuration is not null
     */
    private void validateConfigurationNotNull(Struct configData) {
        if (Objects.isNull(configData)) {
            throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "configCannotBeNull"));
        }
    }
    
    /**
     * Validates the alias format and content
     */
    private void validateAlias(String alias) {
        if (Objects.isNull(alias) || alias.trim().isEmpty()) {
            throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "aliasCannotBeEmpty"));
        }
        
        if (!alias.matches("^[a-zA-Z][a-zA-Z0-9_-]*$")) {
            throw new ServiceRuntimeException(RB.getString(AIServiceImpl.class, "aliasInvalidFormat"));
        }
    }
    
    /**
     * Encrypt sensitive fields in the struct.
     */
    private void encryptFields(Struct struct) {
        String seed = PasswordUtils.getInstance().getSeedValue();
        if (Utils.isNullOrEmptyString(seed)) {
            return;
        }

        for (String fieldName : fieldsToBeEncrypted) {
            if (struct.containsKey(fieldName)) {
                Object value = struct.get(fieldName);
                if (value instanceof String && !((String) value).isEmpty()) {
                    try {
                        String encryptedValue = PasswordUtils.encryptPassword((String) value, seed);
                        struct.put(fieldName, encryptedValue);
                    } catch (Exception e) {
                        CFLogs.SERVER_LOG.warn(RB.getString(AIServiceImpl.class, "encryptionFailure", fieldName), e);
                    }
                }
            }
        }
    }
    
    /**
     * Decrypt sensitive fields in the struct.
     */
    private void decryptFields(Struct struct) {
        String seed = PasswordUtils.getInstance().getSeedValue();
        if (Utils.isNullOrEmptyString(seed)) {
            return;
        }

        for (String fieldName : fieldsToBeEncrypted) {
            if (struct.containsKey(fieldName)) {
                Object value = struct.get(fieldName);
                if (value instanceof String && !((String) value).isEmpty()) {
                    try {
                        String decryptedValue = PasswordUtils.decryptPassword((String) value, seed);
                        struct.put(fieldName, decryptedValue);
                    } catch (Exception e) {
                        CFLogs.SERVER_LOG.debug(RB.getString(AIServiceImpl.class, "decryptionFailure", fieldName), e);
                    }
                }
            }
        }
    }

    /*
     * LLM Configuration Validation
     */

    @Override
    public Array validateLLMConfig(Struct config) {
        Array errors = new Array();

        // Handle null or empty config
        if (config == null || config.isEmpty()) {
            errors.add("Configuration cannot be empty");
            return errors;
        }

        try {
            CFLogs.SERVER_LOG.debug("[LLM-VALIDATE] Validating config with keys: " + config.keySet());

            // Use validation system
            ChatModelConfig tempConfig = new ChatModelConfig();
            ValidatorFiller.INSTANCE.fillObject(
                tempConfig,
                config,
                ChatModelConfigConsumerValidator.INSTANCE.getConsumerMap(),
                false
            );

            // Success - no errors
            CFLogs.SERVER_LOG.debug("[LLM-VALIDATE] Validation passed successfully");
            return errors;

        } catch (FieldValidationFailedException e) {
            // Validation error - return clean message
            CFLogs.SERVER_LOG.error("[LLM-VALIDATE] Validation failed: " + e.getMessage(), e);
            errors.add(e.getMessage());
            return errors;

        } catch (Exception e) {
            // Other errors - log full details and return clean message
            CFLogs.SERVER_LOG.error("[LLM-VALIDATE] Unexpected error during validation: "
                + e.getClass().getName() + " - " + e.getMessage(), e);
            errors.add("Validation error: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            return errors;
        }
    }

    /*
     * ============================================================
     * LangGraph4J Workflow Methods
     * ============================================================
     */

    /**
     * Creates a compiled LangGraph4J workflow from a graph definition.
     * 
     * @param definition Graph definition
     * @return Compiled workflow instance
     */
    public Object createWorkflowGraph(Map<String, Object> definition) {
        return createWorkflowGraph(definition, null);
    }
    
    /**
     * Creates a compiled LangGraph4J workflow from a graph definition with options.
     * 
     * @param definition Graph definition
     * @param options Optional configuration passed to the LangGraph4J service
     * @return Compiled workflow instance
     */
    public Object createWorkflowGraph(Map<String, Object> definition, Map<String, Object> options) {
        if (langGraphService == null) {
            throw new IllegalStateException("LangGraph4J service not initialized");
        }
        return langGraphService.createWorkflow(definition, options);
    }
    
    /**
     * Executes a compiled LangGraph4J workflow with the provided initial state.
     * 
     * @param workflow Compiled workflow from createWorkflowGraph
     * @param initialState Initial state map
     * @return Final execution state
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> executeWorkflow(Object workflow, Map<String, Object> initialState) {
        if (!(workflow instanceof LangGraphWorkflow)) {
            throw new IllegalArgumentException(
                "Invalid workflow type. Expected LangGraphWorkflow from createWorkflowGraph(), got: " + 
                workflow.getClass().getName()
            );
        }
        
        LangGraphWorkflow compiledWorkflow = (LangGraphWorkflow) workflow;
        return compiledWorkflow.execute(initialState);
    }
    
    /**
     * Executes a compiled LangGraph4J workflow with options.
     * 
     * @param workflow Compiled workflow from createWorkflowGraph
     * @param initialState Initial state map
     * @param maxIterations Not used
     * @param debug Passed to the workflow as the "debug" option
     * @return Final execution state
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> executeWorkflow(Object workflow, Map<String, Object> initialState, int maxIterations, boolean debug) {
        if (!(workflow instanceof LangGraphWorkflow)) {
            throw new IllegalArgumentException(
                "Invalid workflow type. Expected LangGraphWorkflow from createWorkflowGraph(), got: " + 
                workflow.getClass().getName()
            );
        }
        
        LangGraphWorkflow compiledWorkflow = (LangGraphWorkflow) workflow;
        Map<String, Object> options = new HashMap<>();
        options.put("debug", debug);
        return compiledWorkflow.execute(initialState, options);
    }
}
