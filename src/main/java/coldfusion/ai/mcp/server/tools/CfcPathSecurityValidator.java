/*
 * Checks a CFC path before registration, rejecting empty values, any ".." and paths under blocked
 * internal prefixes. It then accepts a bare identifier or a value that holds a dot, starts with a
 * slash or holds a colon. Every rejection throws a registration exception carrying a localized
 * message.
 */
package coldfusion.ai.mcp.server.tools;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CfcPathSecurityValidator {

	private static final Pattern RELATIVE_CFC_NAME = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$");
	
	private static final List<String> BLOCKED_PREFIXES = Arrays.asList("coldfusion.", "cfide.", "cfusion.");

	private CfcPathSecurityValidator() {
		throw new AssertionError("Utility class should not be instantiated");
	}

	public static void validateCfcPathSecurity(String cfcPath) {
		if (cfcPath == null || cfcPath.trim().isEmpty()) {
			throw new AIExceptions.MCPToolRegistrationException(
					AiUtils.getLocalizedMessage("mcp.registry.error.cfcpath.empty"));
		}

		String path = cfcPath.trim();

		if (path.contains("..")) {
			throw new AIExceptions.MCPToolRegistrationException(
					AiUtils.getLocalizedMessage("mcp.security.error.path.traversal", path));
		}

		// Matching ignores case and treats backslashes as slashes; "C:\x\ColdFusion\a.cfc" becomes
		// "c:/x/coldfusion/a.cfc", which is absolute and contains "/coldfusion/", so it is
		// rejected.
		String lowerPath = path.toLowerCase().replace('\\', '/');
		for (String blocked : BLOCKED_PREFIXES) {
			if (lowerPath.startsWith(blocked)
					|| (isAbsolutePath(path) && lowerPath.contains("/" + blocked.replace('.', '/')))) {
				throw new AIExceptions.MCPToolRegistrationException(
						AiUtils.getLocalizedMessage("mcp.security.error.restricted.package", path, blocked));
			}
		}

		if (RELATIVE_CFC_NAME.matcher(path).matches()) {
			return;
		}

		// A value that is not a bare identifier must hold a dot, start with a slash or hold a
		// colon, so "my-cfc" is rejected.
		if (path.contains(".") || path.startsWith("/") || path.contains(":")) {
			return;
		}

		throw new AIExceptions.MCPToolRegistrationException(
				AiUtils.getLocalizedMessage("mcp.registry.error.cfcpath.format", path));
	}

	private static boolean isAbsolutePath(String path) {
		return path.startsWith("/") || path.contains(":");
	}
    
}
