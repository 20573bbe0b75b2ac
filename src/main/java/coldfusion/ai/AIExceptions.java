/*
 * Defines the AI and MCP error types as static nested subclasses of NeoException, one per failure
 * case, so callers can throw a specific type that carries the offending values in public fields.
 * Classes that override getMessage build their text from those fields each time it is called, and
 * several fall back to a default when a field is null. The rest leave the message to NeoException.
 * Some add a constructor taking a Throwable, which goes to NeoException so the underlying failure
 * stays attached as the cause.
 */
package coldfusion.ai;

import coldfusion.runtime.NeoException;

/**
 * Holder class only: it declares no members of its own besides the nested exception types.
 */
public class AIExceptions {

    /**
     * Raised when an MCP tool call fails. The message names the tool and appends the error text,
     * so a field left null appears as the text "null" through string concatenation.
     */
    public static class MCPCallToolException extends NeoException {
        public String toolName;
        public String error;
        public MCPCallToolException(String toolName, String error) {
            this.toolName = toolName;
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "There was an exception calling the MCP tool " + toolName + ". Error: " + error;
        }
    }

    /**
     * Failure while listing an MCP server's tools. For example, error "timeout" gives "There was
     * an exception calling the MCP listTools. Error: timeout".
     */
    public static class MCPListToolsException extends NeoException {
        public String error;
        public MCPListToolsException(String error) {
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "There was an exception calling the MCP listTools. Error: " + error;
        }
    }

    /**
     * Unlike the two tool exceptions above, this type and the next several do not override
     * getMessage. Their public field is the only place where this class keeps the detail.
     */
    public static class MCPListPromptsException extends NeoException {
        public String error;
        public MCPListPromptsException(String error) {
            this.error = error;
        }
    }

    public static class MCPReadResourceException extends NeoException {
        public String error;
        public MCPReadResourceException(String error) {
            this.error = error;
        }
    }

    public static class MCPListResourcesException extends NeoException {
        public String error;
        public MCPListResourcesException(String error) {
            this.error = error;
        }
    }

    public static class MCPGetPromptException extends NeoException {
        public String error;
        public MCPGetPromptException(String error) {
            this.error = error;
        }
    }

    public static class MCPServerInstructionsException extends NeoException {
        public String error;
        public MCPServerInstructionsException(String error) {
            this.error = error;
        }
    }

    public static class MCPPingException extends NeoException {
        public String error;
        public MCPPingException(String error) {
            this.error = error;
        }
    }

    /**
     * Keeps its single string argument in the public allowedTypes field and has no message
     * override.
     */
    public static class InvalidTransportTypeException extends NeoException {
        public String allowedTypes;
        public InvalidTransportTypeException(String allowedTypes) {
            this.allowedTypes = allowedTypes;
        }
    }

    /**
     * Has the same single allowedTypes field as the transport-type exception above, so callers
     * pass one string in either case.
     */
    public static class URLMustBeSetException extends NeoException {
        public String allowedTypes;
        public URLMustBeSetException(String allowedTypes) {
            this.allowedTypes = allowedTypes;
        }
    }

    /**
     * No-argument marker type: the class itself identifies the failure, so it carries no fields.
     */
    public static class CommandMustBeSetException extends NeoException {
        public CommandMustBeSetException() {
        }
    }

    /**
     * The message treats feature as a plural noun. For example, feature "Prompts" gives "Prompts
     * are not supported by this MCP server".
     */
    public static class MCPFeatureNotSupportedException extends NeoException {
        public String feature;
        public MCPFeatureNotSupportedException(String feature) {
            this.feature = feature;
        }

        @Override
        public String getMessage() {
            return this.feature + " are not supported by this MCP server";
        }
    }

    public static class MCPClientNullException extends NeoException {
        public MCPClientNullException() {
        }
    }

    /**
     * Returns a fixed message because the class holds no state to include in it.
     */
    public static class MCPClientClosedException extends NeoException {
        public MCPClientClosedException() {
        }

        @Override
        public String getMessage() {
            return "MCP client is closed and cannot be used";
        }
    }

    public static class MCPToolNameEmptyException extends NeoException {
        public MCPToolNameEmptyException() {
        }
    }

