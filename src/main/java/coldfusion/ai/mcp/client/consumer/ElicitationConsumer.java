package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.utils.CapturedRequestContext;
import coldfusion.ai.mcp.utils.UdfInvocationUtil;
import coldfusion.log.CFLogs;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Consumer wrapper for elicitation requests that calls a ColdFusion UDF method.
 * Implements Function interface following MCP pattern:
 * ElicitRequest -> ElicitResult
 */
public class ElicitationConsumer implements Function<McpSchema.ElicitRequest, McpSchema.ElicitResult> {

    private final UDFMethod udfMethod;
    private final CapturedRequestContext capturedContext;

    /**
     * Constructs a new ElicitationConsumer with the specified UDF method.
     *
     * @param udfMethod the ColdFusion UDF method to call for handling elicitation requests
     * @throws IllegalArgumentException if udfMethod is null
     */
    public ElicitationConsumer(UDFMethod udfMethod) {
        this(udfMethod, null);
    }

    /**
     * Constructs a new ElicitationConsumer with the specified UDF method and captured context.
     *
     * @param udfMethod the ColdFusion UDF method to call for handling elicitation requests
     * @param capturedContext the captured request context (nullable)
     * @throws IllegalArgumentException if udfMethod is null
     */
    public ElicitationConsumer(UDFMethod udfMethod, CapturedRequestContext capturedContext) {
        if (udfMethod == null) {
            throw new IllegalArgumentException("UDF method cannot be null");
        }
        this.udfMethod = udfMethod;
        this.capturedContext = capturedContext;

        CFLogs.SERVER_LOG.debug("ElicitationConsumer: Created with UDF method: " + udfMethod.getName()
               + " from page: " + udfMethod.getPagePath());
    }

    /**
     * Processes an elicitation request by calling the ColdFusion UDF method
     * and converting the response to an ElicitResult.
     *
     * @param request the ElicitRequest containing the message and requested schema
     * @return the ElicitResult containing the user's response
     */
    @Override
    public McpSchema.ElicitResult apply(McpSchema.ElicitRequest request) {
        if(request == null) {
            CFLogs.SERVER_LOG.warn("ElicitationConsumer: Received null elicit request");
            return createDefaultResponse(McpSchema.ElicitResult.Action.CANCEL, "No request provided");
        }

        if (CFLogs.SERVER_LOG.isDebugEnabled()) {
            CFLogs.SERVER_LOG.debug("ElicitationConsumer: Processing elicit request: " + request.toString());
        }

        try {
            //Convert elicit request to ColdFusion struct
            Struct cfStruct = new coldfusion.runtime.Struct();
            String message = request.message();
            Map<String, Object> reqSchema = request.requestedSchema();

            cfStruct.put("message", message);
            cfStruct.put("requestedSchema", reqSchema);

            if (CFLogs.SERVER_LOG.isDebugEnabled()) {
                CFLogs.SERVER_LOG.debug("ElicitationConsumer: Invoking UDF method: " + udfMethod.getName()
                       + " from page: " + udfMethod.getPagePath());
            }

            // Call UDF with captured context
            Object udfResult = UdfInvocationUtil.invokeUdfMethod(udfMethod, capturedContext, new Object[] { cfStruct });

            if(CFLogs.SERVER_LOG.isDebugEnabled()) {
                CFLogs.SERVER_LOG.debug("ElicitationConsumer: Response from UDF method: " + udfResult);
            }

            return createResponseFromUdfResult(udfResult, reqSchema);

        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("ElicitationConsumer: Error calling ColdFusion elicitation consumer UDF: "+e.getMessage(), e);
            return createDefaultResponse(McpSchema.ElicitResult.Action.CANCEL, "Error processing request: " + e.getMessage());
        }
    }

    /**
     * Creates an ElicitResult from the UDF result.
     *
     * @param udfResult the result returned from the UDF method
     * @param requestedSchema the schema of the original request, used to check required fields
     * @return an ElicitResult based on the UDF result
     */
    private McpSchema.ElicitResult createResponseFromUdfResult(Object udfResult, Map<String, Object> requestedSchema) {
        if (udfResult == null) {
            CFLogs.SERVER_LOG.error("ElicitationConsumer: No response from ColdFusion elicitation consumer UDF");
            return createDefaultResponse(McpSchema.ElicitResult.Action.CANCEL, "No response from UDF");
        }

        // Case 1: Struct - extract action and content
        if(udfResult instanceof Struct resultStruct) {
            try {
                // Extract action field (required)
                String actionStr = (String) resultStruct.get("action");
                McpSchema.ElicitResult.Action action = parseAction(actionStr);

                // Extract content field (optional)
                McpSchema.ElicitResult.Builder resultBuilder = McpSchema.ElicitResult.builder().message(action);

                if(action == McpSchema.ElicitResult.Action.ACCEPT) {
                    Object contentObj = resultStruct.get("content");
                    if(contentObj instanceof Struct contentStruct) {
                        // Convert content from ColdFusion Struct to Java Map
                        Map<String, Object> content = convertStructToMap(contentStruct);
                        if(content != null && !content.isEmpty()) {
                            // Validate required fields if schema is provided
                            validateRequiredFields(content, requestedSchema);
                            resultBuilder.content(content);
                        }
                    }
                }

                return resultBuilder.build();
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error("ElicitationConsumer: Failed to parse struct result: "+e.getMessage(), e);
                return createDefaultResponse(McpSchema.ElicitResult.Action.CANCEL, "An error occurred while processing your request. Please try again.");
            }
        }
        // Case 2: Any other type is invalid - must be a Struct
        else {
            CFLogs.SERVER_LOG.error("ElicitationConsumer: UDF returned unexpected type: " + udfResult.getClass().getName() + ". Expected Struct with 'action' and 'content' fields.");
            return createDefaultResponse(McpSchema.ElicitResult.Action.CANCEL, "An error occurred while processing your request. Please try again.");
        }
    }

