/*
 * Checks a configuration file path and throws MCPServerConfigurationException with a localized
 * message on the first rule it fails. After trimming, the path fails if it is null or blank, if it
 * contains "..", or if it lacks a ".json" ending in any letter case; e.g. " servers.JSON " passes.
 */
package coldfusion.ai.mcp.client;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;

public class ConfigFilePathValidator {
    private ConfigFilePathValidator() {
        throw new AssertionError("Utility class should not be instantiated");
    }
    public static void validateConfigFilePath(String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            throw new AIExceptions.MCPServerConfigurationException("validateConfigFilePath",
                AiUtils.getLocalizedMessage("mcp.factory.error.configfile.path.empty"));
        }
        String path = filePath.trim();
        // Any ".." substring fails, so "a..b.json" is rejected as well as "../a.json".
        if (path.contains("..")) {
            throw new AIExceptions.MCPServerConfigurationException("validateConfigFilePath",
                AiUtils.getLocalizedMessage("mcp.factory.error.configfile.path.traversal", path));
        }
        String lowerPath = path.toLowerCase();
        if (!lowerPath.endsWith(".json")) {
            throw new AIExceptions.MCPServerConfigurationException("validateConfigFilePath",
                AiUtils.getLocalizedMessage("mcp.factory.error.configfile.extension.invalid", path));
        }
    }
}
