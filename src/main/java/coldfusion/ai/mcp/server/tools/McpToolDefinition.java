package coldfusion.ai.mcp.server.tools;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.log.CFLogs;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.util.Key;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a tool definition for Model Context Protocol (MCP).
 * This class encapsulates the tool metadata and schema information
 * extracted from ColdFusion Component (CFC) methods.
 *
 * <p><strong>COLDFUSION ERROR HANDLING:</strong></p>
 * <ul>
 *   <li>Tool definition errors wrapped with proper MCP exceptions with context</li>
 *   <li>Method execution errors converted to MCPCfcMethodExecutionException</li>
 * </ul>
 *
 * <p><strong>COLDFUSION RUNTIME:</strong></p>
 * <ul>
 *   <li>CFC method resolution and execution delegated to CfcIntrospector</li>
 *   <li>Leverages ColdFusion's native component introspection capabilities</li>
 * </ul>
 *
 */
public class McpToolDefinition {

    private final String name;
    private final String cfcPath;
    private final String method;
    private final Map<String, Object> toolSchema;
    /**
     * Only written during construction: getCachedUdfMethod is reached solely through
     * extractToolSchema, which only the constructor calls. With caching on, the three extractors
     * therefore share one resolution. With caching off, each extractor resolves the method again.
     */
    private UDFMethod cachedUdfMethod;
    private final boolean cfcCachingEnabled;
    /**
     * Null means the description is built from the method's HINT and RETURN metadata. Any non-null
     * value, even an empty one, is used as-is.
     */
    private final String customDescription; // Custom description from METHODS config
    
    /**
     * Constructor for McpToolDefinition without description (caching enabled by default).
     * 
     * @param name The tool name
     * @param cfcPath The CFC path
     * @param method The method name
     */
    public McpToolDefinition(String name, String cfcPath, String method) {
        this(name, cfcPath, method, true);
    }

    /**
     * Constructor for McpToolDefinition without description with configurable caching.
     * 
     * @param name The tool name
     * @param cfcPath The CFC path
     * @param method The method name
     * @param cfcCachingEnabled Whether CFC caching is enabled
     */
    public McpToolDefinition(String name, String cfcPath, String method, boolean cfcCachingEnabled) {
        this(name, cfcPath, method, null, cfcCachingEnabled);
    }

    /**
     * Constructor for McpToolDefinition with custom description and configurable caching.
     *
     * @param name The tool name
     * @param cfcPath The CFC path
     * @param method The method name
     * @param customDescription Custom description from METHODS config
     * @param cfcCachingEnabled Whether CFC caching is enabled
     */
    public McpToolDefinition(String name, String cfcPath, String method, String customDescription, boolean cfcCachingEnabled) {
        // All fields must be assigned before extractToolSchema runs below, because the extractors
        // read name, method, cfcPath, customDescription and cfcCachingEnabled.
        this.name = name;
        this.cfcPath = cfcPath;
        this.method = method;
        this.customDescription = customDescription;
        this.cfcCachingEnabled = cfcCachingEnabled;
        // Generate schema eagerly so it is available immediately after construction
        this.toolSchema = extractToolSchema();
        // Validate the generated schema
        validateToolSchema();
    }
    
    /**
     * Gets the tool name.
     * 
     * @return The tool name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the CFC path for this tool.
     * 
     * @return The CFC path
     */
    public String getCfcPath() {
        return cfcPath;
    }
    
    /**
     * Gets the method name for this tool.
     * 
     * @return The method name
     */
    public String getMethod() {
        return method;
    }
    
    /**
     * Checks if CFC caching is enabled for this tool.
     *
     * @return true if CFC caching is enabled, false otherwise
     */
    public boolean isCfcCachingEnabled() {
        return cfcCachingEnabled;
    }
    
