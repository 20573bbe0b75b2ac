/*
 * Wraps the MCP SDK's client-capabilities builder in a fluent API. sampling, elicitation and roots
 * each switch on one capability in the single builder field and return the same wrapper, so calls
 * can be chained. build() passes the SDK's result to a new McpClientCapabilitiesWrapper. Every
 * method first checks that the builder is not null and throws the not-initialized exception if it
 * is.
 */
package coldfusion.ai.mcp.client.capabilities;

import coldfusion.ai.AIExceptions;

import io.modelcontextprotocol.spec.McpSchema;

public class McpClientCapabilitiesBuilderWrapper {

    private McpSchema.ClientCapabilities.Builder capabilitiesBuilder;

    public McpClientCapabilitiesBuilderWrapper() {

        capabilitiesBuilder = McpSchema.ClientCapabilities.builder();

    }


   public McpClientCapabilitiesBuilderWrapper sampling() {

        if(capabilitiesBuilder == null){

            throw new AIExceptions.MCPClientBuilderNotInitializedException();

        }

        capabilitiesBuilder.sampling();

        return this;

    }

    public McpClientCapabilitiesBuilderWrapper elicitation() {

        if(capabilitiesBuilder == null){

            throw new AIExceptions.MCPClientBuilderNotInitializedException();

        }

        capabilitiesBuilder.elicitation();

        return this;

    }

    public McpClientCapabilitiesBuilderWrapper roots() {

        if(capabilitiesBuilder == null){

            throw new AIExceptions.MCPClientBuilderNotInitializedException();

        }

        // Unlike sampling and elicitation, roots is set with an argument, and true is passed to
        // the SDK builder.
        capabilitiesBuilder.roots(true);

        return this;

    }


    public McpClientCapabilitiesWrapper build() {

        if(capabilitiesBuilder == null){

            throw new AIExceptions.MCPClientBuilderNotInitializedException();

        }

        return new McpClientCapabilitiesWrapper(this.capabilitiesBuilder.build());

    }

}
