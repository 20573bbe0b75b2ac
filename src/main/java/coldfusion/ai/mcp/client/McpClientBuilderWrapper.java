/*
 * Builds a synchronous MCP client for ColdFusion callers, either through fluent setters on a
 * transport-backed library builder or through configure(), which fills this object from a struct.
 * Each setter checks its input and stores the value in a field. When the library builder already
 * exists, most setters also push the value into it at once. build() reapplies every stored value,
 * so settings made before configureTransport created or replaced the builder still take effect.
 * Transport structs are dispatched by their type to HTTP or STDIO builder wrappers, and validation
 * failures surface as MCPClientConfigurationException. build() returns a one-element list pairing
 * the client with its transport.
 */
package coldfusion.ai.mcp.client;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.mcp.client.capabilities.McpClientCapabilitiesBuilderWrapper;
import coldfusion.ai.mcp.client.capabilities.McpClientCapabilitiesWrapper;
import coldfusion.ai.mcp.client.consumer.ElicitationConsumer;
import coldfusion.ai.mcp.client.consumer.LoggingConsumer;
import coldfusion.ai.mcp.client.consumer.McpClientConfigConsumer;
import coldfusion.ai.mcp.client.consumer.SamplingConsumer;
import coldfusion.ai.mcp.client.consumer.ToolsChangeConsumer;
import coldfusion.ai.mcp.client.transport.McpHttpTransportBuilderWrapper;
import coldfusion.ai.mcp.client.transport.McpStdioTransportBuilderWrapper;
import coldfusion.ai.mcp.client.transport.McpTransportWrapper;
import coldfusion.ai.mcp.utils.CapturedRequestContext;
import coldfusion.ai.mcp.validation.McpNameVersionValidator;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.log.CFLogs;
import coldfusion.runtime.CaseSensitiveStruct;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ServiceFactory;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * ColdFusion wrapper for MCP client builder.
 * Provides methods for building MCP clients with various configurations.
 */
public class McpClientBuilderWrapper {
    
    /**
     * Upper bound in seconds shared by both timeout setters; 60 is accepted and 61 is rejected.
     */
    private static final long MAX_TIMEOUT_SECONDS = 60;

    
    /**
     * Library builder; it stays null after the default constructor until configureTransport runs.
     * Setters skip their direct push while it is null, and build() refuses to run in that state.
     */
    private McpClient.SyncSpec mcpClientBuilder;
    /**
     * Defaults that go into clientInfo at build() unless name() or version() replace them.
     */
    private String clientName = "coldfusion-mcp-client";
    private String clientVersion = "1.0.0";
    /**
     * Kept so build() can install an exception handler on its internal transport and hand it to
     * McpClientWrapper.
     */
    private McpTransportWrapper transportWrapper;
    /**
     * These fields are the lasting copy of the settings. configureTransport swaps in a fresh
     * library builder, which loses earlier pushes, and build() applies these fields to whichever
     * builder exists at that point.
     */
    private LoggingConsumer loggingConsumer;
    private SamplingConsumer samplingConsumer;
    private ElicitationConsumer elicitationConsumer;
    private ToolsChangeConsumer toolsChangeConsumer;
    private McpClientCapabilitiesWrapper capabilitiesWrapper;
    /**
     * A null timeout is never passed to the builder, so the library's own default applies.
     */
    private Duration initializationTimeout;
    private Duration requestTimeout;

    /** Allowed attributes for HTTP transport config; used in error messages. */
    private static final String ALLOWED_ATTRS_HTTP = "type, url, headers";
    /** Allowed attributes for STDIO transport config; used in error messages. */
    private static final String ALLOWED_ATTRS_STDIO = "type, command, args, env, commandWhitelist";
    
    /**
     * Constructor that takes a transport wrapper
     * @param transportWrapper The MCP transport wrapper
     */
    public McpClientBuilderWrapper(McpTransportWrapper transportWrapper) {
        // Rejecting null here guarantees the eager builder creation below always has a real
        // transport.
        if (transportWrapper == null) {
            throw new AIExceptions.MCPTransportWrapperNullException();
        }
        this.transportWrapper = transportWrapper;
        // The builder exists from the start on this path, so later setters also push their values
        // immediately.
        this.mcpClientBuilder = McpClient.sync(transportWrapper.getInternalTransport());
    }
    
    /**
     * Default constructor
     */
    public McpClientBuilderWrapper() {
        // Initialize with null transport - will be set later via configure()
    }
    
