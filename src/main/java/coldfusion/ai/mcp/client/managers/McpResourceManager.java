/*
 * Reads resources from an MCP server through the SDK client, with a hand-built JSON-RPC POST as a
 * second route. readResource checks support, confirms the URI appears in the server's resource
 * list, then calls the SDK. If that call throws for any reason, it posts a resources/read request
 * to serverUrl and converts the reply itself. isResourcesSupported, isResourceReadable and
 * listResources each fetch the resource list, so one readResource call fetches it several times
 * before the read. The direct route reports protocol problems as a Struct with isError set instead
 * of throwing.
 */
package coldfusion.ai.mcp.client.managers;

import coldfusion.ai.AIConstants;
import coldfusion.ai.AIExceptions.*;
import coldfusion.ai.mcp.client.McpResponseAdapter;
import coldfusion.runtime.Struct;

import com.google.gson.Gson;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static coldfusion.log.CFLogs.SERVER_LOG;

public class McpResourceManager {
    /**
     * The endpoint used only by the direct HTTP route; the SDK client is configured separately.
     */
    private final String serverUrl;
    private final McpSyncClient mcpClient;
    /**
     * Used only for direct requests. It starts at 1 and is atomic, so concurrent reads on one
     * manager get distinct ids.
     */
    private final AtomicLong requestIdCounter = new AtomicLong(1);

    public McpResourceManager(String serverUrl, McpSyncClient mcpClient) {
        this.serverUrl = serverUrl;
        this.mcpClient = mcpClient;
    }

    public Struct listResources() {
        if (!isResourcesSupported()) {
            throw new MCPFeatureNotSupportedException("Resources");
        }

        try {
            McpSchema.ListResourcesResult result = mcpClient.listResources();
            // A result whose resource list is null is treated the same as a null result.
            if (result == null || result.resources() == null) {
                SERVER_LOG.warn("MCP server returned null/empty resources result");
                throw new MCPListResourcesException("Server returned null resources result");
            }
            return McpResponseAdapter.convertJavaListResourcesResultToStructs(result);
        } catch (Exception ex) {
            // This catch also receives the MCPListResourcesException thrown above, so that failure
            // reaches callers with "Failed to list resources: " added in front of its message.
            SERVER_LOG.error("Error listing resources: " + ex.getMessage(), ex);
            throw new MCPListResourcesException("Failed to list resources: " + ex.getMessage());
        }
    }

    public Struct readResource(String uri) {
        if (!isResourcesSupported()) {
            throw new MCPFeatureNotSupportedException("Resources");
        }

        if (uri == null || uri.trim().isEmpty()) {
            throw new MCPResourceURIEmptyException();
        }
        // Trimmed once here; the same string is then used for the readability check, the SDK call
        // and the fallback.
        uri = uri.trim();

        // Validate resource is readable
        if (!isResourceReadable(uri)) {
            // Only URIs that appear exactly in listResources pass, so an unlisted URI is refused
            // before any read is attempted.
            throw new MCPResourceNotAvailableException(uri);
        }

        try {
            // Try SDK method first
            McpSchema.ReadResourceResult result = mcpClient.readResource(
                    McpSchema.Resource.builder()
                            .uri(uri)
                            .name(uri)
                            .build()
            );

            // This throw happens inside the try, so a null SDK result also triggers the HTTP
            // fallback.
            if (result == null) {
                SERVER_LOG.warn("MCP server returned null resource result for '" + uri + "'");
                throw new MCPReadResourceException("Server returned null resource result");
            }

            // Convert result to Struct for CF
            Struct resourceStruct = McpResponseAdapter.convertJavaReadResourceResultToStruct(result);
            return resourceStruct;

        } catch (Exception mcpEx) {
            // If SDK method fails, try direct HTTP call as fallback
            SERVER_LOG.warn("MCP SDK method failed, falling back to direct HTTP: " + mcpEx.getMessage());

            try {
                Map<String, Object> params = new HashMap<>();
                params.put("uri", uri);

                // Can return a Struct with isError true instead of throwing; its keys come from
                // convertReadResourceResponse, not from McpResponseAdapter.
                Struct directResult = makeDirectHttpCall("resources/read", params);
                return directResult;

            } catch (Exception ex) {
                SERVER_LOG.error("Both MCP SDK and direct HTTP failed: " + ex.getMessage(), ex);
                // The thrown message carries the SDK failure, while the HTTP failure is only
                // logged.
                throw new MCPReadResourceException("Both MCP SDK and direct HTTP failed: " + mcpEx.getMessage());
            }
        }
    }

    // Sends a JSON-RPC request straight to the server URL, bypassing the SDK client
    private Struct makeDirectHttpCall(String method, Map<String, Object> params) throws Exception {
        // Generate request ID
        String requestId = generateDirectRequestId();

        // Build JSON-RPC request
        Map<String, Object> request = new HashMap<>();
        // The four JSON-RPC request members: protocol version, the id matched on reply, method
        // name and params.
        request.put("jsonrpc", "2.0");
        request.put("id", requestId);
        request.put("method", method);
        request.put("params", params);

        // Convert to JSON using Gson
        Gson gson = new Gson();
        String jsonRequest = gson.toJson(request);

        // Make HTTP call
        String jsonResponse = makeHttpPostRequest(this.serverUrl, jsonRequest);

        // Parse response
        @SuppressWarnings("unchecked")
        Map<String, Object> responseMap = gson.fromJson(jsonResponse, Map.class);

        // Convert response to Struct
        return convertJsonResponseToStruct(responseMap, requestId);
    }