    /**
     * Gets the cached UDF method or resolves it if not cached.
     *
     * <p>Consolidates UDF method resolution logic shared by all extraction methods.</p>
     *
     * @return The UDF method, or null if resolution fails
     */
    private UDFMethod getCachedUdfMethod() {
        // Return cached method if available (only when caching is enabled)
        if (cfcCachingEnabled && cachedUdfMethod != null) {
            return cachedUdfMethod;
        }

        // A failed resolution returns null and leaves the cache empty, so each later extractor
        // tries again and falls back to its own default on null.
        try {
            // Use the centralized approach from CfcIntrospector
            TemplateProxy template = CfcIntrospector.getTemplateProxy(cfcPath, cfcCachingEnabled);
            if (template == null) {
                return null;
            }

            // Resolve the UDF method
            UDFMethod resolvedMethod = template.resolveMethod(method, false);

            // Cache it only if caching is enabled
            if (cfcCachingEnabled) {
                this.cachedUdfMethod = resolvedMethod;
            }
            return resolvedMethod;

        } catch (Throwable e) {
            // Catch all throwables so that a resolution failure does not break schema extraction
            CFLogs.SERVER_LOG.error(e);
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.tool.error.resolvemethod", method, cfcPath, e.getMessage()));
            return null;
        }
    }
    
    /**
     * Gets the tool schema for MCP protocol.
     * 
     * <p><strong>TOOL SCHEMA GENERATION:</strong></p>
     * <ul>
     *   <li>Builds tool schema eagerly when the object is constructed</li>
     *   <li>Includes tool name, description, input schema and output schema</li>
     *   <li>Uses inline metadata extraction (no file-based metadata)</li>
     * </ul>
     * 
     * @return A Map containing the tool schema for MCP
     */
    public Map<String, Object> getToolSchema() {
        return toolSchema;
    }

    /**
     * Validates the tool schema.
     *
     * <p><strong>MCP PROTOCOL COMPLIANCE:</strong></p>
     * <ul>
     *   <li>Validates that tool schema contains all required MCP fields</li>
     *   <li>Logs warnings for blank descriptions</li>
     *   <li>Throws exception for missing required fields</li>
     * </ul>
     *
     * @throws AIExceptions.MCPToolRegistrationException If the schema is invalid
     */
    private void validateToolSchema() {
        // Check if schema is null
        if (toolSchema == null) {
            throw new AIExceptions.MCPToolRegistrationException(
                AiUtils.getLocalizedMessage("mcp.tool.error.schema.missing", name));
        }

        // Check for required fields
        if (!toolSchema.containsKey("name") || toolSchema.get("name") == null) {
            // With the shown extractors, description and inputSchema are never null, so in
            // practice this name check is the one that can throw, when the constructor receives a
            // null name.
            throw new AIExceptions.MCPToolRegistrationException(
                AiUtils.getLocalizedMessage("mcp.tool.error.schema.name", name));
        }

        if (!toolSchema.containsKey("description") || toolSchema.get("description") == null) {
            throw new AIExceptions.MCPToolRegistrationException(
                AiUtils.getLocalizedMessage("mcp.tool.error.schema.description", name));
        }

        // Validate description is not empty
        Object descObj = toolSchema.get("description");
        if (descObj != null && descObj.toString().trim().isEmpty()) {
            CFLogs.SERVER_LOG.warn("MCP Tool Definition: Tool '" + name + "' has an empty description. " +
                    "Some MCP clients may reject tools with blank descriptions.");
        }

        if (!toolSchema.containsKey("inputSchema") || toolSchema.get("inputSchema") == null) {
            throw new AIExceptions.MCPToolRegistrationException(
                AiUtils.getLocalizedMessage("mcp.tool.error.schema.inputschema", name));
        }

        CFLogs.SERVER_LOG.debug("MCP Tool Definition: Tool schema validated successfully for tool: " + name);
    }

