package coldfusion.ai.mcp.validation;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;

import java.util.regex.Pattern;

/**
 * Utility class for validating MCP server name and version parameters.
 * 
 * Names and versions must have limited character sets and lengths. Names and
 * versions must always:
 * - Have a limited character set
 * - Start with an alphanumeric character
 * - May contain dashes (-), underscores (_), dots (.) after the first character
 * - Have a maximum length of 255 characters
 * 
 */
public final class McpNameVersionValidator {

    private McpNameVersionValidator() {
        // Utility class - prevent instantiation
    }

   
    public static final int MAX_NAME_VERSION_LENGTH = 255;
    
    // Regex pattern for valid name and version characters:
    // - Must start with alphanumeric character
    // - May contain alphanumeric, dash (-), underscore (_), dot (.) after the first character
    private static final Pattern SERVER_NAME_VERSION_PATTERN = 
        Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9._\\-]*$");

  /**
     * Validates an MCP server name:
     * - Must be non-empty
     * - Must have a limited length
     * - Can only contain alphanumeric characters, dots (.), underscores (_), and hyphens (-)
     * - Must start with an alphanumeric character
     * 
     * @param name the server name to validate
     * @throws AIExceptions.MCPServerConfigurationException if the server name is invalid
     */
    public static void validateServerName(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new AIExceptions.MCPServerConfigurationException(
                "validate name", 
                AiUtils.getLocalizedMessage("mcp.builder.error.server.name.empty")
            );
        }
        
        String trimmedName = name.trim();
        
        // Check length
        if (trimmedName.length() > MAX_NAME_VERSION_LENGTH) {
            throw new AIExceptions.MCPServerConfigurationException(
                "validate name", 
                AiUtils.getLocalizedMessage("mcp.builder.error.server.name.toolong", 
                    trimmedName.length(), MAX_NAME_VERSION_LENGTH)
            );
        }
        
        // Check pattern
        if (!SERVER_NAME_VERSION_PATTERN.matcher(trimmedName).matches()) {
            throw new AIExceptions.MCPServerConfigurationException(
                "validate name", 
                AiUtils.getLocalizedMessage("mcp.builder.error.server.name.invalid", name)
            );
        }
    }
    
    /**
     * Validates an MCP server version:
     * - Must be non-empty
     * - Must have a limited length
     * - Can only contain alphanumeric characters, dots (.), underscores (_), and hyphens (-)
     * - Must start with an alphanumeric character
     * 
     * @param version the server version to validate
     * @throws AIExceptions.MCPServerConfigurationException if the server version is invalid
     */
    public static void validateServerVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            throw new AIExceptions.MCPServerConfigurationException(
                "validate version", 
                AiUtils.getLocalizedMessage("mcp.builder.error.server.version.empty")
            );
        }
        
        String trimmedVersion = version.trim();
        
        // Check length
        if (trimmedVersion.length() > MAX_NAME_VERSION_LENGTH) {
            throw new AIExceptions.MCPServerConfigurationException(
                "validate version", 
                AiUtils.getLocalizedMessage("mcp.builder.error.server.version.toolong", 
                    trimmedVersion.length(), MAX_NAME_VERSION_LENGTH)
            );
        }
        
        // Check pattern
        if (!SERVER_NAME_VERSION_PATTERN.matcher(trimmedVersion).matches()) {
            throw new AIExceptions.MCPServerConfigurationException(
                "validate version", 
                AiUtils.getLocalizedMessage("mcp.builder.error.server.version.invalid", version)
            );
        }
    }
}
