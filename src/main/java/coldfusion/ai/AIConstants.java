/*
 * Holds the string keys, messages, limits and codes that the AI module shares for MCP JSON-RPC
 * traffic, transport and server configuration, chat-model parameters, chat-memory caching,
 * streaming, guardrails, graph execution and monitoring. Most members are public static final
 * Strings or numbers with no behavior. Several are declared as aliases of earlier fields, such as
 * TRANSPORT_TYPE_HTTP = HTTP, so editing the base value also changes every alias. Distinct names
 * often carry identical text: NAME, SERVER_NAME and TOOLS_CHANGE_NAME are all "name", so any of
 * them reads the same map entry. The only logic is a private helper that runs during class
 * initialization to build the case-insensitive, read-only THINKING_TYPE_ALLOWED_VALUES set.
 */
package coldfusion.ai;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Centralized constants for the AI module.
 * Consolidates commonly used string literals found across multiple classes.
 */
public class AIConstants {

    // Common keys used across multiple classes
    public static final String NAME = "name";
    public static final String TITLE = "title";
    public static final String ARGUMENTS = "arguments";
    public static final String CFC = "cfc";
    public static final String CFC_METHOD = "method";
    /**
     * Full error sentence that quotes the key 'cfc' by hand rather than building it from CFC, so
     * renaming CFC leaves this text out of step unless both are edited together.
     */
    public static final String TOOL_PARAMS_MISSING = "toolParams struct must contain 'cfc'.";

    // MCP Keys
    public static final String LIST_TOOLS = "listTools";
    // Tool execution result keys (MCP protocol)
    public static final String IS_ERROR = "isError";
    /**
     * CONTENT, TYPE and TEXT also seed CONTENT_TYPE_TEXT and SCHEMA_TYPE further down, so a change
     * here moves those aliases as well.
     */
    public static final String CONTENT = "content";
    public static final String TYPE = "type";
    public static final String TEXT = "text";
    public static final String SUCCESS = "success";
    public static final String DATA = "data";
    public static final String MIME_TYPE = "mimeType";
    public static final String LINK = "link";

    /**
     * SCHEMA_DESCRIPTION is defined as this field, so tool metadata and JSON Schema properties
     * both use the key "description".
     */
    public static final String DESCRIPTION = "description";
    public static final String INPUT_SCHEMA = "inputSchema";
    public static final String OUTPUT_SCHEMA = "outputSchema";
    public static final String TOOLS = "tools";
    /**
     * HTTP, STDIO and UNKNOWN are reused as TRANSPORT_TYPE_HTTP, TRANSPORT_TYPE_STDIO and
     * TRANSPORT_TYPE_UNKNOWN, so the lowercase text here is the value those transport-type aliases
     * carry.
     */
    public static final String HTTP = "http";
    public static final String STDIO = "stdio";
    public static final String URI = "uri";
    public static final String UNKNOWN = "unknown";
    public static final String BINARY = "binary";
    public static final String SIZE = "size";
    public static final String ROLE = "role";
    public static final String PROMPTS = "prompts";
    public static final String RESOURCES = "resources";
    public static final String ROOTS = "roots";
    public static final String MESSAGES = "messages";
    /**
     * ERROR carries the same text as ERROR_PARAM in the streaming block, so either constant reads
     * the same "error" entry.
     */
    public static final String ERROR = "error";
    public static final String FALLBACK = "fallback";
    public static final String MESSAGE = "message";


    // MCP feature names
    public static final String MCP_FEATURE_TOOLS = "Tools";
    /**
     * These feature names are capitalized, unlike the lowercase capability keys CAPABILITY_TOOLS,
     * CAPABILITY_PROMPTS and CAPABILITY_RESOURCES, so the two sets are not interchangeable in
     * case-sensitive lookups.
     */
    public static final String MCP_FEATURE_RESOURCES = "Resources";
    public static final String MCP_FEATURE_PROMPTS = "Prompts";

    // JSON-RPC field names and values
    public static final String JSONRPC = "jsonrpc";
    /**
     * JSON-RPC 2.0 requires the "jsonrpc" member of every request and response to be exactly
     * "2.0".
     */
    public static final String JSONRPC_VERSION = "2.0";
    public static final String JSONRPC_ID = "id";
    /**
     * Same text as CFC_METHOD ("method"), but different from the uppercase METHOD constant used
     * for AI service parameters.
     */
    public static final String JSONRPC_METHOD = "method";
    public static final String JSONRPC_PARAMS = "params";
    public static final String JSONRPC_RESULT = "result";
    public static final String JSONRPC_CODE = "code";
    public static final String JSONRPC_MESSAGE = "message";

    // JSON-RPC method names
    public static final String METHOD_INITIALIZE = "initialize";
    /**
     * Under JSON-RPC 2.0, a notification carries no "id" member and receives no response, unlike
     * the request methods listed after these two.
     */
    public static final String METHOD_NOTIFICATION_INITIALIZED = "notifications/initialized";
    public static final String METHOD_NOTIFICATION_MESSAGE = "notifications/message";
    public static final String METHOD_TOOLS_LIST = "tools/list";
    public static final String METHOD_TOOLS_CALL = "tools/call";
    public static final String METHOD_PROMPTS_LIST = "prompts/list";
    public static final String METHOD_PROMPTS_GET = "prompts/get";
    public static final String METHOD_RESOURCES_LIST = "resources/list";
    public static final String METHOD_RESOURCES_READ = "resources/read";

    // JSON-RPC error codes
    public static final int ERROR_INVALID_REQUEST = -32600;
    /**
     * Codes -32600 to -32603 are the predefined JSON-RPC 2.0 errors for an invalid request, an
     * unknown method, bad params and an internal failure.
     */
    public static final int ERROR_METHOD_NOT_FOUND = -32601;
    public static final int ERROR_INVALID_PARAMS = -32602;
    public static final int ERROR_INTERNAL_ERROR = -32603;
    /**
     * -32002 lies in the -32000 to -32099 band that JSON-RPC 2.0 leaves for implementation-defined
     * server errors.
     */
    public static final int ERROR_RESOURCE_NOT_FOUND = -32002;