    /**
     * Executes the tool with the provided arguments.
     * 
     * <p><strong>TOOL EXECUTION:</strong></p>
     * <ul>
     *   <li>Delegates to CfcIntrospector for actual execution</li>
     *   <li>Wraps failures in MCPCfcMethodExecutionException</li>
     * </ul>
     * 
     * @param arguments The arguments to pass to the tool method
     * @return The result of the tool execution
     */
    public Object execute(JsonObject arguments) {
        // Invocation does not use cachedUdfMethod. CfcIntrospector resolves the component itself,
        // honouring the same caching flag.
        try {
            // Use CfcIntrospector to invoke the method with cache configuration
            return CfcIntrospector.invokeMethodWithArguments(cfcPath, method, arguments, cfcCachingEnabled);
            
        } catch (Throwable e) {
            CFLogs.SERVER_LOG.error(e);
            // Every Throwable, including Errors, is rethrown as this exception. The original is
            // only logged here, and just its message is passed into the new exception's text.
            throw new AIExceptions.MCPCfcMethodExecutionException(method, cfcPath, AiUtils.getLocalizedMessage("mcp.tool.error.execute", method, cfcPath, e.getMessage()));
        }
    }
    
    /**
     * Extracts tool schema from CFC metadata using inline attributes or defaults.
     *
     * @return A Map containing the tool schema
     */
    private Map<String, Object> extractToolSchema() {
        Map<String, Object> schema = new HashMap<>();
        
        // Set tool name
        schema.put("name", name);
        
        // Extract description: use custom description if provided, otherwise extract from metadata
        String description;
        // A non-null custom description skips metadata entirely. The method is still resolved
        // afterwards for the input and output schemas.
        if (customDescription != null) {
            description = customDescription;
        } else {
            description = extractMethodDescription();
        }
        schema.put("description", description);
        
        // Extract input schema from method attributes
        Map<String, Object> inputSchema = extractMethodSchemaAsMap();
        schema.put("inputSchema", inputSchema);
        
        // Extract output schema from the method's return type
        Map<String, Object> outputSchema = extractMethodOutputSchemaAsMap();
        schema.put("outputSchema", outputSchema);
        
        return schema;
    }
    
    /**
     * Extracts method description from inline attributes or metadata.
     *
     * @return Method description or default description
     */
    private String extractMethodDescription() {
        try {
            UDFMethod udfMethod = getCachedUdfMethod();
            if (udfMethod == null) {
                // Fallback text, e.g. "ColdFusion tool: getUser" for method getUser. The same text
                // is returned below when metadata yields nothing.
                return "ColdFusion tool: " + method;
            }

            // Extract description from method metadata (inline attributes)
            Object metadata = udfMethod.getMetadata();
            String inlineDescription = extractInlineAttributesFromMetadata(metadata);

            if (inlineDescription != null && !inlineDescription.trim().isEmpty()) {
                return inlineDescription;
            }

        } catch (Throwable e) {
            // Catch all throwables: description extraction is non-critical
            CFLogs.SERVER_LOG.error(e);
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.tool.error.extractdesc", e.getMessage() ));
        }

        // Default description
        return "ColdFusion tool: " + method;
    }
    
