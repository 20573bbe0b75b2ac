package coldfusion.ai.mcp.server.capabilities;

import coldfusion.runtime.Struct;

/**
 * Builder implementation for McpServerCapabilities.
 * Constructs McpServerCapabilities instances using the builder pattern.
 *
 * <h3>Usage Examples</h3>
 * <pre>{@code
 * // Enable all capabilities
 * McpServerCapabilities caps = new McpServerCapabilitiesBuilder()
 *     .tools()
 *     .prompts()
 *     .resources()
 *     .build();
 *
 * // Enable only tools
 * McpServerCapabilities caps = new McpServerCapabilitiesBuilder()
 *     .tools(true)
 *     .build();
 *
 * // Load from configuration struct
 * McpServerCapabilities caps = new McpServerCapabilitiesBuilder()
 *     .fromStruct(configStruct)
 *     .build();
 * }</pre>
 */
public class McpServerCapabilitiesBuilder {

    private boolean tools = false;
    private boolean prompts = false;
    private boolean resources = false;

    /**
     * Enable tool execution capability
     *
     * @return Builder instance for chaining
     */
    public McpServerCapabilitiesBuilder tools() {
        this.tools = true;
        return this;
    }

    /**
     * Set tool execution capability
     *
     * @param enabled true to enable tools, false to disable
     * @return Builder instance for chaining
     */
    public McpServerCapabilitiesBuilder tools(boolean enabled) {
        this.tools = enabled;
        return this;
    }

    /**
     * Enable prompt template execution capability
     *
     * @return Builder instance for chaining
     */
    public McpServerCapabilitiesBuilder prompts() {
        this.prompts = true;
        return this;
    }

    /**
     * Set prompt template execution capability
     *
     * @param enabled true to enable prompts, false to disable
     * @return Builder instance for chaining
     */
    public McpServerCapabilitiesBuilder prompts(boolean enabled) {
        this.prompts = enabled;
        return this;
    }

    /**
     * Enable resource access capability
     *
     * @return Builder instance for chaining
     */
    public McpServerCapabilitiesBuilder resources() {
        this.resources = true;
        return this;
    }

    /**
     * Set resource access capability
     *
     * @param enabled true to enable resources, false to disable
     * @return Builder instance for chaining
     */
    public McpServerCapabilitiesBuilder resources(boolean enabled) {
        this.resources = enabled;
        return this;
    }

    /**
     * Load capabilities from a configuration struct.
     *
     * @param capabilitiesStruct Struct containing capability flags
     * @return Builder instance for chaining
     */
    public McpServerCapabilitiesBuilder fromStruct(Struct capabilitiesStruct) {
        if (capabilitiesStruct.containsKey("tools")) {
            this.tools = (Boolean) capabilitiesStruct.get("tools");
        }
        if (capabilitiesStruct.containsKey("prompts")) {
            this.prompts = (Boolean) capabilitiesStruct.get("prompts");
        }
        if (capabilitiesStruct.containsKey("resources")) {
            this.resources = (Boolean) capabilitiesStruct.get("resources");
        }
        return this;
    }

    /**
     * Build the immutable McpServerCapabilities instance
     *
     * @return Constructed capabilities object
     */
    public McpServerCapabilities build() {
        return new McpServerCapabilities(tools, prompts, resources);
    }
}
