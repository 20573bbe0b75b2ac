/*
 * Holds one resource: its URI, a read handler, and descriptive fields with defaults, built either
 * from a CFML struct or from explicit values. The struct constructor demands a non-blank uri and
 * name plus a handler, and rejects a blank string handler. The explicit constructors demand only a
 * non-empty uri and a non-null handler, and derive the name from the URI's last segment when it is
 * null. toStruct and getResourceSchema expose the same fields and leave out size when it is
 * unknown. readContent returns a non-UDF handler's string form.
 */
package coldfusion.ai.mcp.server.resources;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.UDFMethod;

import java.util.HashMap;
import java.util.Map;

public class McpResourceDefinition {

    private static final String FIELD_URI = "uri";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_MIME_TYPE = "mimeType";
    private static final String FIELD_SIZE = "size";
    private static final String FIELD_READ_RESOURCE_HANDLER = "readResourceHandler";

    private static final String ERROR_RESOURCE_STRUCT_NULL = "Resource struct cannot be null";
    private static final String ERROR_URI_REQUIRED = "Resource URI is required";
    private static final String ERROR_HANDLER_REQUIRED = "readResourceHandler method is required";
    private static final String ERROR_URI_EMPTY = "Resource URI cannot be empty";
    private static final String ERROR_NO_READ_HANDLER = "No read handler defined for resource: ";
    private static final String ERROR_NO_FUSION_CONTEXT = "No FusionContext available for UDFMethod invocation";
    private static final String ERROR_NAME_REQUIRED = "Resource 'name' field is required and cannot be empty";
    private static final String DEFAULT_MIME_TYPE = "text/plain";
    private static final String DEFAULT_DESCRIPTION = "";
    private static final String UNKNOWN_RESOURCE_NAME = "Unknown Resource";

    private String uri;

    /**
     * Either a UDFMethod or any other object. readContent branches on which it is.
     */
    private Object readResourceHandler;

    private String name;

    private String title;

    private String description;

    private String mimeType;

    /**
     * Null means the size is unknown or unparseable, and both output maps then omit the key.
     */
    private Long size;

    /**
     * Required fields are checked in this order: uri, readResourceHandler, name. The first one
     * missing is logged and raised as IllegalArgumentException, so later fields are never
     * examined.
     */
    public McpResourceDefinition(coldfusion.runtime.Struct resourceStruct) {
        if (resourceStruct == null) {
            CFLogs.SERVER_LOG.error("MCP Resource Definition: " + ERROR_RESOURCE_STRUCT_NULL);
            throw new IllegalArgumentException(ERROR_RESOURCE_STRUCT_NULL);
        }

        Object uriObj = resourceStruct.get(FIELD_URI);
        if (uriObj == null || uriObj.toString().trim().isEmpty()) {
            CFLogs.SERVER_LOG.error("MCP Resource Definition: " + ERROR_URI_REQUIRED);
            throw new IllegalArgumentException(ERROR_URI_REQUIRED);
        }
        // The URI is stored trimmed, while the name below keeps any surrounding spaces even though
        // its emptiness check trims.
        this.uri = uriObj.toString().trim();

        Object handlerObj = resourceStruct.get(FIELD_READ_RESOURCE_HANDLER);
        if (handlerObj == null) {
            CFLogs.SERVER_LOG.error("MCP Resource Definition: " + ERROR_HANDLER_REQUIRED);
            throw new IllegalArgumentException(ERROR_HANDLER_REQUIRED);
        } else {
            // A non-string handler of any type is accepted as is. Only a String handler is
            // additionally rejected when blank.
            if (handlerObj instanceof String) {
                String handlerStr = (String) handlerObj;
                if (handlerStr.trim().isEmpty()) {
                    CFLogs.SERVER_LOG.error("MCP Resource Definition: " + ERROR_HANDLER_REQUIRED);
                    throw new IllegalArgumentException(ERROR_HANDLER_REQUIRED);
                }
            }
        }
        this.readResourceHandler = handlerObj;

        Object nameObj = resourceStruct.get(FIELD_NAME);
        if (nameObj == null || nameObj.toString().trim().isEmpty()) {
            CFLogs.SERVER_LOG.error("MCP Resource Definition: " + ERROR_NAME_REQUIRED);
            throw new IllegalArgumentException(ERROR_NAME_REQUIRED);
        }

        this.name = nameObj.toString();

        Object titleObj = resourceStruct.get(FIELD_TITLE);
        // Only a missing title falls back to the name. An empty title string is kept as empty.
        this.title = (titleObj != null) ? titleObj.toString() : this.name;

        Object descObj = resourceStruct.get(FIELD_DESCRIPTION);
        this.description = (descObj != null) ? descObj.toString() : DEFAULT_DESCRIPTION;

        Object mimeObj = resourceStruct.get(FIELD_MIME_TYPE);
        if (mimeObj != null) {
            // A blank mimeType, like a missing one, becomes text/plain.
            String mimeStr = mimeObj.toString().trim();
            this.mimeType = mimeStr.isEmpty() ? DEFAULT_MIME_TYPE : mimeStr;
        } else {
            this.mimeType = DEFAULT_MIME_TYPE;
        }

        Object sizeObj = resourceStruct.get(FIELD_SIZE);
        this.size = parseSize(sizeObj);
    }

