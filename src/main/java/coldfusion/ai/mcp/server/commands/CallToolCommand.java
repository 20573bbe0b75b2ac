/*
 * Handles the tools/call request: it reads the tool name and optional arguments from "params",
 * looks the tool up in the server's tool registry, checks the arguments against the tool's
 * registered input schema, runs the tool through the registry and wraps its output as a single
 * text content item in a JSON-RPC response. Lookup and validation come before execution, so an
 * unknown tool or bad arguments never reach the tool. Those failures become JSON-RPC error
 * responses. Any other exception is logged once and rethrown to the caller.
 */
package coldfusion.ai.mcp.server.commands;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.server.McpServer;
import coldfusion.ai.mcp.server.tools.McpToolDefinition;
import coldfusion.ai.mcp.validation.McpParameterValidator;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.JSONUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Handles tool execution requests for MCP Server.
 * 
 * <p>This command implements the tools/call method. Key features:</p>
 * <ul>
 *   <li>Executes registered tools by name</li>
 *   <li>Validates tool existence</li>
 *   <li>Validates tool arguments against schema</li>
 *   <li>Formats results as text content</li>
 *   <li>Returns result or error to client</li>
 * </ul>
 * 
 * <p>Response format:</p>
 * <pre>
 * {
 *   "jsonrpc": "2.0",
 *   "id": "x",
 *   "result": {
 *     "content": [{
 *       "type": "text",
 *       "text": "tool execution result"
 *     }],
 *     "isError": false
 *   }
 * }
 * </pre>
 */
public class CallToolCommand extends AbstractMcpCommand {

    /**
     * Serializer for Map or List results when no ColdFusion context is bound or ColdFusion
     * serialization throws.
     */
    private static final Gson GSON = new Gson();
    /**
     * Any run of CR/LF characters becomes one space, then runs of two or more spaces or tabs
     * become one space. For example, "a\r\n\r\nb   c" becomes "a b   c" and then "a b c"; a single
     * tab is left as it is.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("[\\r\\n]+");
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("[ \\t]{2,}");

    public CallToolCommand(McpServer server) {
        super(server);
    }

    @Override
    public String getMethodName() {
        return "tools/call";
    }

    /**
     * Checks only the tools flag of the server passed in, not the server held by this command.
     */
    @Override
    public boolean canExecute(McpServer server) {
        return isCapabilityEnabled(server, "tools");
    }