    // JSON-RPC Error messages
    public static final String ERROR_MSG_INVALID_REQUEST =
        "Invalid Request: The JSON sent does not conform to a valid Request object structure.";
    /**
     * These prefixes end in ": " so a detail can be appended directly, for example "Method not
     * found: " + "tools/run" gives "Method not found: tools/run".
     */
    public static final String ERROR_MSG_METHOD_NOT_FOUND = "Method not found: ";
    public static final String ERROR_MSG_INVALID_PARAMS = "Invalid params: ";
    public static final String ERROR_MSG_INTERNAL_ERROR = "Internal error: ";
    public static final String ERROR_MSG_TOOL_EXECUTION = "Error executing tool: ";
    public static final String ERROR_MSG_RESOURCE_NOT_FOUND = "Resource not found: ";

    // Common default values
    public static final String DEFAULT_NULL = "null";

    // Streaming
    public static final String STREAMING_HANDLER = "STREAMINGHANDLER";
    /**
     * Callback names as written, in mixed case; STREAMING_HANDLER above is all uppercase, so
     * lookups that depend on case must use the exact constant.
     */
    public static final String ON_PARTIAL_RESPONSE = "onPartialResponse";
    public static final String ON_COMPLETE_RESPONSE = "onCompleteResponse";
    public static final String ON_ERROR = "onError";
    public static final String PARTIAL_RESPONSE = "partialResponse";
    /**
     * Despite the name COMPLETE_RESPONSE, the key text is "response", not "completeResponse".
     */
    public static final String COMPLETE_RESPONSE = "response";
    public static final String ERROR_PARAM = "error";
    /**
     * Same text as NO_RESULT_RETURNED, which is declared separately further down.
     */
    public static final String DEFAULT_NO_RESULT = "No result returned";

    // JSON-RPC and protocol version
    public static final String PROTOCOL_VERSION = "2025-03-26";
    /**
     * PROTOCOL_VERSION and LATEST_PROTOCOL_VERSION hold the same literal in two separate
     * declarations, so an update must edit both.
     */
    public static final String PROTOCOL_VERSION_KEY = "protocolVersion";
    /**
     * SERVER_NAME repeats the text of NAME, so server info and tool entries share the key "name".
     */
    public static final String SERVER_NAME = "name";
    public static final String SERVER_VERSION = "version";
    public static final String SERVER_INFO = "serverInfo";
    /**
     * Default identities for the server and client; each pairs a name with the version string
     * "1.0.0".
     */
    public static final String DEFAULT_SERVER_NAME = "coldfusion-mcp-server";
    public static final String DEFAULT_SERVER_VERSION = "1.0.0";
    public static final String DEFAULT_CLIENT_NAME = "coldfusion-mcp-client";
    public static final String DEFAULT_CLIENT_VERSION = "1.0.0";

    // MCP capability keys used in initialize response
    public static final String CAPABILITIES = "capabilities";
    /**
     * These capability keys match TOOLS, PROMPTS and RESOURCES, and CAPABILITY_ROOTS below matches
     * ROOTS, all in lowercase.
     */
    public static final String CAPABILITY_TOOLS = "tools";
    public static final String CAPABILITY_PROMPTS = "prompts";
    public static final String CAPABILITY_RESOURCES = "resources";
    public static final String CAPABILITY_LOGGING = "logging";
    // Server configuration keys
    public static final String CONFIG_RELOAD_CONFIG_ON_PAGE_REFRESH = "reloadConfigOnPageRefresh";
    /**
     * Camel-case server configuration keys; their spelling must match the keys written in the
     * configuration struct exactly.
     */
    public static final String CONFIG_CFC_CACHING = "cfcCaching";
    public static final String CONFIG_CORS_ENABLED = "corsEnabled";
    public static final String CONFIG_CORS_ALLOWED_ORIGINS = "corsAllowedOrigins";
    /**
     * In CORS, an Access-Control-Allow-Origin value of "*" admits requests from any origin.
     */
    public static final String CORS_WILDCARD_ALL = "*";
    /**
     * Key for a configured body limit; the constant MAX_MCP_BODY_SIZE defined below is 4 * 1024 *
     * 1024 = 4,194,304 bytes.
     */
    public static final String CONFIG_MAX_REQUEST_BODY_SIZE = "maxRequestBodySize";
    public static final String CAPABILITY_LIST_CHANGED = "listChanged";
    public static final String CAPABILITY_SAMPLING = "sampling";
    public static final String CAPABILITY_ELICITATION = "elicitation";
    public static final String CAPABILITY_ROOTS = "roots";
    public static final String CLIENT_INFO = "clientInfo";

    // Client configuration keys (for stdio clients)
    public static final String CONFIG_FILE = "configFile";
    /**
     * Keys for the stdio client settings; the constants carry no units, so whatever reads them
     * decides what the numbers mean.
     */
    public static final String INITIALIZATION_TIMEOUT = "initializationTimeout";
    public static final String REQUEST_TIMEOUT = "requestTimeout";

    // Transport configuration keys (shared by server and client)
    public static final String TRANSPORT = "transport";
    /**
     * TRANSPORT_TYPE repeats the text "type" as a separate literal rather than aliasing TYPE, so
     * the two can drift apart if one is edited.
     */
    public static final String TRANSPORT_TYPE = "type";
    public static final String TRANSPORT_URL = "url";
    public static final String TRANSPORT_HEADERS = "headers";
    public static final String TRANSPORT_COMMAND = "command";
    public static final String TRANSPORT_ARGS = "args";
    public static final String TRANSPORT_ENV = "env";
    /**
     * Key naming the list of allowed commands inside a transport's configuration.
     */
    public static final String TRANSPORT_COMMAND_WHITELIST = "commandWhitelist";

    // Transport types
    public static final String TRANSPORT_TYPE_HTTP = HTTP;
    /**
     * Aliases of HTTP, STDIO and UNKNOWN; the same objects are referenced, so these cannot differ
     * from the base values.
     */
    public static final String TRANSPORT_TYPE_STDIO = STDIO;
    public static final String TRANSPORT_TYPE_UNKNOWN = UNKNOWN;

    // Content types
    public static final String CONTENT_TYPE_TEXT = TEXT;

    // JSON Schema types
    public static final String SCHEMA_TYPE = TYPE;
    /**
     * These are the JSON Schema type keywords for objects, strings, numbers, booleans and arrays.
     */
    public static final String SCHEMA_OBJECT = "object";
    public static final String SCHEMA_STRING = "string";
    public static final String SCHEMA_NUMBER = "number";
    public static final String SCHEMA_BOOLEAN = "boolean";
    public static final String SCHEMA_ARRAY = "array";
    public static final String SCHEMA_PROPERTIES = "properties";
    public static final String SCHEMA_REQUIRED = "required";
    public static final String SCHEMA_DESCRIPTION = DESCRIPTION;
    /**
     * JSON Schema keyword for a property's default value.
     */
    public static final String SCHEMA_DEFAULT = "default";
    public static final String TEMPLATE = "template";
    
