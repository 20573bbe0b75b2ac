package coldfusion.ai.mcp.server.resources;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.mcp.utils.UdfInvocationUtil;
import coldfusion.ai.mcp.validation.McpParameterValidator;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry for MCP Resource definitions.
 *
 * This class manages the registration, retrieval, and invocation of MCP resources.
 * Resources represent any type of content that an MCP server can expose to clients,
 * such as text files, images, or structured data.
 */
public class McpResourceRegistry {

    private static final String FIELD_URI = "uri";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_MIME_TYPE = "mimeType";
    private static final String FIELD_SIZE = "size";
    private static final String FIELD_CONTENT = "content";
    private static final String FIELD_READ_RESOURCE_HANDLER = "readResourceHandler";

    private static final String ERROR_RESOURCE_NULL = "Resource cannot be null";
    private static final String ERROR_URI_NULL_OR_EMPTY = "Resource URI cannot be null or empty";
    private static final String ERROR_RESOURCE_NOT_FOUND = "Resource not found: ";
    private static final String ERROR_FAILED_TO_READ = "Failed to read resource ";
    private static final String ERROR_FAILED_TO_REGISTER = "Failed to register resource: ";
    private static final String ERROR_CONFIGS_NULL = "Resource configs array cannot be null";
    private static final String ERROR_CONFIG_NOT_STRUCT = "Resource config at index ";
    private static final String ERROR_CONFIG_MUST_BE_STRUCT = " must be a struct";
    private static final String ERROR_NO_HANDLER = "No handler provided for resource: ";
    private static final String ERROR_FIELD_MISSING = "Resource at index %d missing required '%s' field";
    private static final String ERROR_FIELD_EMPTY = "Resource at index %d has empty value for required '%s' field";
    private static final String ERROR_DUPLICATE_URI = "Duplicate URI '%s' found at index %d.";

    /**
     * Map of resource URIs to resource definitions.
     * Uses ConcurrentHashMap for thread-safe resource access during concurrent reads.
     */
    private final Map<String, McpResourceDefinition> resources;

    /**
     * Constructor initializes the empty resource registry.
     */
    public McpResourceRegistry() {
        this.resources = new ConcurrentHashMap<>();
    }

    /**
     * Registers a single resource in the registry.
     *
     * @param resource The resource to register
     * @throws AIExceptions.MCPResourceRegistrationException if resource is invalid
     */
    public void registerResource(McpResourceDefinition resource) throws AIExceptions.MCPResourceRegistrationException {
        if (resource == null) {
            CFLogs.SERVER_LOG.error("MCP Resource Registry: Resource cannot be null");
            throw new AIExceptions.MCPResourceRegistrationException(ERROR_RESOURCE_NULL);
        }

        String uri = resource.getUri();
        if (uri == null || uri.trim().isEmpty()) {
            CFLogs.SERVER_LOG.error("MCP Resource Registry: Resource URI cannot be null or empty");
            throw new AIExceptions.MCPResourceRegistrationException(ERROR_URI_NULL_OR_EMPTY);
        }

        try {
            resources.put(uri, resource);
            CFLogs.SERVER_LOG.debug("MCP Resource Registry: Registered resource: " + uri);
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("MCP Resource Registry: Failed to register resource: " + e.getMessage(), e);
            throw new AIExceptions.MCPResourceRegistrationException(ERROR_FAILED_TO_REGISTER + e.getMessage());
        }
    }

