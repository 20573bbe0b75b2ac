package coldfusion.ai.mcp.utils;

import coldfusion.ai.mcp.client.McpClientWrapper;
import coldfusion.ai.mcp.server.tools.CfcIntrospector;
import coldfusion.ai.mcp.server.tools.McpToolDefinition;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.service.tool.ToolExecutor;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolRequest;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.ListToolsResult;
import io.modelcontextprotocol.spec.McpSchema.TextContent;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class McpToolsConverter {

    public static final String UNKNOWN = "unknown";
    static boolean exposeResourcesAsTools = false;

    /**
     * Converts MCP tools (and, if enabled, resources) to LangChain format with metadata and monitoring support.
     * This method extracts metadata from the MCP client wrapper and creates
     * monitored tool executors.
     * 
     * @param mcpClientWrapper the MCP client wrapper with metadata
     * @return a map of tool specifications to their monitored executors
     */
    public static Map<ToolSpecification, ToolExecutor> convertMcpToolsAndResourcesToLangChain(McpClientWrapper mcpClientWrapper) {
        CFLogs.SERVER_LOG.debug("MCP Tools Converter: Starting conversion of MCP tools and resources to LangChain format");

        Map<ToolSpecification, ToolExecutor> combinedMap = new HashMap<>();

        try {
            // Get the underlying MCP client
            McpSyncClient mcpClient = mcpClientWrapper.getInternalMcpClient();
            String mcpServerName = mcpClientWrapper.getServerName();
            String mcpServerUrl = mcpClientWrapper.getTransportServerUrl();
            String connectionType = mcpClientWrapper.getConnectionType();
            
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Using server name '" + mcpServerName + "', URL '" + mcpServerUrl + "', connection type '" + connectionType + "'");

            // Convert tools
            Map<ToolSpecification, ToolExecutor> toolsMap = convertMcpToolsToLangChain(mcpClient, mcpServerName, mcpServerUrl, connectionType);
            combinedMap.putAll(toolsMap);

            // Convert resources to pseudo-tools
            if(exposeResourcesAsTools) {
                Map<ToolSpecification, ToolExecutor> resourcesMap = convertMcpResourcesToLangChain(mcpClientWrapper);
                combinedMap.putAll(resourcesMap);
                addListResourcesTool(combinedMap, mcpClientWrapper);
            }

            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Combined conversion completed. Total tools and resources: " + combinedMap.size());
            return combinedMap;

        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("MCP Tools Converter: Failed to convert MCP tools and resources to LangChain format", e);
            throw new RuntimeException("Failed to convert MCP tools and resources to LangChain format", e);
        }
    }

    private static void addListResourcesTool(Map<ToolSpecification, ToolExecutor> combinedMap, McpClientWrapper mcpClientWrapper) {
        String desc = "List all resources available in the system";
        String name = "list_resources";
        
        ToolSpecification cftool = ToolSpecification.builder()
            .name(name)
            .description(desc)
            .build();
            
        ToolExecutor cftoolex = (request, context) -> {
            Object resourcesResult = mcpClientWrapper.listResources();
            List<String> resourceList = new ArrayList<>();
            
            if (resourcesResult != null) {
                // Cast to Map for uniform handling
                Map<String, Object> resultMap = (Map<String, Object>) resourcesResult;
                Object resourcesObj = resultMap.get("resources");
                
                if (resourcesObj instanceof List<?> resources) {
                    for (int i = 0; i < resources.size(); i++) {
                        Object resourceObj = resources.get(i);
                        if (resourceObj instanceof Map<?, ?> resource) {
                            String resourceName = (String) resource.get("name");
                            String resourceDescription = (String) resource.get("description");
                            
                            // Handle null values gracefully
                            if (resourceName == null) {
                                resourceName = "Unnamed Resource";
                            }
                            if (resourceDescription == null) {
                                resourceDescription = "No description available";
                            }
                            
                            String resourceEntry = "Resource " + (i + 1) + ": " + 
                                "{name: \"" + resourceName + "\", " +
                                "description: \"" + resourceDescription + "\"}";
                            resourceList.add(resourceEntry);
                        }
                    }
                }
            }
            
            if (resourceList.isEmpty()) {
                return "No resources available";
            }
            
            return String.join("\n", resourceList);
        };
        
        combinedMap.put(cftool, cftoolex);
    }

    /**
     * Converts MCP tools to LangChain format.
     * This method queries the MCP server for available tools and converts them
     * to LangChain-compatible ToolSpecification objects along with their executors.
     * 
     * @param mcpClient the MCP client to query for tools
     * @return a map of tool specifications to their executors
     */
    public static Map<ToolSpecification, ToolExecutor> convertMcpToolsToLangChain(McpSyncClient mcpClient) {
        return convertMcpToolsToLangChain(mcpClient, null, null, null);
    }

    /**
     * Converts MCP tools to LangChain format with metadata and monitoring support.
     * This method queries the MCP server for available tools and converts them
     * to LangChain-compatible ToolSpecification objects along with their monitored executors.
     * 
     * @param mcpClient the MCP client to query for tools
     * @param mcpServerName the server name for monitoring
     * @param mcpServerUrl the server URL for monitoring
     * @param connectionType the connection type for monitoring
     * @return a map of tool specifications to their monitored executors
     */
    public static Map<ToolSpecification, ToolExecutor> convertMcpToolsToLangChain(McpSyncClient mcpClient, String mcpServerName, String mcpServerUrl, String connectionType) {
        CFLogs.SERVER_LOG.debug("MCP Tools Converter: Starting conversion of MCP tools to LangChain format");
        
        Map<ToolSpecification, ToolExecutor> toolsMap = new HashMap<>();
        
        try {
            // Get all available tools from the MCP server
            ListToolsResult tools = mcpClient.listTools();
            
            if (tools == null) {
                CFLogs.SERVER_LOG.warn("MCP Tools Converter: listTools() returned null - no tools available");
                return toolsMap;
            }
            
            if (tools.tools() == null) {
                CFLogs.SERVER_LOG.warn("MCP Tools Converter: tools.tools() returned null - no tools available");
                return toolsMap;
            }
            
            int toolCount = tools.tools().size();
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Found " + toolCount + " tools to convert");
            
            if (toolCount == 0) {
                CFLogs.SERVER_LOG.info("MCP Tools Converter: No tools found to convert");
                return toolsMap;
            }
            
            // Convert each MCP tool to LangChain format
            for (Tool tool : tools.tools()) {
                if (tool == null) {
                    CFLogs.SERVER_LOG.warn("MCP Tools Converter: Encountered null tool in tools list, skipping");
                    continue;
                }
                
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Converting tool: " + tool.name());
                
                // Create ToolSpecification from MCP tool
                ToolSpecification toolSpec = createToolSpecification(tool);
                
                // Create ToolExecutor that calls the MCP server
                ToolExecutor baseExecutor = createToolExecutor(tool, mcpClient);
                
                if (toolSpec != null && baseExecutor != null) {
                    // Wrap with monitoring if metadata is provided
                    ToolExecutor toolExecutor;
                    if (mcpServerName != null || mcpServerUrl != null) {
                        toolExecutor = MonitoredToolExecutor.forMcpTool(
                            baseExecutor, 
                            tool.name(), 
                            tool.description(),
                            mcpServerName != null ? mcpServerName : "unknown",
                            mcpServerUrl != null ? mcpServerUrl : "unknown",
                            connectionType != null ? connectionType : "unknown"
                        );
                        CFLogs.SERVER_LOG.debug("MCP Tools Converter: Wrapped tool '" + tool.name() + "' with monitoring");
                    } else {
                        toolExecutor = baseExecutor;
                    }
                    
                    toolsMap.put(toolSpec, toolExecutor);
                    CFLogs.SERVER_LOG.debug("MCP Tools Converter: Successfully converted tool: " + tool.name());
                } else {
                    CFLogs.SERVER_LOG.warn("MCP Tools Converter: Failed to convert tool: " + tool.name() + " - toolSpec or toolExecutor is null");
                }
            }
            
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Conversion completed. Total tools converted: " + toolsMap.size());
            return toolsMap;
            
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("MCP Tools Converter: Failed to convert MCP tools to LangChain format", e);
            throw new RuntimeException("Failed to convert MCP tools to LangChain format", e);
        }
    }
    
    /**
     * Converts MCP resources to LangChain format.
     * This method queries the MCP server for available resources and converts them
     * to LangChain-compatible ToolSpecification objects with monitored executors.
     * 
     * @param mcpClientWrapper the MCP client wrapper to query for resources
     * @return a map of tool specifications to their monitored executors
     */
    public static Map<ToolSpecification, ToolExecutor> convertMcpResourcesToLangChain(McpClientWrapper mcpClientWrapper) {
        CFLogs.SERVER_LOG.debug("MCP Tools Converter: Starting conversion of MCP resources to LangChain format");
        
        Map<ToolSpecification, ToolExecutor> resourcesMap = new HashMap<>();
        
        try {
            // Get metadata from the wrapper
            String mcpServerName = mcpClientWrapper.getServerName();
            String mcpServerUrl = mcpClientWrapper.getTransportServerUrl();
            String connectionType = mcpClientWrapper.getConnectionType();
            
            // Get all available resources from the MCP server
            Struct  resourcesResult = mcpClientWrapper.listResources();
            
            if (resourcesResult != null) {
                Object resourcesObj = resourcesResult.get("resources");
                
                if (resourcesObj instanceof List<?> resources) {
                    for (int i = 0;  i< resources.size();i++) {
                        // Create a pseudo-tool specification for the resource
                        Object resourceObj = resources.get(i);
                        if (resourceObj instanceof Map<?, ?> resource) {
                            String resourceName = (String) resource.get("name");
                            String resourceDescription = (String) resource.get("description");
                            String resourceUri = (String) resource.get("uri");
                            String resourceTitle = (String) resource.get("title");
                            
                            // Handle null values gracefully
                            if (resourceName == null) {
                                resourceName = "Unnamed Resource";
                            }
                            if (resourceDescription == null) {
                                resourceDescription = "No description available";
                            }
                            if (resourceTitle == null) {
                                resourceTitle = "";
                            }
                            
                            // Build comprehensive description with available fields
                            String fullDescription = resourceDescription;
                            if (resourceTitle != null && !resourceTitle.isEmpty()) {
                                fullDescription += " " + resourceTitle;
                            }
                            
                            ToolSpecification cftool = ToolSpecification.builder()
                                .name(resourceName)
                                .description(fullDescription)
                                .build();
                        
                            // Create executor that calls the resource
                            ToolExecutor baseExecutor = (request, context) -> {
                                if (resourceUri != null) {
                                    try {
                                        Object readResult = mcpClientWrapper.readResource(resourceUri);
                                        if (readResult != null) {
                                            // Handle different result formats
                                            if (readResult instanceof String) {
                                                return (String) readResult;
                                            } else {
                                                return readResult.toString();
                                            }
                                        } else {
                                            return "Resource content not available";
                                        }
                                    } catch (Exception e) {
                                        return "Error reading resource: " + e.getMessage();
                                    }
                                }
                                return "Resource URI not available";
                            };
                            
                            // Wrap with monitoring
                            ToolExecutor toolExecutor;
                            if (mcpServerName != null || mcpServerUrl != null) {
                                toolExecutor = MonitoredToolExecutor.forMcpResource(
                                    baseExecutor, 
                                    resourceName, 
                                    fullDescription,
                                    mcpServerName != null ? mcpServerName : "unknown",
                                    mcpServerUrl != null ? mcpServerUrl : "unknown",
                                    connectionType != null ? connectionType : "unknown"
                                );
                                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Wrapped resource '" + resourceName + "' with monitoring");
                            } else {
                                toolExecutor = baseExecutor;
                            }
                            
                            resourcesMap.put(cftool, toolExecutor);
                        }
                    }
                }
                
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Resources conversion completed. Total resources converted: " + resourcesMap.size());
            }
            
            return resourcesMap;
            
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("MCP Tools Converter: Failed to convert MCP resources to LangChain format", e);
            throw new RuntimeException("Failed to convert MCP resources to LangChain format", e);
        }
    }
    
    /**
     * Creates a LangChain ToolSpecification from an MCP Tool.
     * This converts the MCP tool schema to LangChain's format.
     */
    private static ToolSpecification createToolSpecification(Tool tool) {
        try {
            // Extract basic information
            String name = tool.name();
            String description = tool.description();
            McpSchema.JsonSchema mcpSchema = tool.inputSchema();
            
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Creating ToolSpecification for tool: " + name);
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Tool description: " + description);
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Tool has input schema: " + (mcpSchema != null));
            
            // Build schema with description
            JsonObjectSchema.Builder schemaBuilder = JsonObjectSchema.builder()
                .description(description);
            
            // Extract properties from MCP schema for required field determination
            Map<String, Object> properties = null;
            if (mcpSchema != null) {
                properties = mcpSchema.properties();
            }
            
            // Add parameters from MCP schema using helper method
            addPropertiesToSchema(schemaBuilder, properties);
            
            if (properties != null && !properties.isEmpty()) {
                // Mark all properties as required
                int requiredCount = properties.size();
                schemaBuilder.required(new ArrayList<>(properties.keySet()));
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Marked " + requiredCount + " properties as required for tool: " + name);
            } else {
                // If no properties, no required fields
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: No properties found for tool: " + name);
            }
            
            // Build the final schema
            JsonObjectSchema langchainSchema = schemaBuilder.build();
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Successfully built LangChain schema for tool: " + name);
            
            // Create ToolSpecification
            ToolSpecification toolSpec = ToolSpecification.builder()
                .name(name)
                .description(description)
                .parameters(langchainSchema)
                .build();
            
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Successfully created ToolSpecification for tool: " + name);
            return toolSpec;
            
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("MCP Tools Converter: Failed to create ToolSpecification for tool: " + tool.name(), e);
            throw new RuntimeException("Failed to create ToolSpecification for tool: " + tool.name(), e);
        }
    }
    
    /**
     * Helper method to add properties to a schema builder.
     * 
     * @param schemaBuilder the JsonObjectSchema.Builder to add properties to
     * @param properties the properties map containing property definitions
     */
    private static void addPropertiesToSchema(JsonObjectSchema.Builder schemaBuilder, Map<String, Object> properties) {
        if (properties != null && !properties.isEmpty()) {
            int propertyCount = properties.size();
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Adding " + propertyCount + " properties to schema");
            
            for (String propName : properties.keySet()) {
                Object propertyValue = properties.get(propName);
                
                // Extract description and type using helper methods
                String propertyDescription = extractPropertyDescription(propertyValue, propName);
                String propertyType = extractPropertyType(propertyValue);
                
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Processing property: " + propName + 
                                       " (type: " + propertyType + ", description: " + propertyDescription + ")");
                
                // Add property based on type
                addPropertyByType(schemaBuilder, propName, propertyDescription, propertyType);
            }
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Completed adding properties to schema");
        } else {
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: No properties to add to schema");
        }
    }
    
    /**
     * Helper method to extract property description from property value.
     * 
     * @param propertyValue the property value object from the schema
     * @param defaultDescription fallback description if none found
     * @return the extracted description or default
     */
    private static String extractPropertyDescription(Object propertyValue, String defaultDescription) {
        if (propertyValue instanceof Map) {
            Map<?, ?> propertyMap = (Map<?, ?>) propertyValue;
            if (propertyMap.containsKey("description")) {
                Object descObj = propertyMap.get("description");
                return (descObj instanceof String) ? (String) descObj : defaultDescription;
            }
        }
        return defaultDescription;
    }
    
    /**
     * Helper method to extract property type from property value.
     * 
     * @param propertyValue the property value object from the schema
     * @return the extracted type or default "string"
     */
    private static String extractPropertyType(Object propertyValue) {
        if (propertyValue instanceof Map) {
            Map<?, ?> propertyMap = (Map<?, ?>) propertyValue;
            if (propertyMap.containsKey("type")) {
                Object typeObj = propertyMap.get("type");
                return (typeObj instanceof String) ? (String) typeObj : "string";
            }
        }
        return "string";
    }

    /**
     * Centralized method to add property by type, description and
     * name to the schema based on the type.
     * 
     * @param schemaBuilder the JsonObjectSchema.Builder to add the property to
     * @param propName the name of the property
     * @param propertyDescription the description of the property
     * @param propertyType the type of the property
     */
    private static void addPropertyByType(JsonObjectSchema.Builder schemaBuilder,
    		String propName, String propertyDescription, String propertyType) {
        
        CFLogs.SERVER_LOG.debug("MCP Tools Converter: Adding property '" + propName + "' as type: " + propertyType);
        
        switch (propertyType.toLowerCase()) {
            case "string":
                schemaBuilder.addStringProperty(propName, propertyDescription);
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Added string property: " + propName);
                break;
            case "number":
            case "integer":
                schemaBuilder.addNumberProperty(propName, propertyDescription);
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Added number property: " + propName);
                break;
            case "boolean":
                schemaBuilder.addBooleanProperty(propName, propertyDescription);
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Added boolean property: " + propName);
                break;
            case "object":
                String objectDescription = buildObjectDescription(propertyDescription);
                schemaBuilder.addStringProperty(propName, objectDescription);
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Added object property (as string): " + propName);
                break;
            case "array":
                String arrayDescription = buildArrayDescription(propertyDescription);
                schemaBuilder.addStringProperty(propName, arrayDescription);
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Added array property (as string): " + propName);
                break;
            default:
                schemaBuilder.addStringProperty(propName, propertyDescription);
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Added property with unknown type as string: " + propName + " (type: " + propertyType + ")");
                break;
        }
    }

    /**
     * Helper method to build object type description with format hint
     * 
     * @param baseDescription the base property description
     * @return enhanced description with JSON object format hint
     */
    private static String buildObjectDescription(String baseDescription) {
        return baseDescription + " (JSON object)";
    }
    
    /**
     * Helper method to build array type description with format hint
     * 
     * @param baseDescription the base property description
     * @return enhanced description with JSON array format hint
     */
    private static String buildArrayDescription(String baseDescription) {
        return baseDescription + " (JSON array)";
    }
    

    /**
     * Convert CFC tools to LangChain4j tools.
     * Each tool invokes its CFC method directly and is wrapped with monitoring.
     * 
     * @param cfcTools List of CFC tool definitions
     * @return Map of ToolSpecification to ToolExecutor
     */
    public static Map<ToolSpecification, ToolExecutor> convertCfcToolsToLangChain(List<McpToolDefinition> cfcTools) {
        Map<ToolSpecification, ToolExecutor> toolsMap = new HashMap<>();
        AsyncCFContext asyncCtx = AsyncCFContext.capture();

        for (McpToolDefinition toolDef : cfcTools) {
            Map<String, Object> toolSchema = toolDef.getToolSchema();
            
            // Create ToolSpecification from CFC schema using existing helper method
            ToolSpecification langChainSpec = createToolSpecificationFromSchema(toolSchema);
            
            // Extract tool name and description from schema
            String toolName = (String) toolSchema.get("name");
            String toolDescription = (String) toolSchema.get("description");
            
            // Create direct tool executor
            ToolExecutor directExecutor = (request, context) -> {
                try {
                    try (AsyncCFContext.Handle ctx = (asyncCtx != null) ? asyncCtx.attach() : null) {
                        // Convert LangChain4j parameters to JSON
                        JsonObject args = convertArgumentsToJsonObject(request.arguments());
                        
                        // Execute the CFC method directly
                        Object result = CfcIntrospector.invokeMethodWithArguments(toolDef.getCfcPath(), toolDef.getMethod(), args, toolDef.isCfcCachingEnabled());
                        
                        // Return result
                        if (result != null) {
                            return result.toString();
                        } else {
                            return "Tool executed successfully but returned null.";
                        }
                    }
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error("Direct CFC tool execution error", e);
                    throw new RuntimeException("Tool execution failed: " + e.getMessage());
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            };

            
            // Wrap with monitoring
            ToolExecutor monitoredExecutor = MonitoredToolExecutor.forCfcTool(
                directExecutor, 
                toolName != null ? toolName : toolDef.getMethod(), 
                toolDescription != null ? toolDescription : "CFC tool: " + toolDef.getCfcPath() + "." + toolDef.getMethod()
            );

            toolsMap.put(langChainSpec, monitoredExecutor);
            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Wrapped CFC tool '" + toolName + "' with monitoring");
        }
        
        return toolsMap;
    }
    


    /**
     * Convert LangChain4j arguments to JsonObject format.
     * This handles different input formats from LangChain4j.
     */
    private static JsonObject convertArgumentsToJsonObject(Object arguments) {
        if (arguments == null) {
            return new JsonObject();
        }
        
        Gson gson = new Gson();
        if (arguments instanceof Map) {
            // Convert Map to JsonObject
            String jsonString = gson.toJson(arguments);
            return JsonParser.parseString(jsonString).getAsJsonObject();
        } else if (arguments instanceof String) {
            // Parse string as JSON
            try {
                return JsonParser.parseString((String) arguments).getAsJsonObject();
            } catch (Exception e) {
                // If not valid JSON, create a simple object
                JsonObject result = new JsonObject();
                result.addProperty("value", (String) arguments);
                return result;
            }
        } else {
            // Serialize to JSON and parse as an object
            String jsonString = gson.toJson(arguments);
            return JsonParser.parseString(jsonString).getAsJsonObject();
        }
    }

    /**
     * Create ToolSpecification from CFC tool schema.
     */
    public static ToolSpecification createToolSpecificationFromSchema(Map<String, Object> toolSchema) {
        try {
            String name = (String) toolSchema.get("name");
            String description = (String) toolSchema.get("description");
            Map<String, Object> inputSchema = (Map<String, Object>) toolSchema.get("inputSchema");

            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Creating ToolSpecification from schema for tool: " + name);

            // Create JsonObjectSchema with description
            JsonObjectSchema.Builder schemaBuilder = JsonObjectSchema.builder()
                .description(description);

            // Add parameters with their descriptions
            if (inputSchema != null) {
                Map<String, Object> properties = (Map<String, Object>) inputSchema.get("properties");
                List<String> required = (List<String>) inputSchema.get("required");
                
                if (properties != null && !properties.isEmpty()) {
                    // Process each property
                    for (Map.Entry<String, Object> entry : properties.entrySet()) {
                        String propName = entry.getKey();
                        Map<String, Object> propDef = (Map<String, Object>) entry.getValue();
                        
                        String propType = (String) propDef.get("type");
                        String propDescription = (String) propDef.get("description");
                        
                        // Add property based on type
                        addPropertyByType(schemaBuilder, propName, propDescription, propType);
                    }
                    
                    // Add required fields
                    if (required != null && !required.isEmpty()) {
                        schemaBuilder.required(required);
                    }
                }
            }
            
            // Build the schema
            JsonObjectSchema langchainSchema = schemaBuilder.build();

            // Create ToolSpecification
            ToolSpecification toolSpec = ToolSpecification.builder()
                .name(name)
                .description(description)
                .parameters(langchainSchema)
                .build();

            CFLogs.SERVER_LOG.debug("MCP Tools Converter: Successfully created ToolSpecification from schema for tool: " + name);
            return toolSpec;

        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("MCP Tools Converter: Failed to create ToolSpecification from schema", e);
            throw new RuntimeException("Failed to create ToolSpecification from schema", e);
        }
    }
    
    /**
     * Creates a ToolExecutor that executes the MCP tool via the MCP client.
     * This executor will be called by the LangChain integration when the tool is invoked.
     */
    private static ToolExecutor createToolExecutor(Tool tool, McpSyncClient mcpClient) {
        
        String toolName = tool.name();
        CFLogs.SERVER_LOG.debug("MCP Tools Converter: Creating ToolExecutor for tool: " + toolName);
        
        return (request, context) -> {
            try {
                CFLogs.SERVER_LOG.debug("MCP Tools Converter: Executing tool: " + toolName + " with arguments: " + request.arguments());
                
                // Execute the tool via MCP client
                CallToolRequest callRequest = new CallToolRequest(toolName, request.arguments());
                CallToolResult callResult = mcpClient.callTool(callRequest);
                
                // Return the result
                if (callResult != null && callResult.content() != null && !callResult.content().isEmpty()) {
                    // Extract text content from the first content item
                    Object firstContent = callResult.content().get(0);
                    if (firstContent instanceof TextContent) {
                        TextContent textContent = (TextContent) firstContent;
                        String result = textContent.text();
                        CFLogs.SERVER_LOG.debug("MCP Tools Converter: Tool " + toolName + " executed successfully, returned text content");
                        return result;
                    } else {
                        // Fallback to toString() for non-text content
                        String result = firstContent.toString();
                        CFLogs.SERVER_LOG.debug("MCP Tools Converter: Tool " + toolName + " executed successfully, returned non-text content: " + firstContent.getClass().getSimpleName());
                        return result;
                    }
                } else {
                    CFLogs.SERVER_LOG.warn("MCP Tools Converter: Tool " + toolName + " executed successfully but returned no content");
                    return "Tool executed successfully but returned no content.";
                }
                
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error("MCP Tools Converter: Tool " + toolName + " encountered an error during execution", e);
                return "Tool encountered an error: " + e.getMessage() + ". Please avoid calling this tool.";
            }
        };
    }
    
}