    // String constants for common values
    public static final String TRUE_STRING = "true";
    public static final String USER_ROLE = "user";
    /**
     * NULL_STRING and DEFAULT_NULL both hold the four-letter text "null", not a Java null
     * reference.
     */
    public static final String NULL_STRING = "null";
    /**
     * A fixed, generic user-facing message that carries no error detail.
     */
    public static final String TOOL_EXECUTION_FAILED_MESSAGE = "Tool execution failed. Please try again later.";
    public static final String NO_RESULT_RETURNED = "No result returned";
    
    // HTTP Headers
    public static final String ACCEPT_JSON = "application/json";
    /**
     * ACCEPT_JSON and CONTENT_TYPE_JSON carry the same media type; one is meant for the Accept
     * header and the other for Content-Type.
     */
    public static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Written in lowercase; HTTP header names are case-insensitive, so this matches the header
     * however a client capitalizes it.
     */
    public static final String MCP_PROTOCOL_VERSION_HEADER = "mcp-protocol-version";

   // MCP Protocol versions
    public static final String LATEST_PROTOCOL_VERSION = "2025-03-26";
    /**
     * Older protocol version kept for fallback; both it and LATEST_PROTOCOL_VERSION appear in
     * SUPPORTED_MCP_PROTOCOL_VERSIONS, so each passes a membership check against that list.
     */
    public static final String DEFAULT_MCP_PROTOCOL_VERSION = "2024-11-05"; // Fallback for compatibility
    public static final String PROTOCOL = "protocol";
    public static final String PROTOCOL_MCP = "MCP";
    public static final String REGISTERED = "registered";
    /**
     * Plain-text notice whose wording directs clients to send JSON-RPC with HTTP_METHOD_POST.
     */
    public static final String MCP_SERVER_RUNNING_MESSAGE = "MCP Server is running. Use POST for JSON-RPC requests.";

    /**
     * Standard HTTP success status.
     */
    public static final int HTTP_STATUS_OK = 200;

    // Supported protocol versions for backward compatibility checking
    public static final String[] SUPPORTED_MCP_PROTOCOL_VERSIONS = {
        "2025-03-26",
        "2025-11-25",
        "2025-06-18",
        "2024-11-05",
        "2024-10-07"
    };

    // Message size limit
    public static final int MAX_MCP_MESSAGE_SIZE = 4 * 1024 * 1024; // 4MB default

    // Request body size limit (same as message size)
    public static final int MAX_MCP_BODY_SIZE = MAX_MCP_MESSAGE_SIZE;

    // HTTP method constants
    public static final String HTTP_METHOD_POST = "POST";
    /**
     * OPTIONS is the method browsers use for CORS preflight requests, which the CORS headers below
     * answer.
     */
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_OPTIONS = "OPTIONS";

    // HTTP header names
    public static final String HTTP_HEADER_ACCEPT = "Accept";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

    // CORS headers
    public static final String CORS_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    /**
     * Standard CORS response header names; Access-Control-Max-Age takes a number of seconds.
     */
    public static final String CORS_ALLOW_METHODS = "Access-Control-Allow-Methods";
    public static final String CORS_ALLOW_HEADERS = "Access-Control-Allow-Headers";
    public static final String CORS_MAX_AGE = "Access-Control-Max-Age";

    // Basic Auth configuration keys (server/client)
    public static final String CONFIG_BASIC_AUTH = "basicAuth";
    /**
     * Keys nested under the basicAuth configuration entry.
     */
    public static final String BASIC_AUTH_USERNAME = "username";
    public static final String BASIC_AUTH_PASSWORD = "password";

    // HTTP Authentication headers
    public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    /**
     * Includes the trailing space, so the Authorization value is this scheme followed directly by
     * the Base64 of "username:password".
     */
    public static final String BASIC_AUTH_SCHEME = "Basic ";
    public static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
    /**
     * The escaped quotes produce the header value Basic realm="MCP Server", which a 401 response
     * sends in WWW-Authenticate.
     */
    public static final String BASIC_AUTH_REALM = "Basic realm=\"MCP Server\"";

    // HTTP status codes
    public static final int HTTP_STATUS_UNAUTHORIZED = 401;
    /**
     * Standard HTTP statuses for bad credentials (401), a refused request (403) and an oversized
     * body (413).
     */
    public static final int HTTP_STATUS_FORBIDDEN = 403;
    public static final int HTTP_STATUS_PAYLOAD_TOO_LARGE = 413;

    // Security error messages
    public static final String ERROR_MSG_UNAUTHORIZED = "Unauthorized: Invalid credentials";
    /**
     * Format pattern with one %d; String.format with MAX_MCP_BODY_SIZE yields "Request body too
     * large. Maximum allowed: 4194304 bytes".
     */
    public static final String ERROR_MSG_PAYLOAD_TOO_LARGE = "Request body too large. Maximum allowed: %d bytes";

    // ColdFusion specific keys
    public static final String CF_HINT = "HINT";
    /**
     * Uppercase ColdFusion metadata keys, distinct from the lowercase JSON keys elsewhere in this
     * class.
     */
    public static final String CF_RETURN = "RETURN";

    // ColdFusion data types
    public static final String CF_TYPE_NUMERIC = "numeric";
    /**
     * Both "numeric" and "number" are listed, so a type mapping that handles one must handle the
     * other too.
     */
    public static final String CF_TYPE_NUMBER = "number";
    public static final String CF_TYPE_BOOLEAN = "boolean";
    public static final String CF_TYPE_ARRAY = "array";
    public static final String CF_TYPE_STRUCT = "struct";
    public static final String CF_TYPE_OBJECT = "object";
    public static final String CF_TYPE_DATE = "date";
    public static final String CF_TYPE_QUERY = "query";
    public static final String CF_TYPE_ANY = "any";

    // Descriptive constants
    public static final String TOOL_DESCRIPTION_TEMPLATE = "ColdFusion tool: ";
    /**
     * Each prefix ends with ": " or a space, so "ColdFusion tool: " + "getUser" reads "ColdFusion
     * tool: getUser".
     */
    public static final String ARGUMENT_DESCRIPTION_TEMPLATE = "Arguments for ";
    public static final String PARAMETER_DESCRIPTION_TEMPLATE = "Parameter: ";