    /**
     * Extracts ONLY the HINT and RETURN attributes from UDF method metadata.
     *
     * <p><strong>MAPPING:</strong> Extracted attributes map to the tool description as follows:</p>
     * <ul>
     *   <li>RETURN → First part with "Returns : " prefix</li>
     *   <li>HINT → Second part with "Description : " prefix</li>
     * </ul>
     *
     * @param metadata The metadata object from UDFMethod.getMetadata()
     * @return Combined description in "Returns : RETURN_VALUE Description : HINT_VALUE" format, or null if no useful attributes found
     */
    private String extractInlineAttributesFromMetadata(Object metadata) {
        try {
            // Null or non-collection metadata returns null, so the caller uses the default
            // description.
            if (!(metadata instanceof AttributeCollection metadataCollection)) {
                return null;
            }

            // Extract only the 2 attributes we use
            Object hintObj = metadataCollection.get("HINT");
            String hint = hintObj != null ? hintObj.toString() : null;

            Object returnObj = metadataCollection.get("RETURN");
            String returnDesc = returnObj != null ? returnObj.toString() : null;

            // Combine: "Returns : RETURN_VALUE Description : HINT_VALUE" format
            StringBuilder combinedDesc = new StringBuilder();
            // Example: RETURN "user struct" and HINT "Looks up a user" give "Returns : user struct
            // Description : Looks up a user". HINT alone gives "Description : Looks up a user".
            if (returnDesc != null && !returnDesc.trim().isEmpty()) {
                combinedDesc.append("Returns : " + returnDesc.trim());
            }
            if (hint != null && !hint.trim().isEmpty()) {
                if (!combinedDesc.isEmpty()) {
                    combinedDesc.append(" ");
                }
                combinedDesc.append("Description : " + hint.trim());
            }

            // Returns null rather than an empty string so the caller's blank check falls through
            // to the default.
            return combinedDesc.isEmpty() ? null : combinedDesc.toString();

        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(e);
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.tool.error.extractmeta", e.getMessage()));
            return null;
        }
    }

    /**
     * Extracts the method's input schema as Map for MCP protocol from its parameter attributes.
     *
     * @return Method schema as Map<String,Object>
     */
    private Map<String, Object> extractMethodSchemaAsMap() {
        Map<String, Object> inputSchema = new HashMap<>();
        inputSchema.put("type", "object");

        try {
            UDFMethod udfMethod = getCachedUdfMethod();
            if (udfMethod == null) {
                // The fallback exposes a single optional "arguments" object property instead of
                // the real parameters.
                return createBasicSchemaAsMap();
            }

            // Extract parameter information from the method
            AttributeCollection[] methodAttributes = udfMethod.getMethodAttributes();
            Map<String, Object> properties = new HashMap<>();
            List<String> required = new ArrayList<>();

            if (methodAttributes != null) {
                for (AttributeCollection attribute : methodAttributes) {
                    // A NAME or TYPE that is not a String fails the cast. The catch at the end
                    // then replaces the whole input schema with the basic fallback, not just this
                    // parameter.
                    String paramName = (String) attribute.get(Key.NAME);
                    String paramType = (String) attribute.get(Key.TYPE);
                    Object requiredObj = attribute.get(Key.REQUIRED);
                    Object defaultValue = attribute.get(Key.DEFAULT);
                    Object paramHint = attribute.get("HINT");

                    // Parameters without a NAME are left out of both properties and required.
                    if (paramName != null) {
                        Map<String, Object> paramSchema = new HashMap<>();
                        paramSchema.put("type", mapCfTypeToJsonType(paramType));

                        // Create meaningful parameter description with HINT as primary source
                        StringBuilder paramDescription = new StringBuilder();

                        // Start with HINT if available (primary source for parameter description)
                        if (paramHint != null && !paramHint.toString().trim().isEmpty()) {
                            paramDescription.append(paramHint.toString().trim());
                        }

                        // If no HINT available, create a meaningful default description
                        if (paramDescription.isEmpty()) {
                            // Example without a HINT: "Parameter: userId (type: numeric)". The
                            // type suffix is dropped when TYPE is absent.
                            paramDescription.append("Parameter: ").append(paramName);
                            if (paramType != null) {
                                paramDescription.append(" (type: ").append(paramType).append(")");
                            }
                        }

                        paramSchema.put("description", paramDescription.toString());

                        // The default is copied as stored and is not converted to the mapped JSON
                        // type.
                        if (defaultValue != null) {
                            paramSchema.put("default", defaultValue);
                        }

                        properties.put(paramName, paramSchema);

                        // Only Boolean TRUE or the string "true" in any case marks a parameter
                        // required. Any other value, or none, leaves it optional.
                        if (requiredObj != null && (Boolean.TRUE.equals(requiredObj) || "true".equalsIgnoreCase(requiredObj.toString()))) {
                            required.add(paramName);
                        }
                    }
                }
            }

            inputSchema.put("properties", properties);
            // Both branches set "required", so the key is always present, as an empty list when
            // nothing is required.
            if (!required.isEmpty()) {
                inputSchema.put("required", required);
            } else {
                inputSchema.put("required", new ArrayList<>());
            }

            return inputSchema;

        } catch (Throwable e) {
            CFLogs.SERVER_LOG.error(e);
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.tool.error.extractschema", method, cfcPath, e.getMessage()));
            return createBasicSchemaAsMap();
        }
    }
    
