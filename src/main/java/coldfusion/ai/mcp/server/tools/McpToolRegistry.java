package coldfusion.ai.mcp.server.tools;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.validation.McpParameterValidator;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Registry for managing MCP tool definitions.
 *
 * <p><strong>COLDFUSION ERROR HANDLING:</strong></p>
 * <ul>
 *   <li>Tool registration errors wrapped with MCPToolRegistrationException</li>
 *   <li>CFC registration errors wrapped with MCPCfcRegistrationException</li>
 * </ul>
 *
 * <p><strong>COLDFUSION SECURITY:</strong></p>
 * <ul>
 *   <li>CFC paths validated through CfcPathSecurityValidator</li>
 *   <li>Remote access of configured methods validated through CfcIntrospector</li>
 * </ul>
 *
 */
public class McpToolRegistry {

    /**
     * Identifier pattern for tool and method names.
     * Pattern: starts with letter or underscore, followed by letters, numbers, or underscores.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$");

    /**
     * Expected configuration parameters for tool registration structs.
     * Used for validation to ensure only supported parameters are accepted.
     */
    private static final String[] TOOL_CONFIG_EXPECTED_PARAMS = {
        "cfc",      // Required: CFC component path
        "method",   // Optional: Specific method name
        "METHODS"   // Optional: Array of method configurations
    };

    /**
     * Expected configuration parameters for method-specific structs.
     * Used when validating METHODS array entries.
     */
    private static final String[] METHOD_CONFIG_EXPECTED_PARAMS = {
        "METHOD",       // Required: Method name
        "DESCRIPTION"   // Optional: Custom method description
    };