    // AI Model Providers
    public static final String OPEN_AI = "openai";
    /**
     * Lowercase provider identifiers; PROVIDER_NAME_* below holds the display names for messages.
     */
    public static final String OLLAMA = "ollama";
    public static final String MISTRAL = "mistral";
    public static final String MINI_LM = "mini_lm";
    public static final String AZURE_OPENAI = "azureopenai";
    public static final String ANTHROPIC = "anthropic";
    public static final String GEMINI = "gemini";

    // API Base URLs
    public static final String OPEN_AI_BASE_URL = "https://api.openai.com/v1";
    /**
     * Base URLs have no trailing slash, so any appended path must begin with "/".
     */
    public static final String OLLAMA_BASE_URL = "http://localhost:11434";
    public static final String MISTRAL_BASE_URL = "https://api.mistral.ai/v1";
    public static final String ANTHROPIC_BASE_URL = "https://api.anthropic.com/v1";

    /**
     * Each takes one %s, for example String.format(PROVIDER_REQUIRE_API_KEY, PROVIDER_NAME_OPENAI)
     * gives "OpenAI chat model requires apiKey".
     */
    public static final String PROVIDER_REQUIRE_API_KEY = "%s chat model requires apiKey";
    public static final String PROVIDER_REQUIRE_MODEL_NAME = "%s chat model requires modelName";
    public static final String PROVIDER_REQUIRE_ENDPOINT = "%s chat model requires endpoint (baseUrl)";
    public static final String PROVIDER_REQUIRE_DEPLOYMENT_NAME = "%s chat model requires deployment name (modelName)";
    public static final String PROVIDER_NAME_OPENAI = "OpenAI";
    public static final String PROVIDER_NAME_MISTRAL = "Mistral AI";
    public static final String PROVIDER_NAME_AZURE_OPENAI = "Azure OpenAI";
    public static final String PROVIDER_NAME_ANTHROPIC = "Anthropic";
    public static final String PROVIDER_NAME_GEMINI = "Google AI Gemini";
    /**
     * Uppercase label with an underscore, unlike the identifier MINI_LM, whose text is "mini_lm".
     */
    public static final String PROVIDER_NAME_ALL_MINILM = "ALL_MINILM";
    /**
     * Ends with a space so the offending URL can be appended.
     */
    public static final String BASE_URL_INCORRECT = "Base url is incorrect ";
    /**
     * The message text asks for a valid provider name.
     */
    public static final String MODEL_NAME_SUPPORTED = "Provide a valid provider name.";
    public static final String OBJECT_MAPPING_FAILURE = "Failed to parse model configuration";
    /**
     * Fallback user identifier.
     */
    public static final String DEFAULT_USER_ID = "defaultuser";

    /**
     * Numeric defaults of 30 results and a 0.5 score for embedding-store searches.
     */
    public static final int EMBEDDING_STORE_MAX_RESULTS = 30;
    public static final double EMBEDDING_STORE_MIN_SCORE = 0.5;

    /**
     * Default cap of 100 messages for chat memory.
     */
    public static final int CHAT_MEMORY_MAX_MESSAGES_DEFAULT = 100;
    public static final String AI_SYSTEM_MESSAGE_SUFFIX = ". " + "I'm just setting up your persona, please acknowledge that you understand and give a short confirmation.";
    /**
     * The reply text paired with the persona setup message above.
     */
    public static final String AI_SYSTEM_MESSAGE_ACKNOWLEDGE = "Acknowledge.";

    // Chat Response Metadata
    public static final String METADATA = "metadata";
    /**
     * Lowercase keys for chat response metadata.
     */
    public static final String TOOL_EXECUTION_REQUESTS = "toolExecutionRequests";

    // AI CFML Component Attributes
    public static final String CHAT_MODEL = "CHATMODEL";
    // Chat model memory params
    public static final String CHAT_MEMORY = "CHATMEMORY";
    /**
     * Uppercase attribute keys; their text must match the attribute names exactly as written.
     */
    public static final String API_KEY = "APIKEY";
    public static final String MODEL_NAME = "MODELNAME";
    public static final String PROVIDER = "PROVIDER";
    /**
     * MAXMESSAGES is the attribute key, while CHAT_MEMORY_MAX_MESSAGES_DEFAULT holds the numeric
     * default.
     */
    public static final String MAX_MESSAGES = "MAXMESSAGES";

    // Embedding Store params
    public static final String EMBEDDING_MODEL = "EMBEDDINGMODEL";
    public static final String EMBEDDING_STORE = "EMBEDDINGSTORE";
    /**
     * Camel case, unlike the uppercase keys around it.
     */
    public static final String QUERY_COMPRESSION = "queryCompression";

    // AiService params
    public static final String TOOLS_UC = "TOOLS";
    /**
     * Guardrail list keys for the AI service.
     */
    public static final String INPUT_GUARDRAILS_UC = "INPUTGUARDRAILS";
    public static final String OUTPUT_GUARDRAILS_UC = "OUTPUTGUARDRAILS";
    public static final String METHOD = "METHOD";

    public static final String DESCRIPTION_UC = "DESCRIPTION";
    public static final String PER_USER = "PERUSER";
    /**
     * CHAT_MEMORY_TYPE is uppercase "TYPE" and differs from TYPE ("type") only by case.
     */
    public static final String CHAT_MEMORY_TYPE = "TYPE";
    public static final String MAX_RESULTS = "MAXRESULTS";
    public static final String MIN_SCORE = "MINSCORE";

    // Metadata Filter params
    public static final String METADATA_FILTER = "METADATAFILTER";

    // MCP Client
    public static final String MCPCLIENT = "MCPCLIENT";

    // CFML Tool params
    public static final String CFC_UC = "CFC";
    /**
     * Key listing the CFC methods exposed as tools, next to CFC_UC.
     */
    public static final String METHODS = "METHODS";

    // ColdFusion Model Configure params
    public static final String BASEURL = "BASEURL";

    // Common LLM parameters
    public static final String TEMPERATURE = "TEMPERATURE";
    /**
     * TOP_P and TOP_K drop the underscore: "TOPP" and "TOPK".
     */
    public static final String TOP_P = "TOPP";
    public static final String TOP_K = "TOPK";
    public static final String STOP = "STOP";
    public static final String REPEAT_PENALTY = "REPEATPENALTY";
    public static final String RESPONSE_FORMAT = "RESPONSEFORMAT";
    /**
     * The two accepted response format values, both uppercase.
     */
    public static final String RESPONSE_FORMAT_JSON = "JSON";
    public static final String RESPONSE_FORMAT_TEXT = "TEXT";