    /**
     * Set the client name. Must conform to MCP naming rules (see {@link McpNameVersionValidator}).
     */
    public McpClientBuilderWrapper name(String name) {
        // Null and blank input raise the same exception type; the blank case passes the untrimmed
        // original, e.g. "   ".
        if (name == null) {
            throw new AIExceptions.MCPClientNameEmptyException(null);
        }
        if (name.trim().isEmpty()) {
            throw new AIExceptions.MCPClientNameEmptyException(name);
        }
        String trimmed = name.trim();
        try {
            // Client names are checked with the server-name rules. The validator's exception is
            // re-raised as a client-name exception that carries its error text.
            McpNameVersionValidator.validateServerName(trimmed);
        } catch (AIExceptions.MCPServerConfigurationException e) {
            throw new AIExceptions.MCPClientNameInvalidException(trimmed, e.error);
        }
        // clientInfo is rebuilt from both current fields, so calling name() and version() in
        // either order yields the same result.
        this.clientName = trimmed;
        if (mcpClientBuilder != null) {
            mcpClientBuilder.clientInfo(new McpSchema.Implementation(clientName, clientVersion));
        }
        return this;
    }

    /**
     * Set the client version. Must conform to MCP version rules (see {@link McpNameVersionValidator}).
     */
    public McpClientBuilderWrapper version(String version) {
        // Mirrors name(): null and blank input are reported separately, and the trimmed value is
        // validated with the server-version rules.
        if (version == null) {
            throw new AIExceptions.MCPClientVersionEmptyException(null);
        }
        if (version.trim().isEmpty()) {
            throw new AIExceptions.MCPClientVersionEmptyException(version);
        }
        String trimmed = version.trim();
        try {
            McpNameVersionValidator.validateServerVersion(trimmed);
        } catch (AIExceptions.MCPServerConfigurationException e) {
            throw new AIExceptions.MCPClientVersionInvalidException(trimmed, e.error);
        }
        // Stored even without a builder; build() always sets clientInfo from this field.
        this.clientVersion = trimmed;
        if (mcpClientBuilder != null) {
            mcpClientBuilder.clientInfo(new McpSchema.Implementation(clientName, clientVersion));
        }
        return this;
    }
    
    /**
     * Set client capabilities
     * @param capabilitiesWrapper The capabilities wrapper (must be built via .build())
     */
    public McpClientBuilderWrapper capabilities(McpClientCapabilitiesWrapper capabilitiesWrapper) {
        // Typed overload; the Object overload below delegates here after its type checks.
        if (capabilitiesWrapper == null) {
            throw new AIExceptions.MCPCapabilitiesWrapperNullException();
        }
        this.capabilitiesWrapper = capabilitiesWrapper;
        if (mcpClientBuilder != null) {
            mcpClientBuilder.capabilities(capabilitiesWrapper.getInternalCapabilities());
        }
        return this;
    }
    
    /**
     * Set client capabilities from an object that must be a built capabilities wrapper
     * @param capabilitiesWrapper The capabilities wrapper; an unbuilt builder is rejected
     */
    public McpClientBuilderWrapper capabilities(Object capabilitiesWrapper) {
        // Untyped overload for callers whose values arrive as Object.
        if (capabilitiesWrapper == null) {
            throw new AIExceptions.MCPCapabilitiesWrapperNullException();
        }
        // Check if it's a builder (which would be a common mistake)
        if (capabilitiesWrapper instanceof McpClientCapabilitiesBuilderWrapper) {
            // A capabilities builder that was never built is reported by name, so the caller sees
            // that .build() is missing.
            throw new AIExceptions.MCPCapabilitiesWrapperTypeException("McpClientCapabilitiesBuilder");
        }
        if (capabilitiesWrapper instanceof McpClientCapabilitiesWrapper) {
            return capabilities((McpClientCapabilitiesWrapper)capabilitiesWrapper);
        }
        // Any other type is rejected with its simple class name in the message.
        throw new AIExceptions.MCPCapabilitiesWrapperTypeException(capabilitiesWrapper.getClass().getSimpleName());
    }
    
    
    /**
     * Set initialization timeout in seconds (maximum 60 seconds)
     * @param timeoutSeconds Timeout in seconds (1 to 60)
     */
    public McpClientBuilderWrapper initializationTimeout(long timeoutSeconds) {
        // Accepts 1 through 60; e.g. 0 or -5 raise the invalid exception, 61 raises the exceeded
        // exception, and 30 becomes a 30-second Duration.
        if (timeoutSeconds <= 0) {
            throw new AIExceptions.MCPInitializationTimeoutInvalidException(timeoutSeconds);
        }
        if (timeoutSeconds > MAX_TIMEOUT_SECONDS) {
            throw new AIExceptions.MCPInitializationTimeoutExceededException(timeoutSeconds, MAX_TIMEOUT_SECONDS);
        }
        this.initializationTimeout = Duration.ofSeconds(timeoutSeconds);
        if (mcpClientBuilder != null) {
            mcpClientBuilder.initializationTimeout(Duration.ofSeconds(timeoutSeconds));
        }
        return this;
    }
    