    /**
     * With the no-argument constructor, error stays null and getMessage falls back to "Tool
     * arguments are invalid". With a string, that text is returned as is, without any prefix.
     */
    public static class MCPToolArgumentsInvalidException extends NeoException {
        public String error;
        public MCPToolArgumentsInvalidException() {
        }
        public MCPToolArgumentsInvalidException(String error) {
            this.error = error;
        }

        @Override
        public String getMessage() {
            return error != null ? error : "Tool arguments are invalid";
        }
    }

    public static class MCPPromptNameEmptyException extends NeoException {
        public MCPPromptNameEmptyException() {
        }
    }

    /**
     * Follows the same null fallback as the tool-arguments exception, with "Prompt arguments are
     * invalid" as the default text.
     */
    public static class MCPPromptArgumentsInvalidException extends NeoException {
        public String error;
        public MCPPromptArgumentsInvalidException() {
        }
        public MCPPromptArgumentsInvalidException(String error) {
            this.error = error;
        }

        /**
         * Passes the cause to NeoException so the original failure stays attached, while error
         * supplies the visible message.
         */
        public MCPPromptArgumentsInvalidException(String error, Throwable cause) {
            super(cause);
            this.error = error;
        }

        @Override
        public String getMessage() {
            return error != null ? error : "Prompt arguments are invalid";
        }
    }

    public static class MCPResourceURIEmptyException extends NeoException {
        public MCPResourceURIEmptyException() {
        }
    }

    public static class MCPToolParamsMissingException extends NeoException {
        public MCPToolParamsMissingException() {
        }
    }

    public static class MCPPromptParamsMissingException extends NeoException {
        public MCPPromptParamsMissingException() {
        }
    }

    /**
     * Keeps only the requested tool name; the prompt and resource variants below keep the prompt
     * name and the URI in the same way.
     */
    public static class MCPToolNotAvailableException extends NeoException {
        public String toolName;
        public MCPToolNotAvailableException(String toolName) {
            this.toolName = toolName;
        }
    }

    public static class MCPPromptNotAvailableException extends NeoException {
        public String promptName;
        public MCPPromptNotAvailableException(String promptName) {
            this.promptName = promptName;
        }
    }

    public static class MCPResourceNotAvailableException extends NeoException {
        public String uri;
        public MCPResourceNotAvailableException(String uri) {
            this.uri = uri;
        }
    }

    /**
     * Records both the tool and the absent parameter, so a report can say which argument of which
     * tool was missing.
     */
    public static class MCPToolParameterMissingException extends NeoException {
        public String toolName;
        public String paramName;
        public MCPToolParameterMissingException(String toolName, String paramName) {
            this.toolName = toolName;
            this.paramName = paramName;
        }
    }

    /**
     * Keeps the expected and actual type names as plain strings, for example paramName "count",
     * expectedType "number" and actualType "string". There is no message override.
     */
    public static class MCPToolParameterTypeException extends NeoException {
        public String toolName;
        public String paramName;
        public String expectedType;
        public String actualType;
        public MCPToolParameterTypeException(String toolName, String paramName, String expectedType, String actualType) {
            this.toolName = toolName;
            this.paramName = paramName;
            this.expectedType = expectedType;
            this.actualType = actualType;
        }
    }

    public static class MCPTransportWrapperNullException extends NeoException {
        public MCPTransportWrapperNullException() {
        }
    }

    /**
     * Takes the type name of whatever was passed in place of a built transport. The message puts
     * that name after "received" and tells the user to call .build() on the transport builder.
     */
    public static class MCPTransportWrapperTypeException extends NeoException {
        public String transportType;
        public MCPTransportWrapperTypeException(String transportType) {
            this.transportType = transportType;
        }

        @Override
        public String getMessage() {
            return "Expected McpTransportWrapper (built transport), received " + transportType + ". " +
                   "Make sure to call .build() on your transport builder";
        }
    }

    /**
     * Keeps the rejected name itself, which may be null or empty. The version variant below works
     * the same way.
     */
    public static class MCPClientNameEmptyException extends NeoException {
        public String clientName;
        public MCPClientNameEmptyException(String clientName) {
            this.clientName = clientName;
        }
    }

