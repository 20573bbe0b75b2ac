package coldfusion.ai.mcp.server.capabilities;

import coldfusion.runtime.Struct;

/**
 * MCP Server Capabilities
 *
 * Defines what features the MCP server supports. This structure is returned
 * to clients during the initialize handshake to indicate available functionality.
 *
 * <p>Capabilities include:</p>
 * <ul>
 *   <li><strong>tools:</strong> Server can execute tools/functions</li>
 *   <li><strong>prompts:</strong> Server can execute prompt templates</li>
 *   <li><strong>resources:</strong> Server can provide resource access</li>
 * </ul>
 *
 * This is an immutable data structure, usually constructed by McpServerCapabilitiesBuilder.
 */
public class McpServerCapabilities {

    /** Whether the server supports tool execution */
    private final boolean tools;

    /** Whether the server supports prompt template execution */
    private final boolean prompts;

    /** Whether the server supports resource access */
    private final boolean resources;

    /**
     * Constructor
     *
     * @param tools      Enable tool execution
     * @param prompts    Enable prompt template execution
     * @param resources  Enable resource access
     */
    public McpServerCapabilities(boolean tools, boolean prompts, boolean resources) {
        this.tools = tools;
        this.prompts = prompts;
        this.resources = resources;
    }

    /**
     * Checks if tool execution is supported
     *
     * @return true if tools are enabled
     */
    public boolean hasTools() {
        return tools;
    }

    /**
     * Checks if prompt template execution is supported
     *
     * @return true if prompts are enabled
     */
    public boolean hasPrompts() {
        return prompts;
    }

    /**
     * Checks if resource access is supported
     *
     * @return true if resources are enabled
     */
    public boolean hasResources() {
        return resources;
    }

    /**
     * Converts capabilities to a struct.
     *
     * @return Struct containing boolean flags for each capability
     */
    public Struct toStruct() {
        Struct struct = new Struct();
        struct.put("tools", tools);
        struct.put("prompts", prompts);
        struct.put("resources", resources);
        return struct;
    }
}
