/*
 * Forwards MCP tool-list change notifications to a ColdFusion user-defined function. Each tool
 * becomes a Struct holding its name, description and any schemas that are present. The structs are
 * collected in an Array, which is stored under the "tools" key of a single Struct. That Struct is
 * passed to the UDF through UdfInvocationUtil, along with the optional captured request context.
 */
package coldfusion.ai.mcp.client.consumer;

import coldfusion.ai.mcp.utils.CapturedRequestContext;
import coldfusion.ai.mcp.utils.UdfInvocationUtil;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static coldfusion.log.CFLogs.SERVER_LOG;

public class ToolsChangeConsumer implements Consumer<List<McpSchema.Tool>> {

    private final UDFMethod udfMethod;
    /**
     * May be null when the one-argument constructor is used, and is handed to UdfInvocationUtil
     * unchanged.
     */
    private final CapturedRequestContext capturedContext;

    public ToolsChangeConsumer(UDFMethod udfMethod) {
        this(udfMethod, null);
    }

    public ToolsChangeConsumer(UDFMethod udfMethod, CapturedRequestContext capturedContext) {
        // Rejecting a missing UDF here means a bad consumer fails at creation rather than on the
        // first notification.
        if (udfMethod == null) {
            throw new IllegalArgumentException("UDF method cannot be null");
        }
        this.udfMethod = udfMethod;
        this.capturedContext = capturedContext;
        SERVER_LOG.debug("ToolsChangeConsumer: Created with UDF method: " + udfMethod.getName() + " from page: " + udfMethod.getPagePath());
    }

    @Override
    public void accept(List<McpSchema.Tool> tools) {
        // A null list skips the UDF entirely, while an empty list still invokes it with an empty
        // "tools" array.
        if (tools == null) {
            SERVER_LOG.warn("ToolsChangeConsumer: Received null tools list");
            return;
        }

        SERVER_LOG.debug("ToolsChangeConsumer: Processing tools change notification with " + tools.size() + " tools");

        try {
            // Convert tools list to ColdFusion Array of Structs
            Array toolsArray = new Array();
            for (McpSchema.Tool tool : tools) {
                Struct toolStruct = new Struct();
                toolStruct.put("name", tool.name());
                toolStruct.put("description", tool.description());

                // Keep schemas as maps
                if (tool.inputSchema() != null) {
                    // Absent schemas leave their key out of the struct rather than storing a null
                    // value.
                    toolStruct.put("inputSchema", tool.inputSchema());
                }

                Map<String, Object> outputSchemaMap = tool.outputSchema();
                if (outputSchemaMap != null) {
                    toolStruct.put("outputSchema", outputSchemaMap);
                }

                toolsArray.add(toolStruct);
            }

            // Create a struct to hold the tools array
            Struct cfStruct = new Struct();
            cfStruct.put("tools", toolsArray);

            // Call the ColdFusion UDF
            SERVER_LOG.debug("ToolsChangeConsumer: Invoking UDF method: " + udfMethod.getName() + " from page: " + udfMethod.getPagePath());

            // For two tools, the UDF receives {tools: [{name, description, inputSchema…}, {…}]}.
            UdfInvocationUtil.invokeUdfMethod(udfMethod, capturedContext, cfStruct);

        } catch (Exception e) {
            // Conversion or UDF errors are logged and swallowed, so no exception leaves accept.
            SERVER_LOG.error("ToolsChangeConsumer: Error calling ColdFusion tools change consumer UDF: " + e.getMessage(), e);
        }
    }

    public UDFMethod getUdfMethod() {
        return udfMethod;
    }
}