    public static class MCPClientVersionEmptyException extends NeoException {
        public String clientVersion;
        public MCPClientVersionEmptyException(String clientVersion) {
            this.clientVersion = clientVersion;
        }
    }

    /**
     * A non-null message is returned unchanged. Otherwise the text is built from value, so value
     * "x y" with a null message gives "Invalid client name format: x y".
     */
    public static class MCPClientNameInvalidException extends NeoException {
        public String value;
        public String message;
        public MCPClientNameInvalidException(String value, String message) {
            this.value = value;
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message != null ? message : "Invalid client name format: " + value;
        }
    }

    /**
     * Uses the same rule as the name variant above: the explicit message comes first, and
     * otherwise the text reports the rejected version value.
     */
    public static class MCPClientVersionInvalidException extends NeoException {
        public String value;
        public String message;
        public MCPClientVersionInvalidException(String value, String message) {
            this.value = value;
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message != null ? message : "Invalid client version format: " + value;
        }
    }

    public static class MCPCapabilitiesWrapperNullException extends NeoException {
        public MCPCapabilitiesWrapperNullException() {
        }
    }

    /**
     * Holds the rejected timeout as a long number of seconds. No upper limit is kept here, unlike
     * the exceeded variant below.
     */
    public static class MCPInitializationTimeoutInvalidException extends NeoException {
        public long timeoutSeconds;
        public MCPInitializationTimeoutInvalidException(long timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }
    }

    /**
     * Keeps both the requested timeout and the maximum it went past, for example timeoutSeconds
     * 600 with maxTimeout 300, so both can be reported. The request timeout pair below has the
     * same shape.
     */
    public static class MCPInitializationTimeoutExceededException extends NeoException {
        public long timeoutSeconds;
        public long maxTimeout;
        public MCPInitializationTimeoutExceededException(long timeoutSeconds, long maxTimeout) {
            this.timeoutSeconds = timeoutSeconds;
            this.maxTimeout = maxTimeout;
        }
    }

    public static class MCPRequestTimeoutInvalidException extends NeoException {
        public long timeoutSeconds;
        public MCPRequestTimeoutInvalidException(long timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }
    }

    public static class MCPRequestTimeoutExceededException extends NeoException {
        public long timeoutSeconds;
        public long maxTimeout;
        public MCPRequestTimeoutExceededException(long timeoutSeconds, long maxTimeout) {
            this.timeoutSeconds = timeoutSeconds;
            this.maxTimeout = maxTimeout;
        }
    }

    /**
     * The classes from here through the internal capabilities check are markers with no fields;
     * the class name alone identifies which step of building the client failed.
     */
    public static class MCPClientBuilderNotInitializedException extends NeoException {
        public MCPClientBuilderNotInitializedException() {
        }
    }

    public static class MCPInternalTransportNullException extends NeoException {
        public MCPInternalTransportNullException() {
        }
    }

    public static class MCPInternalCapabilitiesNullException extends NeoException {
        public MCPInternalCapabilitiesNullException() {
        }
    }

    /**
     * Works like the transport wrapper check, but for capabilities: the message names the received
     * type and asks for .build() on the capabilities builder.
     */
    public static class MCPCapabilitiesWrapperTypeException extends NeoException {
        public String capabilitiesType;
        public MCPCapabilitiesWrapperTypeException(String capabilitiesType) {
            this.capabilitiesType = capabilitiesType;
        }

        @Override
        public String getMessage() {
            return "Expected McpClientCapabilitiesWrapper (built capabilities), received " + capabilitiesType + ". " +
                   "Make sure to call .build() on your capabilities builder";
        }
    }

    /**
     * Keeps the offending command string, which may be null or blank. The argument and env-key
     * variants that follow keep their own offending value in the same way.
     */
    public static class MCPStdioCommandEmptyException extends NeoException {
        public String command;
        public MCPStdioCommandEmptyException(String command) {
            this.command = command;
        }
    }

    public static class MCPStdioArgumentEmptyException extends NeoException {
        public String argument;
        public MCPStdioArgumentEmptyException(String argument) {
            this.argument = argument;
        }
    }