    /**
     * Set request timeout in seconds (maximum 60 seconds)
     * @param timeoutSeconds Timeout in seconds (1 to 60)
     */
    public McpClientBuilderWrapper requestTimeout(long timeoutSeconds) {
        // Same 1 to 60 second range as initializationTimeout, with its own request-specific
        // exceptions.
        if (timeoutSeconds <= 0) {
            throw new AIExceptions.MCPRequestTimeoutInvalidException(timeoutSeconds);
        }
        if (timeoutSeconds > MAX_TIMEOUT_SECONDS) {
            throw new AIExceptions.MCPRequestTimeoutExceededException(timeoutSeconds, MAX_TIMEOUT_SECONDS);
        }
        this.requestTimeout = Duration.ofSeconds(timeoutSeconds);
        if (mcpClientBuilder != null) {
            mcpClientBuilder.requestTimeout(Duration.ofSeconds(timeoutSeconds));
        }
        return this;
    }
    
    /**
     * Set logging consumer UDF
     * @param udfMethod The UDF method to handle logging
     */
    public McpClientBuilderWrapper loggingConsumer(UDFMethod udfMethod) {
        if (udfMethod == null) {
            throw new AIExceptions.MCPLoggingConsumerNullException();
        }
        // The request context present at this call is captured now, because the consumer is
        // invoked later from MCP callbacks.
        CapturedRequestContext capturedContext = CapturedRequestContext.captureIfAvailable();
        // Unlike sampling and elicitation, this consumer is not pushed to the builder here; only
        // build() applies it.
        this.loggingConsumer = new LoggingConsumer(udfMethod, capturedContext);
        return this;
    }
    
