/*
 * Adapts an MCP sampling request into a call to a ColdFusion UDF, then turns the UDF's reply back
 * into a sampling result. apply flattens the request into a Struct holding messages, maxTokens and
 * the optional systemPrompt, includeContext and modelPreferences. It hands that Struct to
 * UdfInvocationUtil along with the request context captured at construction, then maps a String or
 * Struct reply to an assistant text message. Failures are never thrown to the caller: a null
 * request, an exception during conversion or invocation, or an unexpected reply type each produce
 * an assistant message with model "UNKNOWN" and END_TURN.
 */
package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.utils.CapturedRequestContext;
import coldfusion.ai.mcp.utils.UdfInvocationUtil;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static coldfusion.log.CFLogs.SERVER_LOG;

public class SamplingConsumer implements Function<McpSchema.CreateMessageRequest, McpSchema.CreateMessageResult> {

    private final UDFMethod udfMethod;
    private final CapturedRequestContext capturedContext;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * The anonymous subclass keeps the Map<String, Object> generic type at runtime, so
     * convertValue builds a typed map.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE_REF = new TypeReference<Map<String, Object>>() {};


    public SamplingConsumer(UDFMethod udfMethod) {
        this(udfMethod, null);
    }

    /**
     * A null UDF is rejected here, so apply never has to check for it. capturedContext may be
     * null, as the one-argument constructor passes, and is forwarded unchanged to every
     * invocation.
     */
    public SamplingConsumer(UDFMethod udfMethod, CapturedRequestContext capturedContext) {
        if (udfMethod == null) {
            throw new IllegalArgumentException("UDF method cannot be null");
        }
        this.udfMethod = udfMethod;
        this.capturedContext = capturedContext;
        SERVER_LOG.debug("SamplingConsumer: Created with UDF method: " + udfMethod.getName() + " from page: " + udfMethod.getPagePath());
    }

    @Override
    public McpSchema.CreateMessageResult apply(McpSchema.CreateMessageRequest request) {
        // Returns an error result instead of throwing, so the MCP client always receives a
        // CreateMessageResult.
        if (request == null) {
            SERVER_LOG.warn("SamplingConsumer: Received null create message request");
            return createDefaultErrorResponse("No request provided");
        }

        if (SERVER_LOG.isDebugEnabled()) {
            SERVER_LOG.debug("SamplingConsumer: Processing request with " + request.messages().size() + " message(s), maxTokens=" + request.maxTokens());
        }

        // The try also covers mapping the reply, so a ClassCastException while reading the UDF's
        // Struct ends in the generic error result too.
        try {
            // Convert CreateMessageRequest to coldfusion Struct
            Struct cfStruct = new Struct();

            // Add messages array
            List<McpSchema.SamplingMessage> messages = request.messages();
            Array array = new Array();
            for (var message : messages) {
                Struct messageStruct = new Struct();
                // Role enum names are lowercased for the UDF, e.g. USER becomes "user".
                messageStruct.put("role", message.role().toString().toLowerCase());

                // Handle content based on its type
                Struct contentStruct = new Struct();
                // Only text content is copied. Any other content type leaves an empty content
                // struct, so the UDF still sees one entry per message, in the original order.
                if (message.content() instanceof McpSchema.TextContent) {
                    McpSchema.TextContent textContent = (McpSchema.TextContent) message.content();
                    contentStruct.put("type", "text");
                    contentStruct.put("text", textContent.text());
                }

                messageStruct.put("content", contentStruct);

                array.add(messageStruct);
            }
            cfStruct.put("messages", array);

            // Add other optional parameters
            cfStruct.put("maxTokens", request.maxTokens());
            if (request.systemPrompt() != null) {
                cfStruct.put("systemPrompt", request.systemPrompt());
            }
            if (request.includeContext() != null) {
                cfStruct.put("includeContext", request.includeContext().toString().toLowerCase());
            }

            // Add model preferences if present
            if (request.modelPreferences() != null) {
                cfStruct.put("modelPreferences", convertModelPreferencesToStruct(request.modelPreferences()));
            }

            // Call the ColdFusion UDF
            if (SERVER_LOG.isDebugEnabled()) {
                SERVER_LOG.debug("SamplingConsumer: Invoking UDF method: " + udfMethod.getName() + " from page: " + udfMethod.getPagePath());
            }

            // The UDF receives the whole Struct as its argument, and whatever it returns,
            // including null, is interpreted by createResponseFromUdfResult.
            Object udfResult = UdfInvocationUtil.invokeUdfMethod(udfMethod, capturedContext, cfStruct);

            if (SERVER_LOG.isDebugEnabled()) {
                SERVER_LOG.debug("SamplingConsumer: UDF invocation complete");
            }

            return createResponseFromUdfResult(udfResult);

        } catch (Exception e) {
            // The full exception is only logged; the result text is a fixed message, so exception
            // details do not reach the MCP peer.
            SERVER_LOG.error("SamplingConsumer: Error calling ColdFusion sampling consumer UDF: " + e.getMessage(), e);
            return createDefaultErrorResponse("An error occurred while processing your request. Please try again.");
        }
    }