    @Override
    public Map<String, Object> execute(JsonObject jsonBody) throws Exception {
        logCommandStart();
        
        try {
            // Response structure initialization
            Map<String, Object> result = new LinkedHashMap<>();
            // Placeholder that is replaced at the end. On success isError stays false, because
            // every failure path returns a JSON-RPC error instead of setting this flag.
            result.put("content", new ArrayList<>());
            result.put("isError", false);

            String toolName = null;
            JsonObject arguments = null;
            
            // Parameter extraction with null handling
            if (jsonBody.has("params")) {
                // A "params" value that is not a JSON object is not turned into an error response
                // here; the resulting exception reaches the outer catch and is rethrown.
                JsonObject params = jsonBody.getAsJsonObject("params");
                CFLogs.SERVER_LOG.debug("MCP Command: Extracted params from request");

                // Validate required tool name parameter
                if (!params.has("name")) {
                    CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.toolname.missing.params"));
                    return createErrorResponse(jsonBody, AIConstants.ERROR_INVALID_PARAMS, "Invalid params: Missing tool name");
                }
                
                toolName = params.get("name").getAsString();
                CFLogs.SERVER_LOG.debug("MCP Command: Extracted tool name: " + toolName);
                
                // Extract arguments - can be null for parameterless tools
                if (params.has("arguments")) {
                    // When "arguments" is absent, arguments stays null and is passed as null to
                    // executeTool.
                    arguments = params.get("arguments").getAsJsonObject();
                    CFLogs.SERVER_LOG.debug("MCP Command: Extracted arguments: " + arguments.toString());
                } else {
                    CFLogs.SERVER_LOG.debug("MCP Command: No arguments found in params - tool may not require arguments");
                    arguments = null;
                }
            } else {
                CFLogs.SERVER_LOG.debug("MCP Command: No params found in request - tool may not require parameters");
            }

            // Validate tool name after both paths
            if (toolName == null || toolName.trim().isEmpty()) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.toolname.empty"));
                return createErrorResponse(jsonBody, AIConstants.ERROR_INVALID_PARAMS, "Invalid params: Missing or empty tool name");
            }

            // Tool existence validation with localized error
            try {
                // An unknown tool gets a method-not-found error before any argument checks run.
                McpToolDefinition toolDef = server.getToolRegistry().getTool(toolName);
                if (toolDef == null) {
                    CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.tool.notfound", toolName));
                    return createErrorResponse(jsonBody, AIConstants.ERROR_METHOD_NOT_FOUND, "Method not found: Tool '" + toolName + "' not found");
                }

                // Parameter validation against registered schema
                Map<String, Object> toolSchema = toolDef.getToolSchema();
                // Arguments are validated only when the schema has "inputSchema" with
                // "properties"; otherwise they reach the tool unchecked.
                if (toolSchema != null && toolSchema.containsKey("inputSchema")) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> inputSchema = (Map<String, Object>) toolSchema.get("inputSchema");
                    
                    // Convert JsonObject arguments to Map for validation
                    Map<String, Object> argsMap = new HashMap<>();
                    if (arguments != null && !arguments.isEmpty()) {
                        for (Map.Entry<String, JsonElement> entry : arguments.entrySet()) {
                            // Values are kept as Gson JsonElement objects, so the validator sees
                            // them unconverted.
                            argsMap.put(entry.getKey(), entry.getValue());
                        }
                    }

                    // Extract parameter definitions from schema
                    List<McpParameterValidator.ToolParameterDefinition> expectedParams = new ArrayList<>();
                    if (inputSchema.containsKey("properties")) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> properties = (Map<String, Object>) inputSchema.get("properties");
                        @SuppressWarnings("unchecked")
                        List<String> required = (List<String>) inputSchema.get("required");
                        
                        // Each schema property becomes one expected parameter, and it is required
                        // only if it is named in the "required" list. With properties {city,
                        // units} and required ["city"], city is required and units is optional. A
                        // missing "required" list makes every parameter optional.
                        for (String paramName : properties.keySet()) {
                            boolean isRequired = required != null && required.contains(paramName);
                            expectedParams.add(new McpParameterValidator.ToolParameterDefinition(paramName, isRequired));
                        }

                        // Validate arguments against the schema's parameter definitions
                        McpParameterValidator.validateToolParameters(toolName, argsMap, expectedParams);
                        CFLogs.SERVER_LOG.debug("MCP Command: Tool parameters validated successfully for tool: " + toolName);
                    }
                }
            } catch (AIExceptions.MCPToolArgumentsInvalidException | AIExceptions.MCPToolParameterMissingException e) {
                CFLogs.SERVER_LOG.error(AiUtils.getLocalizedMessage("mcp.command.error.tool.validation", toolName), e);
                return createErrorResponse(jsonBody, AIConstants.ERROR_INVALID_PARAMS, "Invalid params: " + e.getMessage());
            }
            
            CFLogs.SERVER_LOG.debug("MCP Command: Executing tool: " + toolName);
            // The tool receives the original JsonObject, which may be null, and not the map built
            // for validation.
            Object methodResult = server.getToolRegistry().executeTool(toolName, arguments);
            CFLogs.SERVER_LOG.debug("MCP Command: Tool execution completed successfully");

            // Content generation with text formatting
            ArrayList<Map<String, Object>> content = new ArrayList<>();
            Map<String, Object> contentItem = new HashMap<>();
            contentItem.put("type", "text");
            String resultText = formatResultAsText(methodResult);
            contentItem.put("text", resultText);
            CFLogs.SERVER_LOG.debug("MCP Command: Formatted result text: " + resultText);
            content.add(contentItem);
            result.put("content", content);
            CFLogs.SERVER_LOG.debug("MCP Command: Content response created successfully");

            Map<String, Object> response = createJsonRpcResponse(jsonBody);
            response.put("result", result);
            
            logCommandSuccess();
            return response;

        } catch (Exception e) {
            // Localized error logging
            logCommandError(e);
            // The error is logged here and rethrown, so the caller decides what response the
            // client gets.
            throw e;
        }
    }

    /**
     * A null result gives a fixed message, a Map or List gives JSON text, and any other value
     * gives its toString() collapsed onto one line.
     */
    private String formatResultAsText(Object result) {
        if (result == null) {
            return "No result returned";
        }

        // For structured data, use ColdFusion JSON serialization if context exists
        if (result instanceof Map || result instanceof java.util.List) {
             // ColdFusion serialization is tried only when a FusionContext is bound to the current
             // thread; otherwise, or if it throws, Gson output is returned.
             if (FusionContext.getCurrent() != null) {
                 try {
                     return JSONUtils.serializeJSON(result);
                 } catch (Exception e) {
                     CFLogs.SERVER_LOG.warn("MCP Command: CF JSON serialization failed, falling back to Gson", e);
                     // Fall back to Gson if CF serialization fails
                 }
             }
             return GSON.toJson(result);
        }

        // Only non-structured results are normalized; JSON output keeps its line breaks and
        // spacing.
        return normalizeTextForResponse(result.toString());
    }

    private String normalizeTextForResponse(String text) {
        String noNewlines = NEWLINE_PATTERN.matcher(text).replaceAll(" ");
        // The final trim drops spaces that replacing leading or trailing line breaks leaves
        // behind.
        return WHITESPACE_PATTERN.matcher(noNewlines).replaceAll(" ").trim();
    }
}