    /**
     * Set sampling consumer UDF
     * @param udfMethod The UDF method to handle sampling requests
     */
    public McpClientBuilderWrapper samplingConsumer(UDFMethod udfMethod) {
        if (udfMethod == null) {
            throw new AIExceptions.MCPClientConfigurationException("samplingConsumer", 
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.udfmethod.null"));
        }
        CapturedRequestContext capturedContext = CapturedRequestContext.captureIfAvailable();
        this.samplingConsumer = new SamplingConsumer(udfMethod, capturedContext);
        // Pushed at once when a builder exists, and applied again in build().
        if (mcpClientBuilder != null) {
            mcpClientBuilder.sampling(samplingConsumer);
        }
        return this;
    }
    
    /**
     * Set elicitation consumer UDF
     * @param udfMethod The UDF method to handle elicitation requests
     */
    public McpClientBuilderWrapper elicitationConsumer(UDFMethod udfMethod) {
        if (udfMethod == null) {
            throw new AIExceptions.MCPClientConfigurationException("elicitationConsumer", 
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.udfmethod.null"));
        }
        CapturedRequestContext capturedContext = CapturedRequestContext.captureIfAvailable();
        // Stored for build() and, when a builder already exists, registered with it now.
        this.elicitationConsumer = new ElicitationConsumer(udfMethod, capturedContext);
        if (mcpClientBuilder != null) {
            mcpClientBuilder.elicitation(elicitationConsumer);
        }
        return this;
    }
    
    /**
     * Set tools change consumer UDF
     * @param udfMethod The UDF method to handle tools change notifications
     */
    public McpClientBuilderWrapper toolsChangeConsumer(UDFMethod udfMethod) {
        if (udfMethod == null) {
            throw new AIExceptions.MCPClientConfigurationException("toolsChangeConsumer", 
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.udfmethod.null"));
        }
        CapturedRequestContext capturedContext = CapturedRequestContext.captureIfAvailable();
        // Like the logging consumer, it reaches the builder only in build().
        this.toolsChangeConsumer = new ToolsChangeConsumer(udfMethod, capturedContext);
        return this;
    }
    
    /**
     * Configure from a struct
     * @param configStruct The configuration struct
     */
    public Object configure(coldfusion.runtime.Struct configStruct) {
      // The null check sits inside the try so its exception passes through the
      // MCPClientConfigurationException branch unchanged.
      try {
        if (configStruct == null) {
            throw new AIExceptions.MCPClientConfigurationException("configure from struct",
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.config.null"));
        }
          // Maps struct keys onto this object's methods through the consumer map, so setter checks
          // such as name() and timeout bounds run during filling.
          ValidatorFiller.INSTANCE.fillObject(this, configStruct, McpClientConfigConsumer.getInstance());
          // After filling, a builder must exist, which means the struct has to supply a transport.
          if (this.mcpClientBuilder == null) {
            throw new AIExceptions.MCPClientConfigurationException("configure from struct",
                    AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.mandatory"));
        }
    } catch (coldfusion.cloud.validator.FieldValidationFailedException e) {
        // Keeps the validator's own message when it is non-empty, otherwise uses the generic
        // localized failure text.
        String msg = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : AiUtils.getLocalizedMessage("mcp.clientbuilder.error.config.failed");
        throw new AIExceptions.MCPClientConfigurationException("configure from struct",
            msg);
    } catch (AIExceptions.MCPClientConfigurationException e) {
        // Don't wrap if already MCPClientConfigurationException;
        throw e;
    } catch (Exception e) {
        // Any other failure, including one wrapped by the filler, is searched through its cause
        // chain for a more specific message.
        String msg = getConfigErrorMessage(e);
        throw new AIExceptions.MCPClientConfigurationException("configure from struct",
            msg);
    }
    // Build and return list of McpClientWrapper
    return this.build();
    }
    
    /**
     * Configure transport from a struct or transport wrapper ID
     * @param transportValue Can be either:
     *   - A struct with transport configuration OR
     *   - A string representing transport wrapper ID
     */
    public McpClientBuilderWrapper configureTransport(Object transportValue) {
        if (transportValue == null) {
            throw new AIExceptions.MCPClientConfigurationException("configure from struct",
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.null"));
        }
        
        // A case-sensitive struct is normalized first so it takes the Struct branch below.
        Object resolvedTransport = transportValue instanceof CaseSensitiveStruct
                ? AiUtils.normalizeToStruct(transportValue) : transportValue;
        
        if (resolvedTransport instanceof coldfusion.runtime.Struct) {
            coldfusion.runtime.Struct transportConfig = (coldfusion.runtime.Struct) resolvedTransport;
            // Building a new transport and a fresh builder drops anything pushed into the previous
            // builder; build() restores it from the fields.
            McpTransportWrapper newTransportWrapper = createTransportFromConfig(transportConfig);
            this.transportWrapper = newTransportWrapper;
            this.mcpClientBuilder = McpClient.sync(newTransportWrapper.getInternalTransport());
        } else if (resolvedTransport instanceof String) {
            // A string is treated as the ID of an already registered client, and that client's
            // transport is reused for the new client.
            String transportWrapperId = (String) resolvedTransport;
            // Get transport wrapper from service by ID
            McpClientWrapper mcpClientWrapper = (McpClientWrapper) ServiceFactory.getAIService().getMCPClientWrapper(transportWrapperId);
            this.transportWrapper = mcpClientWrapper.getTransportWrapper();
            // The fresh builder wraps the shared transport, so both clients use the same
            // underlying connection object.
            this.mcpClientBuilder = McpClient.sync(this.transportWrapper.getInternalTransport());
        } else {
            throw new AIExceptions.MCPClientConfigurationException("configure transport",
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.type", transportValue.getClass().getSimpleName()));
        }
        
        return this;
    }
    
    /**
     * Validates transport config attributes (same rules as at configure time) without returning a transport.
     * @param transportConfig struct with type, and http: url, headers; stdio: command, args, env, commandWhitelist
     * @throws AIExceptions.MCPClientConfigurationException if type is invalid or any key is invalid for that type
     */
    public static void validateTransportConfig(coldfusion.runtime.Struct transportConfig) {
        // Runs the same checks as configuration with doBuild false. For STDIO the builder is still
        // built so its command security checks run, and the result is discarded.
        String type = getAndValidateTransportType(transportConfig, "validate transport");
        applyTransportConfig(transportConfig, type, "validate transport", false);
    }

    /**
     * Create transport wrapper from config struct using ValidatorFiller.
     * @param transportConfig Struct with type (required) and server-type-specific keys
     * @return Transport wrapper
     */
    private McpTransportWrapper createTransportFromConfig(coldfusion.runtime.Struct transportConfig) {
        // Same checks as validateTransportConfig, but the built transport is returned.
        String type = getAndValidateTransportType(transportConfig, "configure transport");
        return applyTransportConfig(transportConfig, type, "configure transport", true);
    }

    /**
     * Get and validate transport type from config struct.
     */
    private static String getAndValidateTransportType(coldfusion.runtime.Struct transportConfig, String errorType) {
        if (transportConfig == null) {
            throw new AIExceptions.MCPClientConfigurationException(errorType,
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.null"));
        }
        // The type key is required before any other key is looked at.
        if (!transportConfig.containsKey("type")) {
            throw new AIExceptions.MCPClientConfigurationException(errorType,
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.typefield"));
        }
        Object typeValue = transportConfig.get("type");
        if (!(typeValue instanceof String)) {
            throw new AIExceptions.MCPClientConfigurationException(errorType,
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.typestring", typeValue.getClass().getSimpleName()));
        }
        // Lowercased so "HTTP" and "Stdio" match the switch cases.
        return ((String) typeValue).toLowerCase();
    }

    /**
     * Apply validation (FieldValidationFailedException/SecuritySettingException -> MCPClientConfigurationException)
     * and optionally return the built transport.
     */
    private static McpTransportWrapper applyTransportConfig(coldfusion.runtime.Struct transportConfig, String type, String errorType, boolean doBuild) {
        // Each case fills a type-specific builder through its own consumer map, so keys that are
        // valid for one type are rejected for the other.
        switch (type) {
            case "http" -> {
                McpHttpTransportBuilderWrapper httpBuilder = new McpHttpTransportBuilderWrapper();
                try {
                    coldfusion.cloud.util.ValidatorFiller.INSTANCE.fillObject(httpBuilder, transportConfig,
                        coldfusion.ai.mcp.client.consumer.McpHttpTransportConfigConsumer.getConsumerMap());
                } catch (coldfusion.cloud.validator.FieldValidationFailedException e) {
                    // This helper always throws, so the return below is reached only when filling
                    // succeeded.
                    rethrowWithContextualTransportMessage(e, "HTTP");
                }
                return doBuild ? httpBuilder.build() : null;
            }
            case "stdio" -> {
                McpStdioTransportBuilderWrapper stdioBuilder = new McpStdioTransportBuilderWrapper();
                try {
                    coldfusion.cloud.util.ValidatorFiller.INSTANCE.fillObject(stdioBuilder, transportConfig,
                        coldfusion.ai.mcp.client.consumer.McpStdioTransportConfigConsumer.getConsumerMap());
                } catch (coldfusion.cloud.validator.FieldValidationFailedException e) {
                    rethrowWithContextualTransportMessage(e, "STDIO");
                } catch (coldfusion.security.settings.SecuritySettingException e) {
                    // Security setting failures raised while filling STDIO keys are reported with
                    // a "Security violation: " prefix.
                    throw new AIExceptions.MCPClientConfigurationException("configure transport",
                        "Security violation: " + e.getMessage());
                }
                // build() runs even when doBuild is false, so command security errors surface in
                // validation too, with the original error text and cause kept.
                try {
                    McpTransportWrapper built = stdioBuilder.build();
                    return doBuild ? built : null;
                } catch (AIExceptions.MCPStdioCommandSecurityException secEx) {
                    throw new AIExceptions.MCPClientConfigurationException("configure transport", secEx.error, secEx);
                }
            }
            // The message lists the unsupported value together with the two accepted types.
            default -> throw new AIExceptions.MCPClientConfigurationException(errorType,
                AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.unsupported", type, "http", "stdio"));
        }
    }


    /**
     * Applies every stored setting to the current builder, then builds the client and wraps it
     * with its transport.
     */
    public List<McpClientWrapper> build() {
        // Reached after the default constructor when no transport was ever configured.
        if (mcpClientBuilder == null) {
            throw new AIExceptions.MCPClientBuilderNotInitializedException();
        }
        // Reapplying each stored value covers settings made before configureTransport replaced the
        // builder; unset fields leave library defaults alone.
        if (loggingConsumer != null) {
            mcpClientBuilder.loggingConsumer(loggingConsumer);
        }
        if (samplingConsumer != null) {
            mcpClientBuilder.sampling(samplingConsumer);
        }
        if (elicitationConsumer != null) {
            mcpClientBuilder.elicitation(elicitationConsumer);
        }
        if (toolsChangeConsumer != null) {
            mcpClientBuilder.toolsChangeConsumer(toolsChangeConsumer);
        }
        if (capabilitiesWrapper != null) {
            mcpClientBuilder.capabilities(capabilitiesWrapper.getInternalCapabilities());
        }
        if (initializationTimeout != null) {
            mcpClientBuilder.initializationTimeout(initializationTimeout);
        }
        if (requestTimeout != null) {
            mcpClientBuilder.requestTimeout(requestTimeout);
        }
        // Set unconditionally, so the default name and version apply even if the setters were
        // never called.
        mcpClientBuilder.clientInfo(new McpSchema.Implementation(clientName, clientVersion));
        McpSyncClient syncClient = mcpClientBuilder.build();
        // Ignore session-not-found transport errors; log all others
        if (transportWrapper != null) {
            // Installed after the client is built. Session-not-found errors are matched by simple
            // class name and ignored; other throwables are logged with their stack trace.
            transportWrapper.getInternalTransport().setExceptionHandler(t -> {
                if (t != null && "McpTransportSessionNotFoundException".equals(t.getClass().getSimpleName())) {
                    return;
                }
                if (t != null) {
                    CFLogs.SERVER_LOG.warn("MCP transport exception (not session-not-found): " + t.getMessage(), t);
                }
            });
        }
        // Wrap the client together with its transport wrapper
        return Arrays.asList(new McpClientWrapper(syncClient, transportWrapper));
    }

    /**
     * Extract localized error message from configure() exception.
     */
    private static String getConfigErrorMessage(Throwable e) {
        // A null throwable yields the generic localized failure message.
        if (e == null) {
            return AiUtils.getLocalizedMessage("mcp.clientbuilder.error.config.failed");
        }
        // Walks from the outermost throwable down the cause chain, and the first matching rule
        // wins. For example, a RuntimeException wrapping MCPHttpUrlEmptyException yields the
        // localized url-empty message.
        for (Throwable t = e; t != null; t = t.getCause()) {
            // A name or version exception with an empty message does not return; the walk moves on
            // to its cause.
            if (t instanceof AIExceptions.MCPClientNameInvalidException
                    || t instanceof AIExceptions.MCPClientVersionInvalidException) {
                String msg = t.getMessage();
                if (msg != null && !msg.isEmpty()) {
                    return msg;
                }
            }
            if (t instanceof AIExceptions.MCPHttpUrlEmptyException) {
                return AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.url.empty");
            }
            // An invalid URL keeps its own message and falls back to the url-empty text when that
            // message is empty.
            if (t instanceof AIExceptions.MCPHttpUrlInvalidException) {
                String msg = t.getMessage();
                return (msg != null && !msg.isEmpty()) ? msg : AiUtils.getLocalizedMessage("mcp.clientbuilder.error.transport.url.empty");
            }
            // Uses the configuration exception's error field rather than getMessage(), and only
            // when that field is non-empty.
            if (t instanceof AIExceptions.MCPClientConfigurationException) {
                AIExceptions.MCPClientConfigurationException mcpEx = (AIExceptions.MCPClientConfigurationException) t;
                if (mcpEx.error != null && !mcpEx.error.isEmpty()) {
                    return mcpEx.error;
                }
            }
        }
        // Reached when no throwable in the chain matched a rule.
        return AiUtils.getLocalizedMessage("mcp.clientbuilder.error.config.failed");
    }

    /**
     * Re-throws FieldValidationFailedException as MCPClientConfigurationException with a message
     * that contains the original validation message plus allowed attributes for the current transport type.
     */
    private static void rethrowWithContextualTransportMessage(coldfusion.cloud.validator.FieldValidationFailedException e, String transportTypeDisplay) {
        // Falls back to toString() when the validation exception has no message.
        String originalMsg = e.getMessage() != null ? e.getMessage() : e.toString();
        String allowedAttrs = "HTTP".equalsIgnoreCase(transportTypeDisplay) ? ALLOWED_ATTRS_HTTP : ALLOWED_ATTRS_STDIO;
        // A validation message M becomes "M Allowed attributes for transport type HTTP: type, url,
        // headers." and the STDIO list is used for any other display name.
        String message = originalMsg + " Allowed attributes for transport type " + transportTypeDisplay + ": " + allowedAttrs + ".";
        throw new AIExceptions.MCPClientConfigurationException("configure transport", message);
    }
}