    /**
     * Converts ModelPreferences to a ColdFusion Struct using Jackson ObjectMapper for reliable conversion
     */
    private Struct convertModelPreferencesToStruct(McpSchema.ModelPreferences prefs) {
        Struct prefsStruct = new Struct();

        try {
            // Use ObjectMapper to convert the record to a Map
            Map<String, Object> prefsMap = OBJECT_MAPPER.convertValue(prefs, MAP_TYPE_REF);

            // Transfer non-null values to the Struct
            if (prefsMap != null) {
                for (Map.Entry<String, Object> entry : prefsMap.entrySet()) {
                    // Null-valued properties are dropped, so the UDF can test for key presence
                    // instead of null.
                    if (entry.getValue() != null) {
                        prefsStruct.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // If conversion fails, log and return empty struct
            SERVER_LOG.warn("SamplingConsumer: Could not convert modelPreferences to struct", e);
        }

        // On a failed conversion this is still an empty Struct, so modelPreferences is present but
        // has no keys.
        return prefsStruct;
    }

    /**
     * Creates a default error response when something goes wrong
     */
    private McpSchema.CreateMessageResult createDefaultErrorResponse(String errorMessage) {
        // The same shape is used on every failure path: assistant role, the given text, model
        // "UNKNOWN" and END_TURN.
        return new McpSchema.CreateMessageResult(
                McpSchema.Role.ASSISTANT,
                new McpSchema.TextContent(errorMessage),
                "UNKNOWN",
                McpSchema.CreateMessageResult.StopReason.END_TURN
        );
    }

    /**
     * Creates a MCP response from the UDF result based on the return type.
     * Handles both String and Struct return types from the UDF.
     *
     * @param udfResult The result returned by the UDF
     * @return The corresponding MCP CreateMessageResult
     */
    private McpSchema.CreateMessageResult createResponseFromUdfResult(Object udfResult) {
        if (udfResult == null) {
            SERVER_LOG.warn("SamplingConsumer: UDF returned null \u00e2\u20ac\u201d returning default response");
            return createDefaultErrorResponse("No response from UDF");
        }

        String response;
        // This default is kept when the UDF returns a plain String, or a Struct whose modelname is
        // missing or blank.
        String modelName = "UNKNOWN";

        if (udfResult instanceof String) {
            response = (String) udfResult;
        } else if (udfResult instanceof Struct) {
            Struct resultStruct = (Struct) udfResult;
            // If either key holds a non-String value, these casts throw, and apply's catch turns
            // that into the generic error result.
            response = (String) resultStruct.get("result");
            String extractedModelName = (String) resultStruct.get("modelname");

            if (response == null) {
                // A Struct without "result" yields an empty text message, not an error.
                response = "";
            }

            // Blank names are ignored, e.g. modelname "  " keeps "UNKNOWN". A non-blank name is
            // passed through untrimmed.
            if (extractedModelName != null && !extractedModelName.trim().isEmpty()) {
                modelName = extractedModelName;
                SERVER_LOG.debug("SamplingConsumer: Using model: " + modelName);
            }
        } else {
            SERVER_LOG.error("SamplingConsumer: UDF returned unexpected type: " + udfResult.getClass().getName() + ". " +
                            "Expected String or Struct with 'result' and 'modelname' fields.");
            // Other types, such as a number or an array, get the same text apply uses for
            // exceptions, with model "UNKNOWN".
            response = "An error occurred while processing your request. Please try again.";
        }

        return new McpSchema.CreateMessageResult(
            McpSchema.Role.ASSISTANT,
            new McpSchema.TextContent(response),
            modelName,
            McpSchema.CreateMessageResult.StopReason.END_TURN
        );
    }

    public UDFMethod getUdfMethod() {
        return udfMethod;
    }
}