    public static class MCPStdioEnvKeyEmptyException extends NeoException {
        public String key;
        public MCPStdioEnvKeyEmptyException(String key) {
            this.key = key;
        }
    }

    /**
     * Keeps the environment key whose value was null, not the value itself, so the report can
     * point at the entry.
     */
    public static class MCPStdioEnvValueNullException extends NeoException {
        public String key;
        public MCPStdioEnvValueNullException(String key) {
            this.key = key;
        }
    }

    public static class MCPStdioArgumentsListNullException extends NeoException {
        public MCPStdioArgumentsListNullException() {
        }
    }

    /**
     * The message names the received type. For example, argType "String" gives "Expected array or
     * list of strings, received String".
     */
    public static class MCPStdioArgumentsTypeException extends NeoException {
        public String argType;
        public MCPStdioArgumentsTypeException(String argType) {
            this.argType = argType;
        }

        @Override
        public String getMessage() {
            return "Expected array or list of strings, received " + argType;
        }
    }

    public static class MCPStdioEnvironmentMapNullException extends NeoException {
        public MCPStdioEnvironmentMapNullException() {
        }
    }

    /**
     * Same pattern for environment input. For example, envType "Array" gives "Expected struct/Map
     * of key-value pairs, received Array".
     */
    public static class MCPStdioEnvironmentTypeException extends NeoException {
        public String envType;
        public MCPStdioEnvironmentTypeException(String envType) {
            this.envType = envType;
        }

        @Override
        public String getMessage() {
            return "Expected struct/Map of key-value pairs, received " + envType;
        }
    }

    /**
     * Each message starts with "STDIO command security validation failed: " and appends error. The
     * two-argument constructor also records the cause.
     */
    public static class MCPStdioCommandSecurityException extends NeoException {
        public String error;
        public MCPStdioCommandSecurityException(String error) {
            this.error = error;
        }

        public MCPStdioCommandSecurityException(String error, Throwable cause) {
            super(cause);
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "STDIO command security validation failed: " + error;
        }
    }

    /**
     * Keeps the URL as given; the empty and invalid cases are separate types so callers can tell
     * them apart without parsing text.
     */
    public static class MCPHttpUrlEmptyException extends NeoException {
        public String url;
        public MCPHttpUrlEmptyException(String url) {
            this.url = url;
        }
    }

    public static class MCPHttpUrlInvalidException extends NeoException {
        public String url;
        public MCPHttpUrlInvalidException(String url) {
            this.url = url;
        }
    }

    /**
     * getMessage returns error unchanged, with no prefix, so a null error gives a null message.
     */
    public static class MCPInitializationException extends NeoException {
        public String error;
        public MCPInitializationException(String error) {
            this.error = error;
        }

        @Override
        public String getMessage() {
            return error;
        }
    }

    public static class MCPCFCIntrospectionException extends NeoException {
        public String cfcPath;
        public String error;
        /**
         * The message goes into the msg field inherited from NeoException, which getMessage then
         * returns, and the cause goes to NeoException.
         */
        public MCPCFCIntrospectionException(String message, Throwable cause) {
            super(cause);
            this.msg = message;
        }

        @Override
        public String getMessage() {
            return msg;
        }
    }

    /**
     * Markers for the required server settings and CFC inputs: each has no fields, and the type
     * names the missing item.
     */
    public static class MCPServerNameRequiredException extends NeoException {
        public MCPServerNameRequiredException() {
        }
    }

    public static class MCPServerVersionRequiredException extends NeoException {
        public MCPServerVersionRequiredException() {
        }
    }

    public static class MCPServerCapabilitiesRequiredException extends NeoException {
        public MCPServerCapabilitiesRequiredException() {
        }
    }

    public static class MCPCfcPathEmptyException extends NeoException {
        public MCPCfcPathEmptyException() {
        }
    }

    public static class MCPMethodNameEmptyException extends NeoException {
        public MCPMethodNameEmptyException() {
        }
    }

    public static class MCPToolNotFoundException extends NeoException {
        public String toolName;
        public MCPToolNotFoundException(String toolName) {
            this.toolName = toolName;
        }
    }

