package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.utils.CapturedRequestContext;
import coldfusion.ai.mcp.utils.UdfInvocationUtil;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.function.Consumer;

/**
 * Consumer wrapper for logging message notifications that calls a ColdFusion UDF method.
 * Implements Consumer interface following MCP specification:
 * Receives LoggingMessageNotification and returns void (notification)
 */
public class LoggingConsumer implements Consumer<McpSchema.LoggingMessageNotification> {

    private final UDFMethod udfMethod;
    private final CapturedRequestContext capturedContext;

    /**
     * Constructs a new LoggingConsumer with the specified UDF method.
     *
     * @param udfMethod the ColdFusion UDF method to call for handling logging notifications
     * @throws IllegalArgumentException if udfMethod is null
     */
    public LoggingConsumer(UDFMethod udfMethod) {
        this(udfMethod, null);
    }

    /**
     * Constructs a new LoggingConsumer with the specified UDF method and captured context.
     *
     * @param udfMethod the ColdFusion UDF method to call for handling logging notifications
     * @param capturedContext the captured request context (nullable)
     * @throws IllegalArgumentException if udfMethod is null
     */
    public LoggingConsumer(UDFMethod udfMethod, CapturedRequestContext capturedContext) {
        if (udfMethod == null) {
            throw new IllegalArgumentException("UDF method cannot be null");
        }
        this.udfMethod = udfMethod;
        this.capturedContext = capturedContext;

        CFLogs.SERVER_LOG.debug("LoggingConsumer: Created with UDF method: " + udfMethod.getName()
               + " from page: " + udfMethod.getPagePath());
    }

    /**
     * Processes a logging message notification by calling the ColdFusion UDF method.
     *
     * @param loggingMessage the LoggingMessageNotification containing level and data
     */
    @Override
    public void accept(McpSchema.LoggingMessageNotification loggingMessage) {
        if (loggingMessage == null) {
            CFLogs.SERVER_LOG.warn("LoggingConsumer: Received null logging message notification");
            return;
        }

        if (CFLogs.SERVER_LOG.isDebugEnabled()) {
            CFLogs.SERVER_LOG.debug("LoggingConsumer: Processing logging message - Level: "
                   + loggingMessage.level() + ", Data: " + loggingMessage.data());
        }

        try {
            // Convert logging message to ColdFusion struct
            Struct cfStruct = new coldfusion.runtime.Struct();
            cfStruct.put("level", loggingMessage.level());
            cfStruct.put("data", loggingMessage.data());

            if (CFLogs.SERVER_LOG.isDebugEnabled()) {
                CFLogs.SERVER_LOG.debug("LoggingConsumer: Invoking UDF method: " + udfMethod.getName()
                       + " from page: " + udfMethod.getPagePath());
            }

            // Call UDF with captured context
            UdfInvocationUtil.invokeUdfMethod(udfMethod, capturedContext, new Object[] { cfStruct });

            CFLogs.SERVER_LOG.debug("LoggingConsumer: Successfully invoked UDF method");

        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("LoggingConsumer: Error calling ColdFusion logging consumer UDF: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the UDF method associated with this consumer.
     *
     * @return the UDF method
     */
    public UDFMethod getUdfMethod() {
        return this.udfMethod;
    }
}
