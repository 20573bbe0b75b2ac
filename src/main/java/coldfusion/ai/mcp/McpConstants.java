/*
 * Holds the string and integer constants shared by the MCP code. These cover JSON keys for tool,
 * resource, prompt and JSON-RPC messages, JSON-RPC method names and error codes, message prefixes
 * meant to have a detail appended, server and capability defaults, and JSON Schema and ColdFusion
 * type names. Every member is a compile-time constant that Java inlines into the classes using it,
 * so changing a value needs those classes recompiled. Several constants share one value: they
 * match as keys, but each is edited on its own.
 */
package coldfusion.ai.mcp;

/**
 * Constants used throughout the MCP system.
 */
public class McpConstants {
	// Common property names
	public static final String NAME = "name";
	public static final String TITLE = "title";
	public static final String ARGUMENTS = "arguments";
	public static final String CFC = "cfc";
	public static final String CFC_METHOD = "method";
	/**
	 * This message quotes the same key as CFC, so the two should change together.
	 */
	public static final String TOOL_PARAMS_MISSING = "toolParams struct must contain 'cfc'.";

	// Tool specific constants
	public static final String LIST_TOOLS = "listTools";
	/**
	 * TYPE equals SCHEMA_TYPE, TEXT equals CONTENT_TYPE_TEXT, and DESCRIPTION equals
	 * SCHEMA_DESCRIPTION.
	 */
	public static final String IS_ERROR = "isError";
	public static final String CONTENT = "content";
	public static final String TYPE = "type";
	public static final String TEXT = "text";
	public static final String DATA = "data";
	public static final String MIME_TYPE = "mimeType";
	public static final String LINK = "link";
	public static final String DESCRIPTION = "description";
	public static final String INPUT_SCHEMA = "inputSchema";
	/**
	 * TOOLS equals CAPABILITY_TOOLS, as PROMPTS and RESOURCES equal their CAPABILITY_
	 * counterparts.
	 */
	public static final String TOOLS = "tools";
	
	// Transport constants
	public static final String HTTP = "http";
	public static final String STDIO = "stdio";
	
	// Resource constants
	public static final String URI = "uri";
	public static final String UNKNOWN = "unknown";
	public static final String BINARY = "binary";
	public static final String SIZE = "size";
	public static final String ROLE = "role";
	public static final String PROMPTS = "prompts";
	public static final String RESOURCES = "resources";
	public static final String MESSAGES = "messages";

	// Response constants
	public static final String ERROR = "error";
	public static final String FALLBACK = "fallback";
	public static final String MESSAGE = "message";

	// MCP feature constants
	public static final String MCP_FEATURE_TOOLS = "Tools";
	public static final String MCP_FEATURE_RESOURCES = "Resources";
	public static final String MCP_FEATURE_PROMPTS = "Prompts";

	// JSON-RPC constants
	public static final String JSONRPC = "jsonrpc";
	/**
	 * This is the value that goes with the JSONRPC key in a JSON-RPC 2.0 envelope.
	 */
	public static final String JSONRPC_VERSION = "2.0";
	public static final String JSONRPC_ID = "id";
	public static final String JSONRPC_METHOD = "method";
	public static final String JSONRPC_PARAMS = "params";
	public static final String JSONRPC_RESULT = "result";
	public static final String JSONRPC_CODE = "code";
	public static final String JSONRPC_MESSAGE = "message";
	
	// Method constants
	public static final String METHOD_INITIALIZE = "initialize";
	public static final String METHOD_NOTIFICATION_INITIALIZED = "notifications/initialized";
	public static final String METHOD_NOTIFICATION_MESSAGE = "notifications/message";
	public static final String METHOD_TOOLS_LIST = "tools/list";
	public static final String METHOD_TOOLS_CALL = "tools/call";
	public static final String METHOD_PROMPTS_LIST = "prompts/list";
	public static final String METHOD_PROMPTS_GET = "prompts/get";
	public static final String METHOD_RESOURCES_LIST = "resources/list";
	public static final String METHOD_RESOURCES_READ = "resources/read";
	
	// Error codes and messages
	public static final int ERROR_INVALID_REQUEST = -32600;
	public static final int ERROR_METHOD_NOT_FOUND = -32601;
	public static final int ERROR_INVALID_PARAMS = -32602;
	public static final int ERROR_INTERNAL_ERROR = -32603;
	/**
	 * Both -32000 and -32002 lie in the -32000 to -32099 range that JSON-RPC 2.0 leaves for
	 * server-defined errors.
	 */
	public static final int ERROR_METHOD_NOT_ALLOWED = -32000;
	public static final int ERROR_RESOURCE_NOT_FOUND = -32002;
	