    /**
     * Keeps the CFC path and the error text together for registration failures; there is no
     * message override.
     */
    public static class MCPCfcRegistrationException extends NeoException {
        public String cfcPath;
        public String error;
        public MCPCfcRegistrationException(String cfcPath, String error) {
            this.cfcPath = cfcPath;
            this.error = error;
        }
    }

    public static class MCPTemplateProxyCreationException extends NeoException {
        public String cfcPath;
        public MCPTemplateProxyCreationException(String cfcPath) {
            this.cfcPath = cfcPath;
        }
    }

    public static class MCPFusionContextNotAvailableException extends NeoException {
        public MCPFusionContextNotAvailableException() {
        }
    }

    /**
     * Records the failing method, the CFC path and the error text together. There is no message
     * override, so these fields are read by whoever handles the exception.
     */
    public static class MCPCfcMethodExecutionException extends NeoException {
        public String method;
        public String cfcPath;
        public String error;
        public MCPCfcMethodExecutionException(String method, String cfcPath, String error) {
            this.method = method;
            this.cfcPath = cfcPath;
            this.error = error;
        }
    }

    /**
     * Joins action and error with " - ". For example, action "addTool" and error "duplicate" give
     * "MCP server configuration failed: addTool - duplicate".
     */
    public static class MCPServerConfigurationException extends NeoException {
        public String action;
        public String error;
        public MCPServerConfigurationException(String action, String error) {
            this.action = action;
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "MCP server configuration failed: " + action + " - " + error;
        }
    }

    /**
     * Unlike the server variant, a null action or error becomes an empty string, so the text never
     * shows "null". If both are null, the result is "MCP client configuration failed:  - ".
     */
    public static class MCPClientConfigurationException extends NeoException {
        public String action;
        public String error;
        public MCPClientConfigurationException(String action, String error) {
            this.action = action;
            this.error = error;
        }

        /**
         * Same fields as the two-argument form, plus a cause passed to NeoException.
         */
        public MCPClientConfigurationException(String action, String error, Throwable cause) {
            super(cause);
            this.action = action;
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "MCP client configuration failed: " + (action != null ? action : "") + " - " + (error != null ? error : "");
        }
    }

    /**
     * The three registration types below use the same pattern: a fixed prefix naming the area
     * ("tool", "prompt" or "resource"), followed by the error text.
     */
    public static class MCPToolRegistrationException extends NeoException {
        public String error;
        public MCPToolRegistrationException(String error) {
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "MCP tool registration failed: " + error;
        }
    }

    public static class MCPPromptRegistrationException extends NeoException {
        public String error;
        public MCPPromptRegistrationException(String error) {
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "MCP prompt registration failed: " + error;
        }
    }

    public static class MCPResourceRegistrationException extends NeoException {
        public String error;
        public MCPResourceRegistrationException(String error) {
            this.error = error;
        }

        public MCPResourceRegistrationException(String error, Throwable cause) {
            super(cause);
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "MCP resource registration failed: " + error;
        }
    }

    /**
     * Prefixes "MCP resource read failed: ". The cause form keeps the original exception, for
     * example an I/O failure raised while the resource was being read.
     */
    public static class MCPResourceReadException extends NeoException {
        public String error;
        public MCPResourceReadException(String error) {
            this.error = error;
        }

        public MCPResourceReadException(String error, Throwable cause) {
            super(cause);
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "MCP resource read failed: " + error;
        }
    }

    /**
     * For example, capabilityName "sampling", expectedType "struct" and actualType "string" give
     * "MCP capability 'sampling' has invalid type. Expected: struct, Got: string".
     */
    public static class MCPCapabilityTypeException extends NeoException {
        public String capabilityName;
        public String expectedType;
        public String actualType;
        public MCPCapabilityTypeException(String capabilityName, String expectedType, String actualType) {
            this.capabilityName = capabilityName;
            this.expectedType = expectedType;
            this.actualType = actualType;
        }

        @Override
        public String getMessage() {
            return "MCP capability '" + capabilityName + "' has invalid type. Expected: " + expectedType + ", Got: " + actualType;
        }
    }