    // Common Parameters (OpenAI, Mistral)
    public static final String SEED = "SEED";
    public static final String PRESENCE_PENALTY = "PRESENCEPENALTY";
    public static final String LOGIT_BIAS = "LOGITBIAS";
    /**
     * META_DATA ("METADATA") and METADATA ("metadata") differ only in case.
     */
    public static final String META_DATA = "METADATA";

    // Generic configuration parameters
    public static final String PROXY = "PROXY";
    public static final String EXECUTOR_POOL = "EXECUTORPOOL";
    /**
     * EXECUTOR_POOL_SIZE is uppercase "SIZE", while SIZE is lowercase "size".
     */
    public static final String EXECUTOR_POOL_SIZE = "SIZE";
    
    // Proxy configuration parameters
    public static final String PROXY_HOST = "HOST";
    /**
     * PROXY_USER holds the same "USER" text as USER further down.
     */
    public static final String PROXY_PORT = "PORT";
    public static final String PROXY_USER = "USER";
    public static final String PROXY_PASS = "PASS";

    public static final String HTTP_CLIENT = "HTTPCLIENT";

    // Proxy validation constants
    public static final int PROXY_PORT_MIN = 1;
    /**
     * 1 to 65535 spans all nonzero TCP ports, since 65535 is the largest 16-bit unsigned value.
     */
    public static final int PROXY_PORT_MAX = 65535;

    /**
     * Uppercase keys for token, retry, timeout and logging settings.
     */
    public static final String MAXTOKENS = "MAXTOKENS";
    public static final String MAXRETRIES = "MAXRETRIES";
    public static final String TIMEOUT = "TIMEOUT";
    public static final String LOGREQUESTS = "LOGREQUESTS";
    public static final String LOGRESPONSES = "LOGRESPONSES";

    public static final String SERVICE_VERSION = "SERVICEVERSION";
    public static final String USER = "USER";

    public static final String API_VERSION = "APIVERSION";
    /**
     * Flag key, uppercase like its neighbors.
     */
    public static final String ALLOW_CODE_EXECUTION = "ALLOWCODEEXECUTION";
    
    public static final String ORGANIZATION_ID = "ORGANIZATIONID";
    public static final String PROJECT_ID = "PROJECTID";
    public static final String PARALLEL_TOOL_CALLS = "PARALLELTOOLCALLS";
    public static final String STRICT_TOOLS = "STRICTTOOLS";
    public static final String STRICT_JSON_SCHEMA = "STRICTJSONSCHEMA";
    public static final String BETA = "BETA";
    /**
     * Separate keys for caching system messages, the system prompt and tools.
     */
    public static final String CACHE_SYSTEM_MESSAGES = "CACHESYSTEMMESSAGES";
    public static final String CACHE_SYSTEM_PROMPT = "CACHESYSTEMPROMPT";
    public static final String CACHE_TOOLS = "CACHETOOLS";
    /**
     * THINKING_TYPE values are checked against THINKING_TYPE_ALLOWED_VALUES, which ignores case.
     */
    public static final String THINKING_TYPE = "THINKINGTYPE";
    /**
     * Two separate keys, THINKINGBUDGETTOKENS and THINKINGBUDGET.
     */
    public static final String THINKING_BUDGET_TOKENS = "THINKINGBUDGETTOKENS";
    public static final String THINKING_BUDGET = "THINKINGBUDGET";
    
    public static final String STOP_SEQUENCES = "STOPSEQUENCES";
    public static final String SAFE_PROMPT = "SAFEPROMPT";
    
    /**
     * Keys for numeric generation settings; their lower bounds follow below.
     */
    public static final String NUM_PREDICT = "NUMPREDICT";
    public static final String NUM_CTX = "NUMCTX";
    public static final String MIN_P = "MINP";
    public static final String REPEAT_LAST_N = "REPEATLASTN";
    /**
     * Lower bounds for NUM_PREDICT and REPEAT_LAST_N.
     */
    public static final int NUM_PREDICT_MIN = -2;
    public static final int REPEAT_LAST_N_MIN = -1;

    /**
     * Double range bounds: temperature 0.0 to 2.0, top-p 0.0 to 1.0, and penalties -2.0 to 2.0.
     */
    public static final double TEMPERATURE_MIN = 0.0;
    public static final double TEMPERATURE_MAX = 2.0;
    public static final double TOP_P_MIN = 0.0;
    public static final double TOP_P_MAX = 1.0;
    public static final double PENALTY_MIN = -2.0;
    public static final double PENALTY_MAX = 2.0;

    public static final int TOP_K_MIN = 1;
    /**
     * Logit bias range from -100 to 100, with a lower bound for TOP_K just above.
     */
    public static final int LOGIT_BIAS_MIN = -100;
    public static final int LOGIT_BIAS_MAX = 100;
    /**
     * Maximum length of 256 for the user value.
     */
    public static final int AZURE_USER_MAX_LENGTH = 256;
    public static final int GEMINI_TOP_K_TYPICAL_MAX = 40;
    public static final int ANTHROPIC_TOP_K_TYPICAL_MAX = 500;
    /**
     * Lower bound of 1024 for the thinking token budget.
     */
    public static final int THINKING_BUDGET_TOKENS_MIN = 1024;

    /**
     * Allowed thinking type values, matched case-insensitively.
     */
    public static final Set<String> THINKING_TYPE_ALLOWED_VALUES = caseInsensitiveSet("enabled", "adaptive");

    /**
     * Regex in Java string escaping: four digits, a dash, two digits, a dash and two digits; the
     * preview form adds an optional "-preview". String.matches requires the whole string to match.
     */
    public static final String DATE_FORMAT_YYYY_MM_DD = "\\d{4}-\\d{2}-\\d{2}";
    public static final String DATE_FORMAT_YYYY_MM_DD_PREVIEW = "\\d{4}-\\d{2}-\\d{2}(-preview)?";
    /**
     * Human-readable forms of the two patterns above, for use in messages.
     */
    public static final String DATE_FORMAT_DISPLAY = "YYYY-MM-DD";
    public static final String DATE_FORMAT_PREVIEW_DISPLAY = "YYYY-MM-DD or YYYY-MM-DD-preview";