	public static final String ERROR_MSG_INVALID_REQUEST = "Invalid Request: The JSON sent does not conform to a valid Request object structure.";
	/**
	 * Prefixes ending in ": " expect a detail appended, e.g. ERROR_MSG_METHOD_NOT_FOUND +
	 * "foo/bar" gives "Method not found: foo/bar"; ERROR_MSG_INVALID_REQUEST is complete on its
	 * own.
	 */
	public static final String ERROR_MSG_METHOD_NOT_FOUND = "Method not found: ";
	public static final String ERROR_MSG_INVALID_PARAMS = "Invalid params: ";
	public static final String ERROR_MSG_INTERNAL_ERROR = "Internal error: ";
	public static final String ERROR_MSG_TOOL_EXECUTION = "Error executing tool: ";
	public static final String ERROR_MSG_RESOURCE_NOT_FOUND = "Resource not found: ";
	
	// Default values
	public static final String DEFAULT_NULL = "null";
	public static final String DEFAULT_NO_RESULT = "No result returned";
	
	// Protocol-specific constants
	public static final String PROTOCOL_VERSION = "2025-03-26";
	public static final String PROTOCOL_VERSION_KEY = "protocolVersion";
	public static final String DIRECT_REQUEST_PREFIX = "direct-";
	public static final String CONTENTS = "contents";
	public static final String ERROR_ID_MISSING = "Response missing ID field";
	/**
	 * ERROR_ID_MISMATCH and ERROR_GOT bracket two IDs, e.g. expected 7 and got 8 reads "Response
	 * ID mismatch. Expected: 7, Got: 8".
	 */
	public static final String ERROR_ID_MISMATCH = "Response ID mismatch. Expected: ";
	public static final String ERROR_GOT = ", Got: ";
	public static final String ERROR_NO_CONTENTS = "No contents in result";
	public static final String ERROR_NO_RESULT = "No result in response";
	
	// Capability and server information
	public static final String SERVER_NAME = "name";
	public static final String SERVER_VERSION = "version";
	public static final String SERVER_INFO = "serverInfo";
	public static final String DEFAULT_SERVER_NAME = "coldfusion-mcp-server";
	public static final String DEFAULT_SERVER_VERSION = "1.0.0";
	public static final String CAPABILITIES = "capabilities";
	public static final String CAPABILITY_TOOLS = "tools";
	public static final String CAPABILITY_PROMPTS = "prompts";
	public static final String CAPABILITY_RESOURCES = "resources";
	public static final String CAPABILITY_LOGGING = "logging";
	public static final String CAPABILITY_LIST_CHANGED = "listChanged";
	
	// Content types
	public static final String CONTENT_TYPE_TEXT = "text";
	
	// JSON Schema properties
	public static final String SCHEMA_TYPE = "type";
	/**
	 * CF_TYPE_NUMBER, CF_TYPE_BOOLEAN, CF_TYPE_ARRAY and CF_TYPE_OBJECT equal the matching schema
	 * type strings here.
	 */
	public static final String SCHEMA_OBJECT = "object";
	public static final String SCHEMA_STRING = "string";
	public static final String SCHEMA_NUMBER = "number";
	public static final String SCHEMA_BOOLEAN = "boolean";
	public static final String SCHEMA_ARRAY = "array";
	public static final String SCHEMA_PROPERTIES = "properties";
	public static final String SCHEMA_REQUIRED = "required";
	public static final String SCHEMA_DESCRIPTION = "description";

	// Schema Default
	public static final String SCHEMA_DEFAULT = "default";

	public static final String TEMPLATE = "template";
	
	// Constants for types and values

	public static final String TRUE_STRING = "true";
	public static final String USER_ROLE = "user";
	public static final String NULL_STRING = "null";
	
	// Strings for error messages
	public static final String TOOL_EXECUTION_FAILED_MESSAGE = "Tool execution failed. Please try again later.";
	public static final String NO_RESULT_RETURNED = "No result returned";
	
	// ColdFusion specific values
	public static final String CF_HINT = "HINT";
	public static final String CF_RETURN = "RETURN";
	
	// MCP type mapping values
	public static final String CF_TYPE_NUMERIC = "numeric";
	public static final String CF_TYPE_NUMBER = "number";
	public static final String CF_TYPE_BOOLEAN = "boolean";
	public static final String CF_TYPE_ARRAY = "array";
	public static final String CF_TYPE_STRUCT = "struct";
	public static final String CF_TYPE_OBJECT = "object";
	public static final String CF_TYPE_DATE = "date";
	public static final String CF_TYPE_QUERY = "query";
	public static final String CF_TYPE_ANY = "any";
	
	// Description values
	public static final String TOOL_DESCRIPTION_TEMPLATE = "ColdFusion tool: ";
	public static final String ARGUMENT_DESCRIPTION_TEMPLATE = "Arguments for ";
	public static final String PARAMETER_DESCRIPTION_TEMPLATE = "Parameter: ";
}
