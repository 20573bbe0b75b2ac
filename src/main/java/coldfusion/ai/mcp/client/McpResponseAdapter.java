/*
 * Converts Model Context Protocol client results (tool lists, tool call results, prompt lists,
 * single prompts, resource lists and resource reads) into ColdFusion Struct values. Each public
 * static method handles one result type and shares nothing but the Jackson mapper, so they can be
 * called in any order. Nested schema, argument and message objects are flattened by Jackson into
 * plain Java maps and lists. Most methods answer a null input with a Struct holding an empty list
 * or an error entry. A prompt result with no messages throws an exception instead.
 */
package coldfusion.ai.mcp.client;

import coldfusion.ai.AIExceptions;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class McpResponseAdapter {

    /**
     * Shared by every method for convertValue calls only; it is never reconfigured here, so
     * conversions behave the same across calls.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();


    /**
     * Builds a Struct whose "tools" key holds one Struct per non-null tool, with keys name,
     * description, inputSchema and outputSchema; a schema that is absent or fails to convert is
     * stored as null rather than left out.
     */
    public static Struct convertJavaListToolsResultToStruct(McpSchema.ListToolsResult result) {

        Struct cfResult = new Struct();
        List<Struct> cfTools = new ArrayList<>();

        // A null result or tools list still yields a "tools" key holding an empty list, so callers
        // can read it without a presence check.
        if (result == null) {
            CFLogs.SERVER_LOG.warn("ListToolsResult is null, returning empty result");
            cfResult.put("tools", cfTools);
            return cfResult;
        }

        if (result.tools() == null) {
            CFLogs.SERVER_LOG.warn("Tools list is null in ListToolsResult");
            cfResult.put("tools", cfTools);
            return cfResult;
        }

        for (McpSchema.Tool tool : result.tools()) {
            // Null entries are dropped, so the output list can be shorter than the source; for
            // example, a list of three tools with one null gives two Structs.
            if (tool == null) {
                CFLogs.SERVER_LOG.warn("Skipping null tool in tools list");
                continue;
            }

            Struct toolStruct = new Struct();
            toolStruct.put("name", tool.name());
            toolStruct.put("description", tool.description());

            // inputSchema() already returns a JsonSchema object, so Jackson only has to turn it into a map
            McpSchema.JsonSchema schemaNode = tool.inputSchema();

            Struct inputSchemaStruct = null;

            if (schemaNode != null) {
                try {

                    // convertValue serializes the schema and reads it back as a map, so nested
                    // properties arrive as plain Java Maps and Lists rather than schema objects.
                    Map<String, Object> schemaMap = MAPPER.convertValue(schemaNode, Map.class);
                    inputSchemaStruct = new Struct();
                    // Only the top-level keys are copied into the Struct; nested values remain the
                    // maps and lists Jackson produced.
                    inputSchemaStruct.putAll(schemaMap);
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error("Failed to convert tool inputSchema to Struct: " + e.getMessage(), e);
                    inputSchemaStruct = null;
                }
            }
            toolStruct.put("inputSchema", inputSchemaStruct);

            // Normalize outputSchema into a plain map via Jackson
            Map<String, Object> outputSchemaMap = tool.outputSchema();

            Struct outputSchemaStruct = null;

            if (outputSchemaMap != null) {
                try {
                    // The source is already a map, but this pass turns any nested non-map values
                    // into plain maps and lists the same way the input schema is handled.
                    Map<String, Object> normalizedMap = MAPPER.convertValue(outputSchemaMap, Map.class);

                    outputSchemaStruct = new Struct();

                    outputSchemaStruct.putAll(normalizedMap);

                } catch (Exception e) {

                    CFLogs.SERVER_LOG.error("Failed to convert tool outputSchema to Struct: " + e.getMessage(), e);

                    outputSchemaStruct = null;

                }

            }

            toolStruct.put("outputSchema", outputSchemaStruct);

            cfTools.add(toolStruct);

        }

        cfResult.put("tools", cfTools);

        return cfResult;
    }

    /**
     * Produces a Struct with isError and a "content" Array, adding type-specific keys to each
     * content item according to its runtime class.
     */
    public static Struct convertJavaCallToolResultToStruct(McpSchema.CallToolResult javaResult) {

        Struct cfResult = new Struct();


        // This path sets isError and error but no "content" key, unlike the normal path, which
        // always sets content.
        if (javaResult == null) {
            CFLogs.SERVER_LOG.warn("CallToolResult is null, returning error result");
            cfResult.put("isError", true);
            cfResult.put("error", "Tool call returned null result");
            return cfResult;
        }


        // isError() may return null; Boolean.TRUE.equals maps null to false instead of throwing on
        // unboxing.
        cfResult.put("isError", Boolean.TRUE.equals(javaResult.isError()));


        // Handle content array
        Array cfContentList = new Array();

        if (javaResult.content() != null) {
            for (McpSchema.Content content : javaResult.content()) {
                if (content == null) {
                    CFLogs.SERVER_LOG.warn("Skipping null content in tool result");
                    continue;
                }

                Struct cfContentItem = new Struct();

                // Get the type using the standard method
                String type = content.type();
                // Type is recorded before the subtype checks, so a content class matched by none
                // of them still appears with only its type.
                cfContentItem.put("type", type);

                // Use pattern matching (Java 16+) for cleaner content extraction
                if (content instanceof McpSchema.TextContent textContent) {
                    cfContentItem.put("text", textContent.text());
                } else if (content instanceof McpSchema.ImageContent imageContent) {
                    cfContentItem.put("data", imageContent.data());
                    cfContentItem.put("mimeType", imageContent.mimeType());
                } else if (content instanceof McpSchema.AudioContent audioContent) {
                    cfContentItem.put("data", audioContent.data());
                    cfContentItem.put("mimeType", audioContent.mimeType());
                } else if (content instanceof McpSchema.ResourceLink linkContent) {
                    // A resource link is exposed under "link", not under "uri" as embedded
                    // resources are.
                    cfContentItem.put("link", linkContent.uri());
                } else if (content instanceof McpSchema.EmbeddedResource embeddedContent) {
                    McpSchema.ResourceContents resource = embeddedContent.resource();
                    // With a null resource, uri and mimeType are skipped, and both instanceof
                    // checks below fail on null, so only type is kept.
                    if (resource != null) {
                        cfContentItem.put("uri", resource.uri());
                        cfContentItem.put("mimeType", resource.mimeType());
                    }
                    if (resource instanceof McpSchema.TextResourceContents textResource) {
                        cfContentItem.put("text", textResource.text());
                    } else if (resource instanceof McpSchema.BlobResourceContents blobResource) {
                        cfContentItem.put("data", blobResource.blob());
                    }
                }

                cfContentList.add(cfContentItem);
            }
        }

        cfResult.put("content", cfContentList);

        return cfResult;
    }


    /**
     * Returns a Struct whose "prompts" list holds name, title, description and arguments for each
     * non-null prompt, with the same empty-list handling of null input as the tool listing.
     */
    public static Struct convertJavaListPromptsResultToStructs(McpSchema.ListPromptsResult javaPrompts) {

        Struct cfResult = new Struct();
        List<Struct> cfPrompts = new ArrayList<>();

        if (javaPrompts == null) {
            CFLogs.SERVER_LOG.warn("ListPromptsResult is null, returning empty result");
            cfResult.put("prompts", cfPrompts);
            return cfResult;
        }

        if (javaPrompts.prompts() == null) {
            CFLogs.SERVER_LOG.warn("Prompts list is null in ListPromptsResult");
            cfResult.put("prompts", cfPrompts);
            return cfResult;
        }

        for (McpSchema.Prompt prompt : javaPrompts.prompts()) {
            if (prompt == null) {
                CFLogs.SERVER_LOG.warn("Skipping null prompt in prompts list");
                continue;
            }

            Struct cfPrompt = new Struct();
            cfPrompt.put("name", prompt.name());
            cfPrompt.put("title", prompt.title());
            cfPrompt.put("description", prompt.description());

            // Convert arguments to a simple Java object (List or Map) that ColdFusion can understand
            Object argsObj = prompt.arguments();
            if (argsObj != null) {
                try {
                    // Converting to Object lets Jackson choose the shape; a list of argument
                    // records becomes a List of Maps, one per argument.
                    Object convertedArgs = MAPPER.convertValue(argsObj, Object.class);
                    cfPrompt.put("arguments", convertedArgs);
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error("Failed to convert prompt arguments: " + e.getMessage(), e);
                    cfPrompt.put("arguments", null);
                }
            } else {
                cfPrompt.put("arguments", null);
            }

            cfPrompts.add(cfPrompt);
        }

        cfResult.put("prompts", cfPrompts);
        return cfResult;
    }

    /**
     * Reads only the first entry of contents; for example, contents holding a text entry followed
     * by a blob entry yields type "text" with that text, and the blob is ignored.
     */
    public static Struct convertJavaReadResourceResultToStruct(McpSchema.ReadResourceResult javaResource) {

        Struct cfResource = new Struct();


        // A null result or null contents list yields type "error". An empty list passes this check
        // and reaches the "No content available" branch instead.
        if (javaResource == null || javaResource.contents() == null) {
            CFLogs.SERVER_LOG.warn("ReadResourceResult is empty, returning error result");

            cfResource.put("type", "error");

            cfResource.put("error", "Resource read returned empty result");

            return cfResource;

        }


        try {

            List<McpSchema.ResourceContents> contents = javaResource.contents();

            if (contents != null && !contents.isEmpty()) {

                McpSchema.ResourceContents content = contents.get(0);

                // A null first entry returns type "unknown" with data null, without looking at any
                // later entries.
                if (content == null) {

                    CFLogs.SERVER_LOG.warn("First resource content is null");

                    cfResource.put("data", null);

                    cfResource.put("type", "unknown");

                    cfResource.put("message", "Resource content is null");

                    return cfResource;

                }

                // Set URI and mimeType for all content types
                cfResource.put("uri", content.uri());
                cfResource.put("mimeType", content.mimeType());

                // Use pattern matching (Java 16+) for cleaner type checking
                if (content instanceof McpSchema.TextResourceContents textContent) {
                    cfResource.put("data", textContent.text());
                    cfResource.put("type", "text");
                } else if (content instanceof McpSchema.BlobResourceContents blobContent) {
                    cfResource.put("data", blobContent.blob());
                    cfResource.put("type", "binary");
                } else {
                    // Handle any other content types
                    cfResource.put("data", "Unsupported content type: " + content.getClass().getSimpleName());
                    cfResource.put("type", "unknown");
                    CFLogs.SERVER_LOG.warn("Unknown ResourceContents type: " + content.getClass().getName());
                }

            } else {
                cfResource.put("data", null);
                cfResource.put("type", "unknown");
                cfResource.put("message", "No content available");
            }
        } catch (Exception ex) {
            CFLogs.SERVER_LOG.error("Error converting ReadResourceResult to Struct: " + ex.getMessage(), ex);
            cfResource.put("data", "Error converting resource content: " + ex.getMessage());
            cfResource.put("type", "error");
            cfResource.put("error", ex.getMessage());
        }
        return cfResource;
    }


    /**
     * Maps each non-null resource to uri, name, description, mimeType and size under a "resources"
     * list; a null result or list gives an empty list.
     */
    public static Struct convertJavaListResourcesResultToStructs(McpSchema.ListResourcesResult result) {

        Struct cfResources = new Struct();
        List<Struct> cfResourcesList = new ArrayList<>();

        if (result == null) {
            CFLogs.SERVER_LOG.warn("ListResourcesResult is null, returning empty result");
            cfResources.put("resources", cfResourcesList);
            return cfResources;
        }

        if (result.resources() == null) {
            CFLogs.SERVER_LOG.warn("Resources list is null in ListResourcesResult");
            cfResources.put("resources", cfResourcesList);
            return cfResources;
        }

        for (McpSchema.Resource res : result.resources()) {
            if (res == null) {
                CFLogs.SERVER_LOG.warn("Skipping null resource in resources list");
                continue;
            }

            Struct cfRes = new Struct();
            cfRes.put("uri", res.uri());
            cfRes.put("name", res.name());
            cfRes.put("description", res.description());
            cfRes.put("mimeType", res.mimeType());
            // Size is stored as the resource reports it and can be null when the server omits it.
            cfRes.put("size", res.size());
            cfResourcesList.add(cfRes);
        }

        cfResources.put("resources", cfResourcesList);
        return cfResources;
    }

    /**
     * Fails with MCPGetPromptException when the result or its messages are missing or empty. A
     * list whose entries are all null still passes and returns an empty "messages" list.
     */
    public static Struct convertJavaGetPromptResultToStruct(McpSchema.GetPromptResult result) {

        if (result == null || result.messages() == null || result.messages().isEmpty()) {

            CFLogs.SERVER_LOG.warn("GetPromptResult is empty or has no messages");

            throw new AIExceptions.MCPGetPromptException("Prompt result is empty or has no messages");

        }

        Struct cfPrompt = new Struct();

        cfPrompt.put("description", result.description());

        // Convert messages to a simple list that the LLM client can understand
        List<Struct> cfMessages = new ArrayList<>();

        for (McpSchema.PromptMessage msg : result.messages()) {

            if (msg == null) {
                CFLogs.SERVER_LOG.warn("Skipping null message in prompt result");
                continue;
            }

            Struct cfMsg = new Struct();

            // Role is stored as its toString form so the Struct holds a string rather than the
            // enum; a missing role stays null.
            cfMsg.put("role", msg.role() != null ? msg.role().toString() : null);

            // Convert content to a Map that the LLM client can understand
            if (msg.content() != null) {
                try {
                    // Use Jackson to convert the content to a Map
                    Map<String, Object> contentMap = MAPPER.convertValue(msg.content(), Map.class);
                    cfMsg.put("content", contentMap);
                } catch (Exception e) {
                    CFLogs.SERVER_LOG.error("Failed to convert prompt message content to Map: " + e.getMessage(), e);
                    cfMsg.put("content", null);
                }
            } else {
                cfMsg.put("content", null);
            }
            cfMessages.add(cfMsg);
        }

        cfPrompt.put("messages", cfMessages);

        return cfPrompt;
    }


}