    /**
     * Model name literals.
     */
    public static final String MODEL_TEXT_EMBEDDING_3_SMALL = "text-embedding-3-small";
    public static final String MODEL_GPT_5_NANO = "gpt-5-nano";

    // Chat Memory Types
    public static final String MESSAGE_WINDOW_CHAT_MEMORY = "messageWindowChatMemory";
    /**
     * Camel-case chat memory type names.
     */
    public static final String TOKEN_WINDOW_CHAT_MEMORY = "tokenWindowChatMemory";

    public static final String PERSISTENT_STORE = "PERSISTENTSTORE";

    /**
     * The four store values; CACHE_ERROR_VALID_VALUES lists the same names by hand, so a new store
     * means editing both.
     */
    public static final String PERSISTENT_STORE_INBUILT = "INBUILT";
    public static final String PERSISTENT_STORE_REDIS = "REDIS";
    public static final String PERSISTENT_STORE_MEMCACHED = "MEMCACHED";
    public static final String PERSISTENT_STORE_EHCACHE = "EHCACHE";

    /** Cache region name for chat memory. */
    public static final String AI_CHAT_MEMORY_CACHE_REGION = "aichatmemory";

    // Other Parameters
    public static final String REQUEST_SYSTEM_MESSAGE = "SYSTEMMESSAGE";
    /**
     * Uppercase request keys; the message inside a user message uses MESSAGE.
     */
    public static final String REQUEST_USER_MESSAGE = "USERMESSAGE";
    public static final String REQUEST_USER_MESSAGE_MESSAGE = "MESSAGE";
    public static final String CHAT_ASSISTANT_PARAM_SYSTEM_MESSAGE = "systemMessage";
    /**
     * The parameter name wrapped in double braces; it must stay in step with
     * CHAT_ASSISTANT_PARAM_SYSTEM_MESSAGE.
     */
    public static final String CHAT_ASSISTANT_ANNOTATION_SYSTEM_MESSAGE = "{{systemMessage}}";

    // Chat Memory Cache keys and defaults
    public static final String CACHE_KEY_PREFIX = "ai_chat_memory_";
    /**
     * The key prefix ends with "_", and the region separator is a single underscore.
     */
    public static final String CACHE_REGION_SEPARATOR = "_";
    /**
     * 86400 seconds = 24 * 60 * 60, one day, for both idle time and lifetime.
     */
    public static final long CACHE_DEFAULT_IDLE_TIME_SECONDS = 86400L; // 24 hours
    public static final long CACHE_DEFAULT_LIFE_TIME_SECONDS = 86400L; // 24 hours

    // Chat Memory message types
    public static final String MESSAGE_TYPE_USER = "USER";
    /**
     * Uppercase message type labels, with UNKNOWN for anything else.
     */
    public static final String MESSAGE_TYPE_AI = "AI";
    public static final String MESSAGE_TYPE_SYSTEM = "SYSTEM";
    public static final String MESSAGE_TYPE_TOOL_EXECUTION_RESULT = "TOOL_EXECUTION_RESULT";
    public static final String MESSAGE_TYPE_UNKNOWN = "UNKNOWN";
    /**
     * Bracketed text stored instead of an empty message.
     */
    public static final String CHAT_MESSAGE_EMPTY_PLACEHOLDER = "[empty]";

    // Cache store/engine errors and log messages
    public static final String CACHE_ERROR_UNSUPPORTED_STORE_TYPE = "Unsupported cache store type: ";
    /**
     * Begins with ". ", so "Unsupported cache store type: " + "FOO" + this reads as two sentences.
     */
    public static final String CACHE_ERROR_VALID_VALUES = ". Valid values are: INBUILT, REDIS, MEMCACHED, EHCACHE";
    public static final String CACHE_LOG_CREATING_REDIS = "Creating GenericRedisCache instance for REDIS engine";
    public static final String CACHE_LOG_CREATING_MEMCACHED = "Creating GenericMemcachedCache instance for MEMCACHED engine";
    public static final String CACHE_LOG_CREATING_EHCACHE = "Creating GenericEhcache instance for EHCACHE engine";
    public static final String CACHE_LOG_USING_DEFAULT = "Using default cache engine from CF Admin (INBUILT)";
    public static final String CACHE_LOG_MODULE_NOT_INSTALLED = "Caching module is not installed";
    /**
     * Spaces on both sides let "Failed to initialize " + "REDIS" + " cache engine" read "Failed to
     * initialize REDIS cache engine".
     */
    public static final String CACHE_LOG_FAILED_INITIALIZE = "Failed to initialize ";
    public static final String CACHE_LOG_ENGINE_SUFFIX = " cache engine";
    /**
     * Ends with "for " so a name can be appended.
     */
    public static final String CACHE_LOG_FAILED_REGION_EXISTS = "Failed to ensure cache region exists for ";
 
    // Chat Memory sanitization
    public static final String CACHE_LOG_STRIPPED_TOOL_CALLS =
            "ChatMemoryStore: stripped tool_calls from AiMessage (missing %d tool result(s)) to avoid API invalid_request_error";
 
    // Logging consumer keys
    public static final String LOGGING_CONSUMER = "loggingConsumer";
    /**
     * LOGGING_DATA has the same text as DATA.
     */
    public static final String LOGGING_LEVEL = "level";
    public static final String LOGGING_DATA = "data";
    // Sampling consumer keys
    public static final Object SAMPLING_CONSUMER = "samplingconsumer";
    /**
     * Sampling request keys in camel case.
     */
    public static final String SAMPLING_MESSAGES = "messages";
    public static final String SAMPLING_MAX_TOKENS = "maxTokens";
    public static final String SAMPLING_SYSTEM_PROMPT = "systemPrompt";
    public static final String SAMPLING_INCLUDE_CONTEXT = "includeContext";
    public static final String SAMPLING_MODEL_PREFERENCES = "modelPreferences";

    // Sampling response keys
    public static final String SAMPLING_RESPONSE = "result";
    /**
     * "modelname" is all lowercase, unlike the camel-case keys above it.
     */
    public static final String SAMPLING_MODEL_NAME = "modelname";
    public static final String SAMPLING_NO_RESPONSE = "No response from UDF";
    public static final String SAMPLING_NO_CONTENT = "No content available";