    /**
     * Registered tool definitions mapped by tool name.
     *
     * <p>THREAD-SAFE: Uses Collections.synchronizedMap for concurrent access</p>
     * <p>DETERMINISTIC ORDER: TreeMap with CASE_INSENSITIVE_ORDER comparator ensures:</p>
     * <ul>
     *   <li>Consistent, sorted iteration order</li>
     *   <li>Case-insensitive tool name lookups (getTool("MyTool") == getTool("mytool"))</li>
     * </ul>
     */
    private final Map<String, McpToolDefinition> tools = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));

    /**
     * CFC caching setting for this registry instance.
     * When true, CFCs are cached for performance. When false, CFCs are reloaded for each access.
     */
    private final boolean cfcCachingEnabled;

    /**
     * Default constructor with caching enabled.
     */
    public McpToolRegistry() {
        this(true); // Default to caching enabled
    }

    /**
     * Constructor with configurable CFC caching setting.
     *
     * @param cfcCachingEnabled Whether CFC caching is enabled
     */
    public McpToolRegistry(boolean cfcCachingEnabled) {
        this.cfcCachingEnabled = cfcCachingEnabled;
    }
    

    public void registerTool(String name, String cfcPath, String method) {
        registerTool(name, cfcPath, method, null);
    }
    
    /**
     * Registers a tool from a CFC method or all methods from a CFC.
     * 
     * <p><strong>TOOL REGISTRATION:</strong></p>
     * <ul>
     *   <li>Creates a new McpToolDefinition with the specified name, CFC path, and method</li>
     *   <li>If method is null or empty, registers all methods from the CFC</li>
     *   <li>Validates the CFC path before registration</li>
     *   <li>Rejects tools whose name is already registered</li>
     * </ul>
     * 
     * @param name The tool name (null or empty to use the method name)
     * @param cfcPath The CFC path for the tool
     * @param method The method name for the tool (null or empty to register all methods)
     * @param customDescription Custom description for the tool (null to extract from metadata)
     * @throws AIExceptions.MCPToolRegistrationException If validation fails
     */
    public void registerTool(String name, String cfcPath, String method, String customDescription) {
        // Validate CFC path
        if (cfcPath == null || cfcPath.trim().isEmpty()) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.registry.error.cfcpath.empty"));
            throw new AIExceptions.MCPCfcPathEmptyException();
        }
        
        // Validate CFC path for security
        validateCfcPath(cfcPath);
        
        // If method is specified and not empty, register the specific method
        if (method != null && !method.trim().isEmpty()) {
            // Validate method name
            validateMethodName(method);

            // Use provided name or default to method name
            String toolName = (name != null && !name.trim().isEmpty()) ? name : method;
            validateToolName(toolName);

            // Check if tool already exists (prevent duplicates)
            if (tools.containsKey(toolName)) {
                throw new AIExceptions.MCPToolRegistrationException(
                    AiUtils.getLocalizedMessage("mcp.registry.error.tool.duplicate", toolName));
            }

            CFLogs.SERVER_LOG.debug("MCP Tool Registry: Registering tool '" + toolName + "' for method '" + method + "' in CFC: " + cfcPath);

            // Create and register the tool definition
            McpToolDefinition toolDefinition = new McpToolDefinition(toolName, cfcPath, method, customDescription, cfcCachingEnabled);
            tools.put(toolName, toolDefinition);
        } else {
            // Register all methods from the CFC
            CFLogs.SERVER_LOG.debug("MCP Tool Registry: Registering all methods from CFC: " + cfcPath);
            registerAllMethodsFromCfc(cfcPath);
        }
    }
    
    /**
     * Registers multiple tools from CFCs based on the provided configuration.
     * 
     * @param tools The array of tool configurations
     * @throws AIExceptions.MCPToolRegistrationException If validation fails
     */
    public void registerTools(Array tools) {
        if (tools == null) {
            throw new AIExceptions.MCPToolRegistrationException(AiUtils.getLocalizedMessage("mcp.registry.error.tools.null"));
        }

        for (int i = 0; i < tools.size(); i++) {
            int displayIndex = i + 1;

            Object toolObj = tools.get(i);

            // Use AiUtils to handle different data types (struct, java.util.Map, bean, etc.)
            Struct toolConfig = AiUtils.normalizeToStruct(toolObj);
            if (!(toolConfig instanceof Struct)) {
                throw new AIExceptions.MCPToolRegistrationException(
                    AiUtils.getLocalizedMessage("mcp.registry.error.tool.config.struct", displayIndex));
            }
            
            // Validate tool parameters and configuration
            validateToolConfiguration(toolConfig, displayIndex);
            
            // Get CFC path
            String cfc = (String) toolConfig.get("cfc");
            
            // Check if methods array is specified
            Object methodsObj = toolConfig.get("METHODS");
            if (methodsObj != null && methodsObj instanceof Array) {
                Array methodsArray = (Array) methodsObj;
                
                // Process methods array
                registerMethodsFromArray(cfc, methodsArray, displayIndex);
            } else {
                // Get method name (optional)
                String method = (String) toolConfig.get("method");
                
                if (method != null && !method.trim().isEmpty()) {
                    // Validate method access before registering the specific method
                    CfcIntrospector.validateRemoteAccess(cfc, method, this.cfcCachingEnabled);
                    registerTool(method, cfc, method);
                } else {
                    // No method given: register all methods from the CFC
                    registerAllMethodsFromCfc(cfc);
                }
            }
        }
    }
    
    /**
     * Registers methods from a methods array configuration.
     * 
     * @param cfcPath The CFC path
     * @param methodsArray The array of method configurations
     * @param toolIndex The index of the tool in the tools array (for error reporting)
     * @throws AIExceptions.MCPToolRegistrationException If validation fails
     */
    private void registerMethodsFromArray(String cfcPath, Array methodsArray, int toolIndex) {
        if (methodsArray == null || methodsArray.size() == 0) {
            // If methods array is empty, register all methods
            CFLogs.SERVER_LOG.warn("MCP Tool Registry: Methods array at tool index " + toolIndex + " is empty, registering all methods from CFC");
            registerAllMethodsFromCfc(cfcPath);
            return;
        }
        
        for (int j = 0; j < methodsArray.size(); j++) {
            int displayMethodIndex = j + 1;
            
            Object methodObj = methodsArray.get(j);
            if (!(methodObj instanceof Struct)) {
                throw new AIExceptions.MCPToolRegistrationException(
                    AiUtils.getLocalizedMessage("mcp.registry.error.method.config.struct", displayMethodIndex, toolIndex));
            }
            
            Struct methodConfig = (Struct) methodObj;
            
            // Validate method configuration parameters
            validateMethodConfigParameters(methodConfig, displayMethodIndex, toolIndex);
            
            // Get method name
            String methodName = (String) methodConfig.get("METHOD");
            if (methodName == null || methodName.trim().isEmpty()) {
                throw new AIExceptions.MCPToolRegistrationException(
                    AiUtils.getLocalizedMessage("mcp.registry.error.method.name.missing", displayMethodIndex, toolIndex));
            }

            // Validate method access before registration
            CfcIntrospector.validateRemoteAccess(cfcPath, methodName, this.cfcCachingEnabled);

            // Get method description (optional)
            String description = (String) methodConfig.get("DESCRIPTION");
            
            // Register specific method
            CFLogs.SERVER_LOG.debug("MCP Tool Registry: Registering method '" + methodName + "' from CFC " + cfcPath + " with custom description");
            registerTool(methodName, cfcPath, methodName, description);
        }
    }
    
    /**
     * Validates the CFC path for security and correctness.
     * 
     * @param cfcPath The CFC path to validate
     */
    private void validateCfcPath(String cfcPath) {
        // Use the centralized security validator for consistency
        CfcPathSecurityValidator.validateCfcPathSecurity(cfcPath);
    }
    
    /**
     * Validates the method name against the identifier pattern.
     *
     * @param methodName The method name to validate
     * @throws AIExceptions.MCPToolRegistrationException If the method name is invalid
     */
    private void validateMethodName(String methodName) {
        if (!IDENTIFIER_PATTERN.matcher(methodName).matches()) {
            throw new AIExceptions.MCPToolRegistrationException(
                AiUtils.getLocalizedMessage("mcp.registry.error.method.format", methodName));
        }
    }
    
    /**
     * Validates the tool name against the identifier pattern.
     *
     * @param toolName The tool name to validate
     * @throws AIExceptions.MCPToolRegistrationException If the tool name is invalid
     */
    private void validateToolName(String toolName) {
        if (!IDENTIFIER_PATTERN.matcher(toolName).matches()) {
            throw new AIExceptions.MCPToolRegistrationException(
                AiUtils.getLocalizedMessage("mcp.registry.error.tool.format", toolName));
        }
    }

    /**
     * Validates tool configuration parameters and structure.
     *
     * <p><strong>TOOL PARAMETER VALIDATION:</strong></p>
     * <ul>
     *   <li>Ensures only supported parameters are provided (rejects unsupported parameters)</li>
     *   <li>Validates CFC component path and accessibility</li>
     *   <li>Validates method names when specified</li>
     * </ul>
     *
     * <p><strong>SUPPORTED PARAMETERS:</strong></p>
     * <ul>
     *   <li>'cfc' (String, required): CFC component path</li>
     *   <li>'method' (String, optional): Specific method name</li>
     *   <li>'METHODS' (Array, optional): Array of method configurations</li>
     * </ul>
     *
     * @param toolConfig The tool configuration struct to validate
     * @param index The index of the tool in the tools array (for error reporting)
     * @throws AIExceptions.MCPToolRegistrationException If validation fails
     */
    private void validateToolConfiguration(Struct toolConfig, int index) {
        // Validate tool parameters
        validateToolRegistrationParameters(toolConfig, index);

        // CFC path is required and must be valid
        String cfc = (String) toolConfig.get("cfc");
        if (cfc == null || cfc.trim().isEmpty()) {
            throw new AIExceptions.MCPToolRegistrationException(
                AiUtils.getLocalizedMessage("mcp.registry.error.cfc.missing", index));
        }

        // Validate CFC path security and format
        validateCfcPath(cfc);

        // Validate CFC path resolution and accessibility
        CfcPathResolver.validateCfcPath(cfc);

        // Validate method name if specified
        String method = (String) toolConfig.get("method");
        // An explicitly given but blank method is rejected; omit it to register all methods
        if (method != null && method.trim().isEmpty()) {
            throw new AIExceptions.MCPToolRegistrationException(
                AiUtils.getLocalizedMessage("mcp.registry.error.method.empty", index));
        }
        if (method != null && !method.trim().isEmpty()) {
            // Validate method name format
            validateMethodName(method);
        }

        CFLogs.SERVER_LOG.debug("MCP Tool Registry: Tool configuration at index " + index + " validated successfully");
    }

    /**
     * Validates the parameter structure of a tool configuration.
     *
     * <p><strong>PARAMETER VALIDATION:</strong></p>
     * <ul>
     *   <li>Validates that only supported parameters are provided (typo detection)</li>
     * </ul>
     *
     * @param toolConfig The tool configuration struct to validate
     * @param index The index of the tool in the tools array (for error reporting)
     * @throws AIExceptions.MCPToolRegistrationException If unsupported parameters are found
     */
    private void validateToolRegistrationParameters(Struct toolConfig, int index) {
        try {
            McpParameterValidator.validateStructParameters(
                toolConfig,
                TOOL_CONFIG_EXPECTED_PARAMS,
                "Tool",
                "at index " + index
            );
        } catch (RuntimeException e) {
            // Wrap in a registration exception with additional context
            throw new AIExceptions.MCPToolRegistrationException(
                AiUtils.getLocalizedMessage("mcp.registry.error.validation", e.getMessage()));
        }
    }

    /**
     * Validates the parameter structure of a method configuration.
     *
     * <p><strong>METHOD PARAMETER VALIDATION:</strong></p>
     * <ul>
     *   <li>Validates that only supported method parameters are provided</li>
     * </ul>
     *
     * @param methodConfig The method configuration struct to validate
     * @param methodIndex The index of the method in the methods array (for error reporting)
     * @param toolIndex The index of the tool in the tools array (for error reporting)
     * @throws AIExceptions.MCPToolRegistrationException If unsupported parameters are found
     */
    private void validateMethodConfigParameters(Struct methodConfig, int methodIndex, int toolIndex) {
        try {
            McpParameterValidator.validateStructParameters(
                methodConfig,
                METHOD_CONFIG_EXPECTED_PARAMS,
                "Method config",
                "at index " + methodIndex + " in tool at index " + toolIndex
            );
        } catch (RuntimeException e) {
            // Wrap in a registration exception with additional context
            throw new AIExceptions.MCPToolRegistrationException(
                AiUtils.getLocalizedMessage("mcp.registry.error.validation", e.getMessage()));
        }
    }
    
    /**
     * Registers all methods reported by CfcIntrospector for a CFC as tools.
     *
     * @param cfcPath The CFC path
     * @throws AIExceptions.MCPCfcRegistrationException If registration fails
     */
    private void registerAllMethodsFromCfc(String cfcPath) {
        try {
            // Get all methods from the CFC using CfcIntrospector with cache configuration
            List<String> methods = CfcIntrospector.getAllMethods(cfcPath, this.cfcCachingEnabled);

            // Register each method as a tool
            for (String methodName : methods) {
                // Use method name as the tool name (default behavior)
                registerTool(methodName, cfcPath, methodName);
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            throw new AIExceptions.MCPCfcRegistrationException(cfcPath, AiUtils.getLocalizedMessage("mcp.registry.error.register", cfcPath, e.getMessage()));
        }
    }
    
    /**
     * Gets a tool definition by name.
     * 
     * @param name The tool name
     * @return The McpToolDefinition, or null if not found
     */
    public McpToolDefinition getTool(String name) {
        return tools.get(name);
    }
    
    /**
     * Checks if a tool is registered.
     * 
     * @param name The tool name
     * @return true if the tool is registered, false otherwise
     */
    public boolean hasTool(String name) {
        return tools.containsKey(name);
    }
    
    /**
     * Gets all registered tool definitions.
     * 
     * @return A list of McpToolDefinition objects
     */
    public List<McpToolDefinition> getAllTools() {
        synchronized (tools) {
            return new ArrayList<>(tools.values());
        }
    }
    
    /**
     * Gets the tool schemas for MCP protocol as Maps.
     * 
     * <p><strong>TOOL SCHEMA EXPORT:</strong></p>
     * <ul>
     *   <li>Returns a list of tool schemas for MCP tools/list response</li>
     *   <li>Each schema includes tool name, description, input and output schema</li>
     * </ul>
     * 
     * @return A list of tool schemas as Maps
     */
    public List<Map<String, Object>> getToolSchemas() {
        synchronized (tools) {
            List<Map<String, Object>> schemas = new ArrayList<>();
            for (McpToolDefinition tool : tools.values()) {
                Map<String, Object> schema = tool.getToolSchema();
                schemas.add(schema);
            }
            return schemas;
        }
    }
    
    /**
     * Executes a tool with the provided arguments.
     * 
     * <p><strong>TOOL EXECUTION:</strong></p>
     * <ul>
     *   <li>Finds the tool by name</li>
     *   <li>Delegates execution to the tool definition</li>
     *   <li>Returns the result of the execution</li>
     * </ul>
     * 
     * @param name The tool name
     * @param arguments The arguments to pass to the tool method
     * @return The result of the tool execution
     * @throws AIExceptions.MCPToolNotFoundException If the tool is not found
     */
    public Object executeTool(String name, JsonObject arguments) {
        CFLogs.SERVER_LOG.debug("MCP Tool Registry: Executing tool: " + name);
        
        McpToolDefinition tool = getTool(name);
        if (tool == null) {
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.registry.error.tool.notfound", name));
            throw new AIExceptions.MCPToolNotFoundException(name);
        }
        
        // Execute the tool
        Object result = tool.execute(arguments);
        CFLogs.SERVER_LOG.debug("MCP Tool Registry: Tool execution completed successfully: " + name);
        return result;
    }
    

    
    /**
     * Removes a tool from the registry.
     * 
     * @param name The tool name
     * @return true if the tool was removed, false if it wasn't found
     */
    public boolean removeTool(String name) {
        return tools.remove(name) != null;
    }
    
    /**
     * Clears all registered tools.
     */
    public void clear() {
        tools.clear();
    }
    
    /**
     * Gets the number of registered tools.
     * 
     * @return The number of registered tools
     */
    public int size() {
        return tools.size();
    }
    

}