    /**
     * Produces ids such as "direct-1", then "direct-2"; the server must echo each one back for the
     * check in convertJsonResponseToStruct.
     */
    private String generateDirectRequestId() {
        return "direct-" + requestIdCounter.getAndIncrement();
    }
    private String makeHttpPostRequest(String serverUrl, String jsonRequest) throws Exception {
        // A new HttpClient is created for each call, and send blocks until the whole body has been
        // read as a String.
        HttpClient client = HttpClient.newHttpClient();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(serverUrl))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("mcp-protocol-version", "2024-11-05")
                .POST(HttpRequest.BodyPublishers.ofString(jsonRequest))
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // Any status other than AIConstants.HTTP_STATUS_OK throws without reading the body, and
        // readResource then reports that both routes failed.
        if (response.statusCode() != AIConstants.HTTP_STATUS_OK) {
            throw new Exception("HTTP request failed with status: " + response.statusCode());
        }

        return response.body();
    }

    private Struct convertJsonResponseToStruct(Map<String, Object> responseMap, String expectedRequestId) {
        Struct result = new Struct();

        // Check ID - CRITICAL VALIDATION
        Object responseId = responseMap.get("id");
        // A reply without an id is rejected, because there is nothing to tie it to this request.
        if (responseId == null) {
            result.put("isError", true);
            result.put("error", "Response missing ID field");
            return result;
        }

        // Ids are compared as strings. Gson parses a JSON number as a Double, so only a string id
        // equal to the sent one, e.g. "direct-3", passes.
        if (!expectedRequestId.equals(responseId.toString())) {
            result.put("isError", true);
            result.put("error", "Response ID mismatch. Expected: " + expectedRequestId + ", Got: " + responseId);
            return result;
        }

        // Check for error first
        if (responseMap.containsKey("error")) {
            // Only the error's message member is copied; its code and any data are dropped.
            @SuppressWarnings("unchecked")
            Map<String, Object> error = (Map<String, Object>) responseMap.get("error");
            result.put("isError", true);
            result.put("error", error.get("message"));
            return result;
        }

        // Get result
        @SuppressWarnings("unchecked")
        Map<String, Object> mcpResult = (Map<String, Object>) responseMap.get("result");
        if (mcpResult == null) {
            result.put("isError", true);
            result.put("error", "No result in response");
            return result;
        }

        // Handle different types of results based on what was requested
        if (mcpResult.containsKey("contents")) {
            // This is a resources/read response
            return convertReadResourceResponse(mcpResult, result);
        } else {
            // resources/read is the only method sent, so a result without a contents member is
            // reported as an error.
            result.put("isError", true);
            result.put("error", "Expected contents in response");
            return result;
        }
    }
    private Struct convertReadResourceResponse(Map<String, Object> mcpResult, Struct result) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> contents = (List<Map<String, Object>>) mcpResult.get("contents");

        if (contents != null && !contents.isEmpty()) {
            // Only the first content entry is used; any further entries are ignored.
            Map<String, Object> content = contents.get(0);

            // Store the first content entry in the response struct
            result.put("uri", content.get("uri"));
            result.put("mimeType", content.get("mimeType"));
            // The text is stored under "data". An entry without a text member leaves data null
            // while type still says "text".
            result.put("data", content.get("text"));
            result.put("type", "text");
            result.put("isError", false);

            return result;
        } else {
            result.put("isError", true);
            result.put("error", "No contents in result");
            return result;
        }
    }


    public boolean isResourcesSupported() {
        try {
            // ListResourcesResult could be null if the server does not support resources
            McpSchema.ListResourcesResult result = mcpClient.listResources();
            // A non-null listing is the only sign of support; the resources themselves are not
            // examined here.
            return result != null;
        } catch (Exception ex) {
            // Exception could be thrown if the server does not support resources capability
            SERVER_LOG.error("Error checking if resources are supported: " + ex.getMessage(), ex);
            return false; // assume not supported
        }
    }

    public boolean isResourceReadable(String uri) {
        // A blank URI fails before any call to the server.
        if (uri == null || uri.trim().isEmpty()) return false;
        if (!isResourcesSupported()) {
            return false;
        }

        try {
            // listResources throws on failure, and the catch below turns that into false. The uri
            // itself is not trimmed for the match, so " a " does not match "a", while readResource
            // trims before calling.
            Struct resources = listResources();

            // Handle error case (when listResources returns error info)
            if (resources.containsKey("isError") && Boolean.TRUE.equals(resources.get("isError"))) {
                // A listing Struct that carries isError true is treated as unverifiable, not as a
                // match.
                SERVER_LOG.warn("Could not verify resource readability for '" + uri + "': " + resources.get("error"));
                return false;
            }

// Get resources list
@SuppressWarnings("unchecked")
List<Map<String, Object>> resourceList = (List<Map<String, Object>>) resources.get("resources");
// A listing without a "resources" entry means no URI can match.
if (resourceList == null) {
    return false;
}

            // Check if URI exists in list
            return resourceList.stream()
                    .anyMatch(resource -> uri.equals(resource.get("uri")));

        } catch (Exception ex) {
            SERVER_LOG.error("Error checking if resource '" + uri + "' is readable: " + ex.getMessage(), ex);
            return false;
        }
    }
}
