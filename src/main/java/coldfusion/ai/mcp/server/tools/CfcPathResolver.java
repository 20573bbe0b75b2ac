/*
 * Turns a CFC path string into a TemplateProxy, or checks that it names an existing component,
 * using the page context of the current FusionContext. A path counts as absolute and is loaded as
 * a file. Any other path is treated as a dotted component name, with a trailing ".cfc" removed.
 * Resolution wraps every failure in an introspection exception. Validation first runs the security
 * check and reports every failure as a registration exception.
 */
package coldfusion.ai.mcp.server.tools;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;

public class CfcPathResolver {
	
	public static TemplateProxy resolveToTemplateProxy(String cfcPath) {
		try {
			FusionContext fusionContext = FusionContext.getCurrent();
			// This throw is caught by the Throwable handler below, so callers see it rewrapped
			// under the generic resolve message, with this exception as the cause.
			if (fusionContext == null || fusionContext.pageContext == null) {
				throw new AIExceptions.MCPCFCIntrospectionException(
						AiUtils.getLocalizedMessage("mcp.cfcpath.error.fusioncontext", cfcPath), null);
			}

			if (isAbsolutePath(cfcPath)) {
				return resolveAbsolutePath(cfcPath, fusionContext.pageContext);
			} else {
				return resolveComponentPath(cfcPath, fusionContext.pageContext);
			}
		} catch (Throwable e) {
			// The failure is logged before wrapping, so the original stack trace survives even
			// when only the localized message reaches the caller.
			CFLogs.SERVER_LOG.error(e);
			throw new AIExceptions.MCPCFCIntrospectionException(
					AiUtils.getLocalizedMessage("mcp.cfcpath.error.resolve", cfcPath, e.getMessage()), e);
		}
	}
	
	public static void validateCfcPath(String cfcPath) {
		try {
			CfcPathSecurityValidator.validateCfcPathSecurity(cfcPath);
			FusionContext fusionContext = FusionContext.getCurrent();
			if (fusionContext == null || fusionContext.pageContext == null) {
				throw new AIExceptions.MCPCfcRegistrationException(cfcPath,
						AiUtils.getLocalizedMessage("mcp.cfcpath.error.fusioncontext", cfcPath));
			}

			if (isAbsolutePath(cfcPath)) {
				validateAbsolutePath(cfcPath, fusionContext.pageContext);
			} else {
				validateComponentPath(cfcPath, fusionContext.pageContext);
			}
		} catch (AIExceptions.MCPToolRegistrationException e) {
			CFLogs.SERVER_LOG.error(e);
			throw new AIExceptions.MCPCfcRegistrationException(cfcPath, e.getMessage());
		} catch (Exception e) {
			CFLogs.SERVER_LOG.error(e);
			throw new AIExceptions.MCPCfcRegistrationException(cfcPath,
					AiUtils.getLocalizedMessage("mcp.cfcpath.error.validate", cfcPath, e.getMessage()));
		} catch (Throwable e) {
			CFLogs.SERVER_LOG.error(e);
			throw new AIExceptions.MCPCfcRegistrationException(cfcPath,
					AiUtils.getLocalizedMessage("mcp.cfcpath.error.validate", cfcPath, e.getMessage()));
		}
	}

    private static boolean isAbsolutePath(String path) {
        // For example, "/var/www/Tool.cfc" and "C:/app/Tool.cfc" count as absolute, while
        // "api.tools.Weather" does not.
        return path.startsWith("/") || path.contains(":");
    }

    public static TemplateProxy resolveAbsolutePath(String cfcPath, NeoPageContext pageContext) throws Throwable {
        File cfcFile = new File(cfcPath);
        if (!cfcFile.exists()) {
            throw new AIExceptions.MCPCFCIntrospectionException(
				AiUtils.getLocalizedMessage("mcp.cfcpath.error.notfound", cfcPath), null);
        }

        return TemplateProxyFactory.resolveFile(pageContext, cfcFile);
    }

    private static TemplateProxy resolveComponentPath(String cfcPath, NeoPageContext pageContext) throws Throwable {
        String normalizedPath = cfcPath;
        // The suffix check ignores case, and the length minus four removes exactly the suffix:
        // "api.Tools.CFC" becomes "api.Tools".
        if (normalizedPath.toLowerCase().endsWith(".cfc")) {
            normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 4);
        }

        return (TemplateProxy) ComponentProxyFactory.getProxy(normalizedPath, pageContext, null, null);
    }
    
    private static void validateAbsolutePath(String cfcPath, NeoPageContext pageContext) throws Throwable {
        File cfcFile = new File(cfcPath);
        if (!cfcFile.exists()) {
            throw new AIExceptions.MCPCfcRegistrationException(cfcPath,
				AiUtils.getLocalizedMessage("mcp.cfcpath.error.notfound", cfcPath));
        }

        // A file that exists but cannot be resolved as a template is reported as invalid rather
        // than not found.
        try {
            TemplateProxyFactory.resolveFile(pageContext, cfcFile);
        } catch (Throwable e) {
            CFLogs.SERVER_LOG.error(e);
            throw new AIExceptions.MCPCfcRegistrationException(cfcPath,
            		AiUtils.getLocalizedMessage("mcp.cfcpath.error.invalid", cfcPath, e.getMessage()));
        }
    }
    
    private static void validateComponentPath(String cfcPath, NeoPageContext pageContext) throws Throwable {
        String normalizedPath = cfcPath;
        if (normalizedPath.toLowerCase().endsWith(".cfc")) {
            normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 4);
        }

        // Only the first element of the returned array is used, as the component's file. A null or
        // empty result falls through to the not-found error.
        Object[] resolved = TemplateProxyFactory.getTemplateFileHelper(normalizedPath, pageContext, null);
        File cfcFile = resolved != null && resolved.length > 0 ? (File) resolved[0] : null;

        if (cfcFile == null || !cfcFile.exists()) {
            throw new AIExceptions.MCPCfcRegistrationException(cfcPath,
				AiUtils.getLocalizedMessage("mcp.cfcpath.error.notfound", cfcPath));
        }
    }

}
