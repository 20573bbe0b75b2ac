/* Stand-in for the ColdFusion server: the settings an application (Application.cfc) declares. */
package coldfusion.runtime;

import java.util.List;

public class ApplicationSettings {
    private final String name;
    private final List<String> mcpCommandAllowlist;

    /** @param mcpCommandAllowlist the application's stdio MCP command allowlist, or null for none */
    public ApplicationSettings(String name, List<String> mcpCommandAllowlist) {
        this.name = name;
        this.mcpCommandAllowlist = mcpCommandAllowlist != null ? List.copyOf(mcpCommandAllowlist) : List.of();
    }

    public String getName() {
        return name;
    }

    public List<String> getMcpCommandAllowlist() {
        return mcpCommandAllowlist;
    }
}