    /**
     * Registers multiple resources in the registry from an array of structs.
     *
     * Each struct must contain the keys uri, name and readResourceHandler, and may
     * contain title, description, mimeType and size.
     *
     * @param resourceConfigs Array of resource configuration structs
     * @throws AIExceptions.MCPResourceRegistrationException if any resource is invalid
     */
    public void registerResources(Array resourceConfigs) throws AIExceptions.MCPResourceRegistrationException {
        if (resourceConfigs == null) {
            CFLogs.SERVER_LOG.error("MCP Resource Registry: Resource configs array cannot be null");
            throw new AIExceptions.MCPResourceRegistrationException(ERROR_CONFIGS_NULL);
        }

        Set<String> seenUris = new HashSet<>();

        for (int i = 0; i < resourceConfigs.size(); i++) {
            Object configObj = resourceConfigs.get(i);

            if (!(configObj instanceof Struct)) {
                CFLogs.SERVER_LOG.error("MCP Resource Registry: Resource config at index " + (i + 1) + ERROR_CONFIG_MUST_BE_STRUCT);
                throw new AIExceptions.MCPResourceRegistrationException(ERROR_CONFIG_NOT_STRUCT + (i + 1) + ERROR_CONFIG_MUST_BE_STRUCT);
            }

            Struct resourceConfig = (Struct) configObj;

            try {
                validateResourceConfiguration(resourceConfig, i + 1);

                String uri = resourceConfig.get(FIELD_URI).toString().trim();
                if (seenUris.contains(uri)) {
                    // Sanitize the URI to prevent log injection by removing newline characters
                    final String safeUri = uri.replace("\r", "").replace("\n", "");
                    String msg = String.format(ERROR_DUPLICATE_URI, safeUri, i + 1);
                    CFLogs.SERVER_LOG.error("MCP Resource Registry: " + msg);
                    throw new AIExceptions.MCPResourceRegistrationException(msg);
                }
                seenUris.add(uri);

                // Create and register the resource
                McpResourceDefinition resource = new McpResourceDefinition(resourceConfig);
                registerResource(resource);

            } catch (AIExceptions.MCPResourceRegistrationException e) {
                throw e; // Re-throw validation errors as-is
            } catch (Exception e) {
                CFLogs.SERVER_LOG.error("MCP Resource Registry: Failed to register resource at index " + (i + 1) + ": " + e.getMessage(), e);
                throw new AIExceptions.MCPResourceRegistrationException(
                        "Failed to register resource at index " + (i + 1) + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns a Coldfusion Array containing all registered resources as Structs.
     *
     * @return A Coldfusion Array of resource Struct objects
     */
    public Array listResources() {
        Array resourceList = new Array();
        for (McpResourceDefinition resource : resources.values()) {
            resourceList.add(resource.toStruct());
        }
        CFLogs.SERVER_LOG.debug("MCP Resource Registry: Listed " + resourceList.size() + " resources");
        return resourceList;
    }

    /**
     * Validates a resource configuration struct.
     *
     * Ensures all required fields are present and have valid values.
     *
     * @param resourceConfig The resource configuration to validate
     * @param index The index of the resource (for error messages)
     */
    private void validateResourceConfiguration(Struct resourceConfig, int index) {
        // First check for unknown parameters
        validateResourceRegistrationParameters(resourceConfig, index);

        validateRequiredStringField(resourceConfig, FIELD_URI, index);
        validateRequiredStringField(resourceConfig, FIELD_NAME, index);

        Object mimeTypeValue = resourceConfig.get(FIELD_MIME_TYPE);
        if (mimeTypeValue != null) {
            String mimeTypeStr = mimeTypeValue.toString().trim();
            if (mimeTypeStr.isEmpty()) {
                String msg = String.format(ERROR_FIELD_EMPTY, index, FIELD_MIME_TYPE);
                CFLogs.SERVER_LOG.error("MCP Resource Registry: " + msg);
                throw new AIExceptions.MCPResourceRegistrationException(msg);
            }
        }

        // Validate readResourceHandler exists
        Object handler = resourceConfig.get(FIELD_READ_RESOURCE_HANDLER);
        if (handler == null) {
            String msg = String.format(ERROR_FIELD_MISSING, index, FIELD_READ_RESOURCE_HANDLER);
            CFLogs.SERVER_LOG.error("MCP Resource Registry: " + msg);
            throw new AIExceptions.MCPResourceRegistrationException(msg);
        }
        if (handler instanceof String) {
            String handlerStr = (String) handler;
            if (handlerStr.trim().isEmpty()) {
                String msg = String.format(ERROR_FIELD_EMPTY, index, FIELD_READ_RESOURCE_HANDLER);
                CFLogs.SERVER_LOG.error("MCP Resource Registry: " + msg);
                throw new AIExceptions.MCPResourceRegistrationException(msg);
            }
        }

        CFLogs.SERVER_LOG.debug("MCP Resource Registry: Resource configuration at index " + index + " validated successfully");
    }

    /**
     * Validates that a required string field exists and is not empty.
     *
     * @param resourceConfig The resource configuration struct
     * @param fieldName The field name to validate
     * @param index The index of the resource (for error messages)
     */
    private void validateRequiredStringField(Struct resourceConfig, String fieldName, int index) {
        Object value = resourceConfig.get(fieldName);
        if (value == null) {
            String msg = String.format(ERROR_FIELD_MISSING, index, fieldName);
            CFLogs.SERVER_LOG.error("MCP Resource Registry: " + msg);
            throw new AIExceptions.MCPResourceRegistrationException(msg);
        }

        String strValue = value.toString().trim();
        if (strValue.isEmpty()) {
            String msg = String.format(ERROR_FIELD_EMPTY, index, fieldName);
            CFLogs.SERVER_LOG.error("MCP Resource Registry: " + msg);
            throw new AIExceptions.MCPResourceRegistrationException(msg);
        }
    }

    /**
     * Validates that all parameters in a resource registration struct are recognized.
     *
     * @param resourceConfig The resource configuration struct to validate
     * @param index The resource index (for error messages)
     * @throws AIExceptions.MCPResourceRegistrationException if unknown parameters are found
     */
    private void validateResourceRegistrationParameters(Struct resourceConfig, int index) {
        String[] expectedParams = {
                FIELD_URI, FIELD_NAME, FIELD_TITLE, FIELD_DESCRIPTION,
                FIELD_MIME_TYPE, FIELD_SIZE, FIELD_READ_RESOURCE_HANDLER
        };

        try {
            McpParameterValidator.validateStructParameters(
                    resourceConfig,
                    expectedParams,
                    "Resource",
                    "at index " + index
            );
        } catch (RuntimeException e) {
            CFLogs.SERVER_LOG.error("MCP Resource Registry: " + e.getMessage());
            throw new AIExceptions.MCPResourceRegistrationException(e.getMessage());
        }
    }

    /**
     * Reads a resource by its URI and returns its content.
     *
     * The resource's readResourceHandler is invoked with a struct holding the URI.
     * A handler that is not a UDF is converted to a string and returned as the content.
     *
     * @param uri The URI of the resource to read
     * @return A result map with the uri, mimeType and text of the resource
     * @throws AIExceptions.MCPResourceReadException if resource is not found or handler fails
     */
    public Map<String, Object> readResource(String uri) throws AIExceptions.MCPResourceReadException {
        if (uri == null || uri.trim().isEmpty()) {
            CFLogs.SERVER_LOG.error("MCP Resource Registry: Resource URI cannot be null or empty");
            throw new AIExceptions.MCPResourceReadException(ERROR_URI_NULL_OR_EMPTY);
        }

        McpResourceDefinition resource = resources.get(uri);
        if (resource == null) {
            CFLogs.SERVER_LOG.error("MCP Resource Registry: " + ERROR_RESOURCE_NOT_FOUND + uri);
            throw new AIExceptions.MCPResourceReadException(ERROR_RESOURCE_NOT_FOUND + uri);
        }

        try {
            Object handler = resource.getReadResourceHandler();

            String content = invokeResourceHandler(handler, uri);

            Map<String, Object> response = new HashMap<>();
            response.put(FIELD_URI, uri);
            response.put(FIELD_MIME_TYPE, resource.getMimeType());
            response.put("text", content);

            CFLogs.SERVER_LOG.debug("MCP Resource Registry: Successfully read resource: " + uri);
            return response;

        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("MCP Resource Registry: " + ERROR_FAILED_TO_READ + uri + ": " + e.getMessage(), e);
            throw new AIExceptions.MCPResourceReadException(ERROR_FAILED_TO_READ + uri + ": " + e.getMessage(), e);
        }
    }

    /**
     * Invokes a resource's handler function with the URI as a parameter.
     *
     * The handler receives a struct whose "uri" key holds the URI of the resource.
     *
     * @param handler The handler (UDF or other value)
     * @param uri The URI of the resource being read
     * @return The resource content as a string
     * @throws Exception if handler execution fails
     */
    private String invokeResourceHandler(Object handler, String uri) throws Exception {
        if (handler == null) {
            CFLogs.SERVER_LOG.error("MCP Resource Registry: " + ERROR_NO_HANDLER + uri);
            throw new IllegalStateException(ERROR_NO_HANDLER + uri);
        }

        // Create the request struct for the handler: {uri}
        Struct requestStruct = new Struct();
        requestStruct.put(FIELD_URI, uri);

        if (handler instanceof UDFMethod) {
            UDFMethod handlerUdfMethod = (UDFMethod) handler;

            return (String) UdfInvocationUtil.invokeUdfMethod(handlerUdfMethod, requestStruct);
        }

        // Fallback for non-UDF handlers: the handler's string form is used as the content
        CFLogs.SERVER_LOG.warn("MCP Resource Registry: Using fallback handler for resource: " + uri);
        return handler.toString();
    }

    /**
     * Checks if a resource exists for a given URI.
     *
     * @param uri The URI to search for
     * @return true if a resource exists for this URI, false otherwise
     */
    public boolean hasResource(String uri) {
        return uri != null && resources.containsKey(uri);
    }

    /**
     * Returns the total number of registered resources.
     *
     * @return The count of resources in the registry
     */
    public int getResourceCount() {
        return resources.size();
    }

    /**
     * Returns the resources as a Coldfusion Array (alias for listResources).
     *
     * @return An Array of all registered resources
     */
    public Array toArray() {
        return listResources();
    }

    /**
     * Returns the resource schemas for all registered resources.
     *
     * @return A list of resource schemas
     */
    public List<Map<String, Object>> getResourceSchemas() {
        List<Map<String, Object>> schemas = new ArrayList<>();
        for (McpResourceDefinition resource : resources.values()) {
            schemas.add(resource.getResourceSchema());
        }
        return schemas;
    }

    /**
     * Clears all registered resources from the registry.
     */
    public void clear() {
        resources.clear();
        CFLogs.SERVER_LOG.debug("MCP Resource Registry: Cleared all resources");
    }
}