    /**
     * Extracts method output schema from the method's RETURNTYPE metadata.
     *
     * <p>Maps ColdFusion return types to appropriate MCP schema types</p>
     *
     * @return Output schema as Map<String,Object>
     */
    private Map<String, Object> extractMethodOutputSchemaAsMap() {
        Map<String, Object> outputSchema = new HashMap<>();
        // The output type stays "object" whatever RETURNTYPE says. RETURNTYPE only changes the
        // description, e.g. "Return type: string".
        outputSchema.put("type", "object");
        outputSchema.put("description", "Output for " + method + " method");

        try {
            UDFMethod udfMethod = getCachedUdfMethod();
            if (udfMethod == null) {
                // Unresolved methods keep the default description, e.g. "Output for getUser
                // method".
                return outputSchema;
            }

            // Extract RETURNTYPE from metadata
            Object metadata = udfMethod.getMetadata();
            if (metadata instanceof AttributeCollection metadataCollection) {
                Object returnTypeObj = metadataCollection.get("RETURNTYPE");
                String returnType = returnTypeObj != null ? returnTypeObj.toString() : null;
                if (returnType != null && !returnType.trim().isEmpty()) {
                    outputSchema.put("description", "Return type: " + returnType.trim());
                }
            }

        } catch (Throwable e) {
            CFLogs.SERVER_LOG.error(e);
            CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.tool.error.extractschema", method, cfcPath, e.getMessage()));
        }

        return outputSchema;
    }

    /**
     * Maps ColdFusion data types to JSON schema types.
     *
     * @param cfType The ColdFusion data type
     * @return The corresponding JSON schema type
     */
    private String mapCfTypeToJsonType(String cfType) {
        if (cfType == null) {
            return "string";
        }

        // Matching ignores case, so "Numeric" and "NUMERIC" both give "number". Unlisted types,
        // such as "string" or a component name, fall to "string".
        return switch (cfType.toLowerCase()) {
            case "numeric", "number" -> "number";
            case "boolean" -> "boolean";
            case "array" -> "array";
            case "struct", "object" -> "object";
            case "date" -> "string"; // Dates are typically returned as ISO strings
            case "query" -> "object"; // Query result sets as objects
            case "any" -> "object"; // Any as generic objects
            default ->
                    // For any other types, we'll use string as the most universal representation
                    "string";
        };
    }

    /**
     * Creates a basic schema when metadata extraction fails.
     * 
     * @return A basic schema map
     */
    private Map<String, Object> createBasicSchemaAsMap() {
        Map<String, Object> inputSchema = new HashMap<>();
        inputSchema.put("type", "object");
        
        Map<String, Object> properties = new HashMap<>();
        properties.put("arguments", createArgumentSchemaAsMap());
        
        inputSchema.put("properties", properties);
        inputSchema.put("required", new ArrayList<>());
        
        return inputSchema;
    }
    
    /**
     * Creates a basic argument schema.
     *
     * @return An argument schema map
     */
    private Map<String, Object> createArgumentSchemaAsMap() {
        Map<String, Object> schema = new HashMap<>();
        schema.put("type", "object");
        schema.put("description", "Arguments for " + method + " method");
        return schema;
    }
    
    @Override
    public String toString() {
        // Omits the schema and custom description to keep log lines short.
        return "McpToolDefinition{" +
                "name='" + name + '\'' +
                ", cfcPath='" + cfcPath + '\'' +
                ", method='" + method + '\'' +
                '}';
    }
}