    /**
     * Declared as Object rather than String, so it is not a compile-time constant and cannot be
     * passed where a String is required without a cast; the keys that follow repeat TOOLS, NAME,
     * DESCRIPTION and INPUT_SCHEMA.
     */
    public static final Object TOOLS_CHANGE_CONSUMER = "toolschangeconsumer";
    public static final String TOOLS_CHANGE_TOOLS = "tools";
    public static final String TOOLS_CHANGE_NAME = "name";
    public static final String TOOLS_CHANGE_DESCRIPTION = "description";
    public static final String TOOLS_CHANGE_INPUT_SCHEMA = "inputSchema";

    /**
     * Also typed Object, like SAMPLING_CONSUMER and TOOLS_CHANGE_CONSUMER.
     */
    public static final Object ELICITATION_CONSUMER = "elicitationconsumer";
    public static final String ELICITATION_MESSAGES = "messages";
    public static final String ELICITATION_MESSAGE = "message";
    public static final String ELICITATION_REQUESTED_SCHEMA = "requestedSchema";
    public static final String ELICITATION_META = "_meta";
    public static final String ELICITATION_ACTION = "action";
    public static final String ELICITATION_CONTENT = "content";
    /**
     * The three elicitation action values: accept, decline and cancel.
     */
    public static final String ELICITATION_ACTION_ACCEPT = "accept";
    public static final String ELICITATION_ACTION_DECLINE = "decline";
    public static final String ELICITATION_ACTION_CANCEL = "cancel";

    // ColdFusion scope and config keys
    public static final String MCP_SERVERS = "mcpservers";
    /**
     * Lowercase scope and config keys.
     */
    public static final String DISABLED = "disabled";
    public static final String CHAT_MODELS = "chatmodels";
    /** Cluster-wide AI config broadcast value. */
    public static final String CCS_BROADCAST_VALUE = "updated";
    public static final String EMBEDDING_MODELS = "embeddingmodels";
    public static final String EMBEDDING_MODEL_ALIAS = "alias";

    // Guardrails keys
    public static final String GUARDRAIL_RESULT = "result";
    /**
     * GUARDRAIL_RESULT and GUARDRAIL_MESSAGE repeat "result" and "message", which are used
     * elsewhere too.
     */
    public static final String GUARDRAIL_MESSAGE = "message";
    public static final String GUARDRAIL_SUCCESS = "success";
    /**
     * Possible result values, all lowercase; "successwith" has no separator.
     */
    public static final String GUARDRAIL_FAILURE = "failure";
    public static final String GUARDRAIL_FATAL = "fatal";
    public static final String GUARDRAIL_SUCCESS_WITH = "successwith";
    public static final String GUARDRAIL_REPROMPT_MESSAGE = "repromptMessage";
    /**
     * Name of the method called on a guardrail component.
     */
    public static final String GUARDRAIL_VALIDATE_METHOD = "validate";

    // Schema keys
    public static final String JSON_SCHEMA = "jsonSchema";
    /**
     * Camel-case keys, while SCHEMA is uppercase.
     */
    public static final String SCHEMA_NAME = "schemaName";
    public static final String SCHEMA_DEFINITION = "schemaDefinition";
    public static final String SCHEMA = "SCHEMA";

    /**
     * Prefix for generated schema names.
     */
    public static final String SCHEMA_NAME_PREFIX = "Schema_";
    public static final String SCHEMA_ERROR_SUPPORTED_TYPES = "Supported types: String, Number, Boolean";
    public static final String SCHEMA_ERROR_ARRAY_ITEM_TYPES = "Supported array item types: String, Number, Boolean, or nested objects/arrays";
    /**
     * Message stating that an array definition must have exactly one element, which defines the
     * item type.
     */
    public static final String SCHEMA_ERROR_ARRAY_DEFINITION = "Array definition must contain exactly one element defining the item type. Example: [\"String\"] or [{...}]";

    // LangGraph struct keys (START/END are graph boundary sentinels, not user-defined node IDs)
    public static final String LANGGRAPH_START = "START";
    /**
     * START and END are fixed boundary names and are not meant to be used as user-defined node
     * IDs.
     */
    public static final String LANGGRAPH_END = "END";
    public static final String LANGGRAPH_NODES = "nodes";
    public static final String LANGGRAPH_EDGES = "edges";
    public static final String LANGGRAPH_CONDITIONAL_EDGES = "conditionalEdges";
    public static final String LANGGRAPH_FROM = "from";
    public static final String LANGGRAPH_TO = "to";
    public static final String LANGGRAPH_ROUTER = "router";
    public static final String LANGGRAPH_ROUTES = "routes";
    // Debug metadata keys
    public static final String LANGGRAPH_DEBUG_EXECUTION_PATH = "__executionPath";
    /**
     * Double-underscore prefixes keep these debug entries apart from ordinary state keys.
     */
    public static final String LANGGRAPH_DEBUG_ITERATIONS = "__iterations";
    public static final String LANGGRAPH_DEBUG_NODE_OUTPUTS = "__nodeOutputs";
    // Generic LangGraph entity keys
    public static final String LANGGRAPH_NODE = "node";
    public static final String LANGGRAPH_STATE = "state";
    // Execution options
    public static final String LANGGRAPH_OPTION_DEBUG = "debug";
    /**
     * LANGGRAPH_OPTION_CHECKPOINT_ID and LANGGRAPH_STATE_CHECKPOINT_ID both hold "checkpointId".
     */
    public static final String LANGGRAPH_OPTION_THREAD_ID = "threadId";
    public static final String LANGGRAPH_OPTION_CHECKPOINT_ID = "checkpointId";
    // Memory / Checkpoint keys
    public static final String LANGGRAPH_MEMORY = "memory";
    /**
     * Memory and checkpoint option keys.
     */
    public static final String LANGGRAPH_MEMORY_SAVER = "memorySaver";
    public static final String LANGGRAPH_CHECKPOINT = "checkpoint";
    public static final String LANGGRAPH_CHECKPOINT_ENABLED = "checkpointEnabled";
    /**
     * Interrupt settings for before and after a node.
     */
    public static final String LANGGRAPH_INTERRUPT_BEFORE = "interruptBefore";
    public static final String LANGGRAPH_INTERRUPT_AFTER = "interruptAfter";
    public static final String LANGGRAPH_RELEASE_THREAD = "releaseThread";
    public static final String LANGGRAPH_INTERRUPT_CONFIG = "interruptConfig";
    // Human-in-the-loop: ui struct keys
    public static final String LANGGRAPH_UI = "ui";
    /**
     * Keys of the ui struct and of each action inside it.
     */
    public static final String LANGGRAPH_UI_PROMPT = "prompt";
    public static final String LANGGRAPH_UI_ACTIONS = "actions";
    public static final String LANGGRAPH_UI_ACTION_ID = "id";
    public static final String LANGGRAPH_UI_ACTION_LABEL = "label";
    public static final String LANGGRAPH_UI_ACTION_STYLE = "style";
    public static final String LANGGRAPH_UI_ACTION_ICON = "icon";
    public static final String LANGGRAPH_UI_MESSAGE = "message";
    // Human-in-the-loop: LangGraph state keys
    public static final String LANGGRAPH_PAUSED = "paused";
    /**
     * State keys that mark a paused run and the node where it stopped.
     */
    public static final String LANGGRAPH_INTERRUPT_NODE = "interruptNode";
    public static final String LANGGRAPH_COMPLETE = "complete";
    // Human-in-the-loop: resume option keys
    public static final String LANGGRAPH_STATE_DATA = "state";
    /**
     * LANGGRAPH_STATE_DATA repeats "state", the same text as LANGGRAPH_STATE.
     */
    public static final String LANGGRAPH_STATE_NEXT = "next";
    public static final String LANGGRAPH_STATE_NEXT_NODE = "nextNode";
    public static final String LANGGRAPH_STATE_CONFIG = "config";
    public static final String LANGGRAPH_STATE_CHECKPOINT_ID = "checkpointId";
    public static final String LANGGRAPH_STATE_PARENT_CHECKPOINT_ID = "parentCheckpointId";