    public static class MCPLoggingConsumerNullException extends NeoException {
        public MCPLoggingConsumerNullException() {
        }
    }

    public static class AIServiceConfigEmptyException extends NeoException {
        public AIServiceConfigEmptyException() {
        }
    }

    /**
     * Keeps the configuration key that was looked up and not found; there is no message override.
     */
    public static class AIServiceConfigNotFoundException extends NeoException {
        public String configKey;
        public AIServiceConfigNotFoundException(String configKey) {
            this.configKey = configKey;
        }
    }

    /**
     * Prefixes "Agent configuration error: " to the stored error, so a null error reads as "Agent
     * configuration error: null".
     */
    public static class AIServiceConfigException extends NeoException {
        public String error;
        public AIServiceConfigException(String error) {
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "Agent configuration error: " + this.error;
        }
    }

    /**
     * Records which direction the guardrail ran in and which CFC path it came from. getMessage
     * returns error alone, or an empty string when error is null, so the other two fields never
     * appear in the text.
     */
    public static class AIServiceGuardrailException extends NeoException {

        public String error;
        public String guardrailDirection;
        public String guardrailCfcPath;
        public AIServiceGuardrailException(String error, String guardrailDirection, String guardrailCfcPath) {
            this.error = error;
            this.guardrailDirection = guardrailDirection;
            this.guardrailCfcPath = guardrailCfcPath;
        }

        @Override
        public String getMessage() {
            return error != null ? error : "";
        }
    }

    public static class ChatModelGenericConfigException extends NeoException {
        public ChatModelGenericConfigException() {
        }
    }

    /**
     * Keeps the config key, its value and the text of the exception separately. There is no
     * message override.
     */
    public static class ChatModelConfigException extends NeoException {
        public String configKey;
        public String configValue;
        public String exceptionMessage;
        public ChatModelConfigException(String configKey, String configValue, String exceptionMessage) {
            this.configKey = configKey;
            this.configValue = configValue;
            this.exceptionMessage = exceptionMessage;
        }
    }

    /**
     * Root markers for an empty URI, an empty name and path traversal; the class name is the only
     * detail they carry.
     */
    public static class MCPRootURIEmptyException extends NeoException {
        public MCPRootURIEmptyException() {
        }
    }

    public static class MCPRootNameEmptyException extends NeoException {
        public MCPRootNameEmptyException() {
        }
    }

    public static class MCPRootPathTraversalException extends NeoException {
        public MCPRootPathTraversalException() {
        }
    }

    /**
     * Catch-all for root operations, with the fixed prefix "There was an exception with MCP root
     * operations. Error: ".
     */
    public static class MCPRootException extends NeoException {
        public String error;

        public MCPRootException(String error) {
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "There was an exception with MCP root operations. Error: " + error;
        }
    }

    /**
     * Fixed message that tells the user to install and configure the Caching module in the
     * administrator.
     */
    public static class CachingModuleNotInstalledException extends NeoException {
        public CachingModuleNotInstalledException() {
        }

        @Override
        public String getMessage() {
            return "AI Chat Memory requires the Caching module to be installed. Please install and configure the Caching module in CF Administrator.";
        }
    }

    /**
     * The engine name appears three times in the message. For example, cacheEngine "redis" gives
     * "AI Chat Memory requires redis cache engine to be configured. Please ensure redis is
     * configured and that the redis server is running and reachable."
     */
    public static class CacheEngineNotConfiguredException extends NeoException {
        public String cacheEngine;

        public CacheEngineNotConfiguredException(String cacheEngine) {
            this.cacheEngine = cacheEngine;
        }

        @Override
        public String getMessage() {
            return "AI Chat Memory requires " + cacheEngine + " cache engine to be configured. " +
                   "Please ensure " + cacheEngine + " is configured and that the " + cacheEngine + " server is running and reachable.";
        }
    }

    /**
     * Guardrail failures are split by stage (initialization, method lookup, CFC load, empty path,
     * execution and path security), and each type has its own fixed prefix.
     */
    public static class GuardrailInitializationException extends NeoException {
        public String error;
        public GuardrailInitializationException(String error) {
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "Guardrail initialization failed: " + error;
        }
    }