    /**
     * Parses the action string to ElicitResult.Action enum.
     *
     * @param actionStr the action string from UDF
     * @return the corresponding Action enum value
     */
    private McpSchema.ElicitResult.Action parseAction(String actionStr) {
        if(actionStr == null) {
            CFLogs.SERVER_LOG.error("ElicitationConsumer: Action string is null, defaulting to CANCEL");
            return McpSchema.ElicitResult.Action.CANCEL;
        }

        McpSchema.ElicitResult.Action action;
        String lowerAction = actionStr.toLowerCase();
        switch (lowerAction) {
            case "accept" -> action = McpSchema.ElicitResult.Action.ACCEPT;
            case "decline" -> action = McpSchema.ElicitResult.Action.DECLINE;
            case "cancel" -> action = McpSchema.ElicitResult.Action.CANCEL;
            default -> {
                CFLogs.SERVER_LOG.error("ElicitationConsumer: Invalid action '" + actionStr +
                    "'. Expected 'accept', 'decline', or 'cancel'. Defaulting to CANCEL.");
                action = McpSchema.ElicitResult.Action.CANCEL;
            }
        }
        // Default to CANCEL if invalid action is provided


        return action;
    }

    /**
     * Creates a default ElicitResult when UDF execution fails or returns null.
     *
     * @param action the action to use for the default response
     * @param message the message to include in the default content
     * @return a default ElicitResult
     */
    private McpSchema.ElicitResult createDefaultResponse(McpSchema.ElicitResult.Action action, String message) {
        return McpSchema.ElicitResult.builder().message(action).content(action == McpSchema.ElicitResult.Action.ACCEPT ? Map.of("message", message) : null).build();
    }

    /**
     * Gets the UDF method associated with this consumer.
     *
     * @return the UDF method
     */
    public UDFMethod getUdfMethod() {
        return this.udfMethod;
    }

    /**
     * Converts a ColdFusion Struct to a Java Map with proper type conversion.
     * Specifically handles CFBoolean -> Boolean conversion.
     *
     * @param struct the ColdFusion Struct to convert
     * @return a Java Map with converted values
     */
    private Map<String, Object> convertStructToMap(Struct struct) {
        if (struct == null) {
            return Map.of();
        }

        Map<String, Object> map = new HashMap<>();
        try {
            for (Object key : struct.keySet()) {
                String keyStr = key.toString();
                Object value = struct.get(keyStr);

                if (value instanceof CFBoolean cfBoolean) {
                    // Convert CFBoolean to Java Boolean
                    map.put(keyStr, cfBoolean.value);
                } else {
                    // Keep other values as-is
                    map.put(keyStr, value);
                }
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("ElicitationConsumer: Error converting Struct to Map: "+e.getMessage(), e);
            return Map.of();
        }

        return map;
    }

    private void validateRequiredFields(Map<String, Object> content, Map<String, Object> requestedSchema) {
        if(requestedSchema == null || content == null) {
            return;
        }

        try {
            Object requiredObj = requestedSchema.get("required");

            // Handle both List and Object[] types
            if(requiredObj instanceof List) {
                validateFieldsFromCollection(content, (List<?>) requiredObj);
            }
            else if(requiredObj instanceof Object[] requiredArray) {
                validateFieldsFromArray(content, requiredArray);
            }
        }
        catch (IllegalArgumentException e) {
            // Re-throw validation exceptions
            throw e;
        }
        catch (Exception e) {
            CFLogs.SERVER_LOG.error("ElicitationConsumer: Error validating required fields: "+e.getMessage(), e);
            // Don't fail the entire request for schema validation errors on unexpected exceptions
            // Only fail for missing required fields (IllegalArgumentException)
        }
    }

    /**
     * Validates required fields from a Collection.
     *
     * @param content the response content to validate
     * @param required the collection of required field names
     * @throws IllegalArgumentException if any required field is missing
     */
    private void validateFieldsFromCollection(Map<String, Object> content, List<?> required) {
        for (Object fieldObj : required) {
            validateField(content, fieldObj.toString());
        }
    }

    /**
     * Validates required fields from an Object[] array.
     *
     * @param content the response content to validate
     * @param required the array of required field names
     * @throws IllegalArgumentException if any required field is missing
     */
    private void validateFieldsFromArray(Map<String, Object> content, Object[] required) {
        for (Object fieldObj : required) {
            validateField(content, fieldObj.toString());
        }
    }

    /**
     * Validates that a single required field is present in the content.
     *
     * @param content the response content to validate
     * @param field the required field name
     * @throws IllegalArgumentException if the required field is missing
     */
    private void validateField(Map<String, Object> content, String field) {
        if (!content.containsKey(field)) {
            String errorMsg = "ElicitationConsumer: Required field '" + field + "' is missing from response content";
            CFLogs.SERVER_LOG.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
    }
}