    /**
     * Numbers are truncated by longValue, so 12.9 becomes 12. Strings are trimmed and parsed, so "
     * 42 " becomes 42. Text such as "abc" or "4.5" makes parseLong throw, which returns null
     * silently instead of failing construction.
     */
    private static Long parseSize(Object sizeObj) {
        if (sizeObj == null) {
            return null;
        }

        if (sizeObj instanceof Number) {
            return ((Number) sizeObj).longValue();
        }

        try {
            String sizeStr = sizeObj.toString().trim();
            return Long.parseLong(sizeStr);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Same as the full constructor with an unknown size.
     */
    public McpResourceDefinition(String uri, Object readResourceHandler, String name, String title, String description, String mimeType) {
        this(uri, readResourceHandler, name, title, description, mimeType, null);
    }

    /**
     * Fields are assigned before validation, so a null uri becomes "" and then throws. The default
     * name comes from the untrimmed uri argument. A title left null copies the resolved name, and
     * mimeType is trimmed or defaulted.
     */
    public McpResourceDefinition(String uri, Object readResourceHandler, String name, String title, String description, String mimeType, Long size) {
        this.uri = (uri != null) ? uri.trim() : "";
        this.readResourceHandler = readResourceHandler;
        this.name = (name != null) ? name : extractNameFromUri(uri);
        this.title = (title != null) ? title : this.name;
        this.description = (description != null) ? description : DEFAULT_DESCRIPTION;
        this.mimeType = (mimeType != null && !mimeType.trim().isEmpty()) ? mimeType.trim() : DEFAULT_MIME_TYPE;
        this.size = size;

        if (this.uri.isEmpty()) {
            CFLogs.SERVER_LOG.error("MCP Resource Definition: " + ERROR_URI_EMPTY);
            throw new IllegalArgumentException(ERROR_URI_EMPTY);
        }

        if (this.readResourceHandler == null) {
            CFLogs.SERVER_LOG.error("MCP Resource Definition: " + ERROR_HANDLER_REQUIRED);
            throw new IllegalArgumentException(ERROR_HANDLER_REQUIRED);
        }
    }

    public String readContent() throws Exception {
        if (readResourceHandler == null) {
            CFLogs.SERVER_LOG.error("MCP Resource Definition: " + ERROR_NO_READ_HANDLER + uri);
            throw new IllegalStateException(ERROR_NO_READ_HANDLER + uri);
        }

        coldfusion.runtime.Struct requestStruct = new coldfusion.runtime.Struct();
        requestStruct.put(FIELD_URI, uri);

        Object result = null;
        // A UDF handler needs a FusionContext on the current thread. Without one this throws
        // IllegalStateException rather than returning text.
        if (readResourceHandler instanceof UDFMethod) {
            FusionContext fusionContext = FusionContext.getCurrent();
            if (fusionContext == null) {
                CFLogs.SERVER_LOG.error("MCP Resource Definition: " + ERROR_NO_FUSION_CONTEXT);
                throw new IllegalStateException(ERROR_NO_FUSION_CONTEXT);
            }

            // The UDF itself is invoked by the registry, not here
            result = "UDFMethod handler - invocation handled by registry";
        } else {
            // Any other handler's string form is the content; a String handler returns its own
            // text.
            result = readResourceHandler.toString();
        }

        if (result == null) {
            return "";
        }

        return result.toString();
    }

    /**
     * Produces the same keys as getResourceSchema, but as a CFML Struct. Size is included only
     * when known.
     */
    public coldfusion.runtime.Struct toStruct() {
        coldfusion.runtime.Struct struct = new coldfusion.runtime.Struct();
        struct.put(FIELD_URI, uri);
        struct.put(FIELD_NAME, name);
        struct.put(FIELD_TITLE, title);
        struct.put(FIELD_DESCRIPTION, description);
        struct.put(FIELD_MIME_TYPE, mimeType);
        if (size != null) {
            struct.put(FIELD_SIZE, size);
        }
        return struct;
    }

    /**
     * Plain Java map of the descriptive fields. The handler is never exposed here or in toStruct.
     */
    public Map<String, Object> getResourceSchema() {
        Map<String, Object> schema = new HashMap<>();
        schema.put("uri", uri);
        schema.put("name", name);
        schema.put("title", title);
        schema.put("description", description);
        schema.put("mimeType", mimeType);
        if (size != null) {
            schema.put("size", size);
        }
        return schema;
    }

    public String getUri() {
        return uri;
    }

    public Object getReadResourceHandler() {
        return readResourceHandler;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Long getSize() {
        return size;
    }

    private String extractNameFromUri(String uri) {
        if (uri == null || uri.isEmpty()) {
            return UNKNOWN_RESOURCE_NAME;
        }
        String[] parts = uri.split("/");
        if (parts.length > 0) {
            String lastPart = parts[parts.length - 1];
            if (!lastPart.isEmpty()) {
                return lastPart;
            }
        }
        return uri;
    }
}