    /**
     * The message always refers to a method named validate(), so only cfcPath changes in the text.
     */
    public static class GuardrailMethodNotFoundException extends NeoException {
        public String cfcPath;
        public GuardrailMethodNotFoundException(String cfcPath) {
            this.cfcPath = cfcPath;
        }

        @Override
        public String getMessage() {
            return "Guardrail validate() method not found in CFC: " + cfcPath;
        }
    }

    public static class GuardrailCfcLoadException extends NeoException {
        public String cfcPath;
        public GuardrailCfcLoadException(String cfcPath) {
            this.cfcPath = cfcPath;
        }

        @Override
        public String getMessage() {
            return "Failed to load guardrail CFC: " + cfcPath;
        }
    }

    /**
     * Covers both null and empty paths with one fixed message.
     */
    public static class GuardrailCfcPathEmptyException extends NeoException {
        public GuardrailCfcPathEmptyException() {
        }

        @Override
        public String getMessage() {
            return "Guardrail CFC path cannot be null or empty";
        }
    }

    /**
     * For example, cfcPath "g.cfc" and error "boom" give "Error executing guardrail validate()
     * method in CFC: g.cfc. Error: boom".
     */
    public static class GuardrailExecutionException extends NeoException {
        public String cfcPath;
        public String error;
        public GuardrailExecutionException(String cfcPath, String error) {
            this.cfcPath = cfcPath;
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "Error executing guardrail validate() method in CFC: " + cfcPath + ". Error: " + error;
        }
    }

    /**
     * Reports the path together with the reason it was refused, in the form "Path: ... Reason:
     * ...".
     */
    public static class GuardrailSecurityException extends NeoException {
        public String cfcPath;
        public String error;
        public GuardrailSecurityException(String cfcPath, String error) {
            this.cfcPath = cfcPath;
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "Guardrail CFC path security violation. Path: " + cfcPath + ". Reason: " + error;
        }
    }

    /**
     * Returns the message field as is, so a null message gives a null result.
     */
    public static class JsonSchemaException extends NeoException {
        public String message;
        public JsonSchemaException(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * supportedTypes is appended after the type, a period and a space. For example, type "date"
     * with "Supported: string, number" gives "Unsupported JSON schema type: date. Supported:
     * string, number".
     */
    public static class JsonSchemaUnsupportedTypeException extends NeoException {
        public String type;
        public String supportedTypes;
        public JsonSchemaUnsupportedTypeException(String type, String supportedTypes) {
            this.type = type;
            this.supportedTypes = supportedTypes;
        }

        @Override
        public String getMessage() {
            return "Unsupported JSON schema type: " + type + ". " + supportedTypes;
        }
    }

    /**
     * Fixed text for a streaming handler path that is null or empty.
     */
    public static class StreamingHandlerCfcEmptyException extends NeoException {
        public StreamingHandlerCfcEmptyException() {
        }

        @Override
        public String getMessage() {
            return "Streaming handler CFC path cannot be empty or null.";
        }
    }

    /**
     * Names both the CFC and the method it lacks, in the form "Streaming handler CFC 'h.cfc' is
     * missing required method: onToken".
     */
    public static class StreamingHandlerMethodNotFoundException extends NeoException {
        public String cfcPath;
        public String methodName;
        public StreamingHandlerMethodNotFoundException(String cfcPath, String methodName) {
            this.cfcPath = cfcPath;
            this.methodName = methodName;
        }

        @Override
        public String getMessage() {
            return "Streaming handler CFC '" + cfcPath + "' is missing required method: " + methodName;
        }
    }

    /**
     * Wraps the handler path and the error text in quotes and a colon, giving "Failed to
     * initialize streaming handler 'h.cfc': reason".
     */
    public static class StreamingHandlerInitializationException extends NeoException {
        public String cfcPath;
        public String error;
        public StreamingHandlerInitializationException(String cfcPath, String error) {
            this.cfcPath = cfcPath;
            this.error = error;
        }

        @Override
        public String getMessage() {
            return "Failed to initialize streaming handler '" + cfcPath + "': " + error;
        }
    }

}
