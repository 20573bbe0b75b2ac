package coldfusion.ai.security;

import coldfusion.security.settings.StringListSetting;

import java.util.Collections;
import java.util.List;

/**
 * Typed registration of the {@code mcp.commandWhitelist} security setting,
 * a string list that is empty by default.
 *
 * <p>Entries are not validated.</p>
 */
public final class McpCommandAllowlist extends StringListSetting {

    public static final String KEY = "mcp.commandWhitelist";

    public static final McpCommandAllowlist INSTANCE = new McpCommandAllowlist();

    private McpCommandAllowlist() {}

    public String key() { return KEY; }

    @Override
    public List<String> defaultValue() { return Collections.emptyList(); }

    public void validateEntry(String entry) { /* no-op */ }
}