    /***********************************
     * Streaming Response
     ***********************************/
    public static final String STREAMING_STARTED_MESSAGE = "Streaming started - responses will be delivered via callbacks";
    /**
     * Full user-facing error for a model that has no streaming instance.
     */
    public static final String STREAMING_NOT_SUPPORTED_ERROR = "Streaming is not supported by this chat model. The provider did not create a streaming model instance. Ensure you're using a recent version of the chat model that supports streaming.";
    public static final String UNKNOWN_ERROR_MESSAGE = "Unknown error";
    /**
     * Camel-case key.
     */
    public static final String STACK_TRACE = "stackTrace";

    // Streaming logging constants
    public static final String LOG_STREAMING_INIT = "Creating streaming AI service";
    /**
     * Log texts; those ending in ": " take an appended value, for example a userId.
     */
    public static final String LOG_STREAMING_INIT_PER_USER = "Creating streaming AI service with per-user memory";
    public static final String LOG_STREAMING_CHAT_START = "Streaming chat: ";
    public static final String LOG_STREAMING_CHAT_PER_USER_START = "Streaming chat for userId: ";
    public static final String LOG_STREAMING_ERROR = "Error in streaming chat";
    public static final String LOG_STREAMING_ERROR_PER_USER = "Error in streaming chat for userId: ";
    public static final String LOG_STREAMING_CALLBACK_ERROR = "Failed to call onError callback";

    // Streaming Response Handler logging constants
    public static final String LOG_STREAMING_HANDLER_INIT_SUCCESS = "CFStreamingResponseHandler: Successfully initialized for CFC: ";
    /**
     * Success and failure texts end with ": " so the CFC name can follow.
     */
    public static final String LOG_STREAMING_HANDLER_INIT_ERROR = "CFStreamingResponseHandler: Failed to initialize for CFC: ";
    public static final String LOG_STREAMING_HANDLER_PARTIAL_ERROR = "CFStreamingResponseHandler: Error in onPartialResponse callback";
    public static final String LOG_STREAMING_HANDLER_COMPLETE = "CFStreamingResponseHandler: onComplete called";
    public static final String LOG_STREAMING_HANDLER_COMPLETE_ERROR = "CFStreamingResponseHandler: Error in onCompleteResponse callback";
    public static final String LOG_STREAMING_HANDLER_ERROR_CALLBACK_ERROR = "CFStreamingResponseHandler: Error in onError callback";
    /**
     * Logged when calling onError fails after an onCompleteResponse error.
     */
    public static final String LOG_STREAMING_HANDLER_ERROR_AFTER_COMPLETE = "CFStreamingResponseHandler: Failed to call onError after onCompleteResponse error";
    public static final String LOG_STREAMING_HANDLER_ON_ERROR = "CFStreamingResponseHandler: onError called";

    /***********************************
     * AI Monitoring keys
     ***********************************/
    public static final String MONITORING_ID_PREFIX_AI = "ai_";
    /**
     * Prefixes for monitoring IDs, each ending in "_".
     */
    public static final String MONITORING_ID_PREFIX_LLM = "llm_";
    public static final String MONITORING_ID_PREFIX_VECTOR = "vec_";
    public static final String MONITORING_ID_PREFIX_EMBEDDING = "emb_";
    public static final String MONITORING_ID_PREFIX_TOOL = "tool_";
    public static final String MONITORING_ID_PREFIX_GUARDRAIL = "guard_";
    public static final String MONITORING_ID_PREFIX_RAG_PHASE = "phase_";
    public static final String MONITORING_ID_PREFIX_MCP_CLIENT = "mcp_";
    /**
     * "mcp_srv_" begins with "mcp_", so a startsWith("mcp_") test also matches server IDs; test
     * the longer prefix first.
     */
    public static final String MONITORING_ID_PREFIX_MCP_SERVER = "mcp_srv_";
    public static final String MONITORING_OPERATION_CHAT = "chat";
    public static final String MONITORING_OPERATION_ASK = "ask";
    public static final String MONITORING_OPERATION_INGEST = "ingest";
    public static final String MONITORING_OPERATION_UNKNOWN = "unknown";
    /**
     * Length value of 12.
     */
    public static final int MONITORING_ID_LENGTH = 12;

    /**
     * Called only to build THINKING_TYPE_ALLOWED_VALUES during class initialization; it reads no
     * static fields, so its position in the initialization order does not matter.
     */
    private static Set<String> caseInsensitiveSet(String... values) {
        // With String.CASE_INSENSITIVE_ORDER, contains("ENABLED") finds "enabled". On this
        // non-empty set, contains(null) throws NullPointerException, so callers must check for
        // null first.
        Set<String> s = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Values that differ only in case collapse to one entry, and the first one added is kept.
        Collections.addAll(s, values);
        // The returned view rejects add and remove with UnsupportedOperationException.
        return Collections.unmodifiableSet(s);
    }

}
