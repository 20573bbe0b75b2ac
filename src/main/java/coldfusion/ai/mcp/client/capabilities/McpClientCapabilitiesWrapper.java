/*
 * Holds the SDK ClientCapabilities object produced by the builder wrapper's build(), rejecting
 * null at construction and returning it unchanged from getInternalCapabilities.
 */
package coldfusion.ai.mcp.client.capabilities;

import coldfusion.ai.AIExceptions;

import io.modelcontextprotocol.spec.McpSchema;

public class McpClientCapabilitiesWrapper {

    private final McpSchema.ClientCapabilities mcpCapabilities;

    /**
     * Protected, so code outside this package and its subclasses gets instances only through the
     * builder wrapper's build().
     */
    protected McpClientCapabilitiesWrapper(McpSchema.ClientCapabilities internalCapabilities) {

        if(internalCapabilities == null){

            throw new AIExceptions.MCPInternalCapabilitiesNullException();

        }

        mcpCapabilities = internalCapabilities;

    }

    public McpSchema.ClientCapabilities getInternalCapabilities() {

        return this.mcpCapabilities;

    }

}
