package coldfusion.ai.mcp.client.transport;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.security.McpCommandAllowlist;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationSettings;
import coldfusion.server.SystemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Security validator for STDIO transport commands.
 * Implements defense-in-depth security measures:
 * 1. Command whitelist validation
 * 2. Command name matching (development format) and full path matching (production format)
 */
public class StdioCommandSecurityValidator {

    private static final boolean CASE_INSENSITIVE_MATCHING = SystemInfo.isWindows();

    private StdioCommandSecurityValidator() {
        throw new AssertionError("Utility class should not be instantiated");
    }

    /**
     * Validates if the given command is allowed to execute.
     * This is the main security check that must ALWAYS be performed.
     *
     * Checks against merged allowlist: server-level and/or application-level (whichever are configured).
     *
     * @param command The command to validate
     * @throws AIExceptions.MCPStdioCommandSecurityException If command is not allowed
     */
    public static void validateCommand(String command) {
        validateCommand(command, null);
    }

    /**
     * Validates the given command against the appropriate allowlist.
     * <p>
     * Resolution order:
     * <ol>
     *   <li>If inlineAllowlist is non-empty: use it alone.</li>
     *   <li>Otherwise: merge the app-level and server-level allowlists (whichever are configured).</li>
     *   <li>If the resulting allowlist is empty, the command is rejected.</li>
     * </ol>
     *
     * @param command             The command to validate
     * @param inlineAllowlist     Optional allowlist from mcpservers/mcpclients attributes (one level); may be null or empty
     * @throws AIExceptions.MCPStdioCommandSecurityException If command is not allowed or is empty
     */
    public static void validateCommand(String command, List<String> inlineAllowlist) {
        if (command == null || command.trim().isEmpty()) {
            throw new AIExceptions.MCPStdioCommandSecurityException(
                    AiUtils.getLocalizedMessage("mcp.stdio.security.error.command.empty")
            );
        }

        String cmd = command.trim();

        List<String> allowlist;

        if (inlineAllowlist != null && !inlineAllowlist.isEmpty()) {
            allowlist = inlineAllowlist;
        } else {
            List<String> appLevel = getAppLevelAllowlist();
            List<String> serverLevel = McpCommandAllowlist.INSTANCE.get();
            if (appLevel.isEmpty()) {
                allowlist = serverLevel;
            } else if (serverLevel.isEmpty()) {
                allowlist = appLevel;
            } else {
                // Full merge: app-level + server-level
                allowlist = new ArrayList<>(appLevel.size() + serverLevel.size());
                allowlist.addAll(appLevel);
                allowlist.addAll(serverLevel);
            }
        }

        if (!allowlist.isEmpty() && isCommandAllowed(cmd, allowlist)) {
            return;
        }

        throw new AIExceptions.MCPStdioCommandSecurityException(
                AiUtils.getLocalizedMessage("mcp.stdio.security.error.command.not.whitelisted", cmd)
        );
    }

    private static List<String> getAppLevelAllowlist() {
        try {
            ApplicationSettings settings = FusionContext.getApplicationSettings();
            if (settings == null) {
                return Collections.emptyList();
            }
            return settings.getMcpCommandAllowlist();
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Checks if the given command is allowed by the whitelist.
     * Supports multiple matching strategies:
     * 1. Match by command name only (development format)
     * 2. Match by full path (production format)
     * 3. Match by path ending after a separator (e.g., "bin/npx" matches "/usr/bin/npx")
     *
     * On Windows, matching is case-insensitive (Windows paths are case-insensitive).
     * On other platforms, matching is case-sensitive.
     */
    private static boolean isCommandAllowed(String command, List<String> whitelist) {
        String commandName = getCommandName(command);

        for (String allowed : whitelist) {
            if (allowed == null || allowed.trim().isEmpty()) {
                continue;
            }

            String allowedCmd = allowed.trim();

            if (matches(commandName, allowedCmd)) {
                return true;
            }

            if (matches(command, allowedCmd)) {
                return true;
            }

            if (endsWithSeparated(command, allowedCmd)) {
                return true;
            }
        }

        return false;
    }

    /** Returns true if path ends with "/" or "\" followed by allowed. */
    private static boolean endsWithSeparated(String path, String allowed) {
        return endsWithMaybeIgnoreCase(path, "/" + allowed)
                || endsWithMaybeIgnoreCase(path, "\\" + allowed);
    }

    /**
     * Returns true if path ends with the given suffix. Uses case-insensitive comparison on Windows,
     * case-sensitive on other platforms.
     */
    private static boolean endsWithMaybeIgnoreCase(String path, String suffix) {
        if (path.length() < suffix.length()) {
            return false;
        }
        if (!CASE_INSENSITIVE_MATCHING) {
            return path.endsWith(suffix);
        }
        return path.regionMatches(true, path.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** Compares two strings; case-insensitive on Windows, case-sensitive otherwise. */
    private static boolean matches(String first, String second) {
        return CASE_INSENSITIVE_MATCHING
                ? first.equalsIgnoreCase(second)
                : first.equals(second);
    }

    /** Gets the command name without path (e.g., "npx" from "/usr/bin/npx"). */
    private static String getCommandName(String command) {
        String name = command;
        int lastSlash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (lastSlash >= 0 && lastSlash < name.length() - 1) {
            name = name.substring(lastSlash + 1);
        }
        return name;
    }

}
