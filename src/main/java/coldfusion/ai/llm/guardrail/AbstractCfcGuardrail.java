package coldfusion.ai.llm.guardrail;

import coldfusion.ai.AIExceptions;
import coldfusion.ai.AiUtils;
import coldfusion.ai.llm.LLMServiceHelper;
import coldfusion.ai.mcp.server.tools.CfcIntrospector;
import coldfusion.ai.mcp.utils.UdfInvocationUtil;
import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for guardrails backed by a ColdFusion CFC file.
 * Provides common path validation, initialization, and execution logic
 * for both input and output guardrails.
 */
public abstract class AbstractCfcGuardrail {

    protected final String cfcPath;
    protected UDFMethod cachedUdfMethod;

    /**
     * Constructs a guardrail with the given CFC path.
     * Validates the path, loads the CFC template, and caches the validate() method.
     *
     * @param cfcPath The path to the CFC file
     * @throws AIExceptions.GuardrailCfcPathEmptyException If cfcPath is null or empty
     * @throws AIExceptions.GuardrailSecurityException If path validation fails
     * @throws AIExceptions.GuardrailInitializationException If the CFC or its validate() method cannot be loaded
     */
    protected AbstractCfcGuardrail(String cfcPath) {
        if (cfcPath == null || cfcPath.trim().isEmpty()) {
            throw new AIExceptions.GuardrailCfcPathEmptyException();
        }

        validateSecurePath(cfcPath);
        this.cfcPath = cfcPath;
        cacheUdfMethod();
    }

    /**
     * Returns the guardrail type identifier for logging (e.g., "Input" or "Output").
     *
     * @return The guardrail type
     */
    protected abstract String getGuardrailType();

    /**
     * Formats a log message with the guardrail type prefix: {@code "CFC %s Guardrail: %s"}
     * (e.g., {@code CFC Input Guardrail: ...} or {@code CFC Output Guardrail: ...}).
     *
     * @param message The message (already fully formatted, no further placeholders)
     * @return The formatted log message
     */
    protected String formatLogMessage(String message) {
        return String.format("CFC %s Guardrail: %s", getGuardrailType(), message);
    }

    /**
     * Formats a log message with the guardrail type prefix and applies {@link String#format}
     * for the inner body.
     *
     * @param template The message template (supports String.format placeholders)
     * @param args Arguments for String.format
     * @return The formatted log message
     */
    protected String formatLogMessage(String template, Object... args) {
        return formatLogMessage(String.format(template, args));
    }

    /**
     * Clears CFC failure correlation context at the start of each guardrail {@code validate()} call.
     */
    protected void beginCfcGuardrailValidate() {
        GuardrailFailureContext.clear();
    }

    /**
     * Records this guardrail whenever it returns a non-success outcome (failure, fatal, unknown type,
     * invalid struct, or execution error) for correlation in the server log.
     */
    protected void recordBlockingCfcGuardrailOutcome() {
        String direction = GuardrailConstants.TYPE_INPUT.equals(getGuardrailType())
                ? GuardrailFailureContext.DIRECTION_INPUT
                : GuardrailFailureContext.DIRECTION_OUTPUT;
        GuardrailFailureContext.record(cfcPath, direction);
    }

    /**
     * Loads the CFC template and caches the {@code validate()} method for reuse.
     * Called once during construction. Any failure, including a CFC that cannot be loaded
     * or a missing validate() method, is logged and wrapped.
     *
     * @throws AIExceptions.GuardrailInitializationException If the method cannot be cached
     */
    protected void cacheUdfMethod() {
        try {
            TemplateProxy template = CfcIntrospector.getTemplateProxy(cfcPath, true);
            if (template == null) {
                throw new AIExceptions.GuardrailCfcLoadException(cfcPath);
            }

            // Get validate method (always named "validate")
            cachedUdfMethod = template.resolveMethod("validate", false);

            if (cachedUdfMethod == null) {
                throw new AIExceptions.GuardrailMethodNotFoundException(cfcPath);
            }

            CFLogs.SERVER_LOG.debug(formatLogMessage(GuardrailConstants.LOG_CACHED_METHOD, cfcPath));

        } catch (Throwable e) {
            CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "guardrailInitializationFailed") + " " + e.getMessage(), e);
            throw new AIExceptions.GuardrailInitializationException(RB.getString(LLMServiceHelper.class, "guardrailInitializationFailed"));
        }
    }

    /**
     * Invokes the cached validate() method with the given message text.
     *
     * @param message The message to validate
     * @return The validation result from the CFC (Struct with 'result' and optional 'message' fields)
     * @throws Throwable if invocation fails
     */
    protected Object invokeCfcValidate(String message) throws Throwable {
        if (cachedUdfMethod == null) {
            throw new AIExceptions.GuardrailExecutionException(cfcPath, GuardrailConstants.ERROR_UDF_NOT_CACHED);
        }

        return UdfInvocationUtil.invokeUdfMethod(cachedUdfMethod, message);
    }

    /**
     * Parses the CFC result struct into a {@link ParsedGuardrailResult}.
     * Handles validation of the struct format and extraction of result fields.
     *
     * @param cfcResult The raw result from CFC invocation (expected to be a {@link Struct})
     * @return {@link ParsedGuardrailResult} with extracted fields, or null if invalid format
     */
    protected ParsedGuardrailResult parseCfcStruct(Object cfcResult) {
        if (cfcResult == null) {
            CFLogs.SERVER_LOG.error(formatLogMessage(GuardrailConstants.ERROR_NULL_RESULT));
            return null;
        }

        if (cfcResult instanceof Struct cfcStruct) {
            // Extract result type (required)
            String result = AiUtils.getStringValue(cfcStruct, "result");

            // Extract optional fields
            String message = AiUtils.getStringValue(cfcStruct, "message");
            String repromptMessage = AiUtils.getStringValue(cfcStruct, "repromptMessage");

            if (result == null || result.trim().isEmpty()) {
                CFLogs.SERVER_LOG.error(formatLogMessage(GuardrailConstants.ERROR_MISSING_RESULT_FIELD));
                return null;
            }

            return new ParsedGuardrailResult(result.toLowerCase(), message, repromptMessage);
        }

        CFLogs.SERVER_LOG.error(formatLogMessage(GuardrailConstants.ERROR_UNEXPECTED_TYPE, cfcResult.getClass().getName()));
        return null;
    }

    /**
     * Validates that the CFC path is within allowed directories (ColdFusion webroot).
     * Called once during guardrail construction to fail fast.
     *
     * @param cfcPath The CFC file path to validate
     * @throws AIExceptions.GuardrailSecurityException If CFC path is outside allowed directories
     */
    protected static void validateSecurePath(String cfcPath) {
        try {
            List<String> allowedDirs = getGuardrailAllowedDirectories();

            // Resolve absolute file path
            File cfcFile;
            if (new File(cfcPath).isAbsolute()) {
                cfcFile = new File(cfcPath);
            } else {
                // Convert dot notation to path for relative paths
                if (allowedDirs.isEmpty()) {
                    CFLogs.SERVER_LOG.error(String.format(
                        GuardrailConstants.SECURITY_PATH_VIOLATION_LOG,
                        cfcPath,
                        "CF root directory unavailable"
                    ));
                    throw new AIExceptions.GuardrailSecurityException(cfcPath, GuardrailConstants.SECURITY_VIOLATION_MESSAGE);
                }

                String pathToValidate = cfcPath.replace('.', File.separatorChar);
                cfcFile = new File(allowedDirs.get(0), pathToValidate);
            }

            // Get canonical path to resolve symlinks
            File canonicalFile = Utils.getCanonicalFile(cfcFile);
            String canonicalPath = canonicalFile.getPath();

            // Check if CFC is within any allowed directory
            boolean isAllowed = allowedDirs.stream()
                    .anyMatch(dir -> {
                        try {
                            File allowedDir = new File(dir);
                            String canonicalAllowedDir = Utils.getCanonicalFile(allowedDir).getPath();
                            return canonicalPath.equals(canonicalAllowedDir)
                                    || canonicalPath.startsWith(canonicalAllowedDir + File.separator);
                        } catch (Exception e1) {
                            CFLogs.SERVER_LOG.warn(String.format(
                                GuardrailConstants.WARN_CANONICAL_PATH_ERROR,
                                dir, e1.getMessage()
                            ));
                            return false;
                        }
                    });

            if (!isAllowed) {
                CFLogs.SERVER_LOG.error(String.format(
                    GuardrailConstants.SECURITY_PATH_VIOLATION_LOG,
                    cfcPath, canonicalPath
                ));
                throw new AIExceptions.GuardrailSecurityException(cfcPath, GuardrailConstants.SECURITY_VIOLATION_MESSAGE);
            }

            CFLogs.SERVER_LOG.debug(String.format(GuardrailConstants.LOG_PATH_VALIDATION_PASSED, cfcPath, canonicalPath));

        } catch (AIExceptions.GuardrailSecurityException e) {
            throw e; // Re-throw security exceptions
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error(RB.getString(LLMServiceHelper.class, "guardrailPathValidationFailed") + " " + e.getMessage(), e);
            throw new AIExceptions.GuardrailSecurityException(cfcPath, RB.getString(LLMServiceHelper.class, "guardrailPathValidationFailed"));
        }
    }

    /**
     * Returns the allowed directories for guardrail CFC files.
     * Only includes the ColdFusion webroot directory.
     *
     * @return List of allowed directory paths
     */
    protected static List<String> getGuardrailAllowedDirectories() {
        List<String> allowedDirs = new ArrayList<>();

        try {
            String cfRootDir = ServiceFactory.getRuntimeService().getRootDir();
            if (cfRootDir != null && !cfRootDir.isEmpty()) {
                String webroot = cfRootDir + File.separator + GuardrailConstants.WEBROOT_DIRECTORY;
                allowedDirs.add(webroot);
                CFLogs.SERVER_LOG.debug(String.format(GuardrailConstants.LOG_ALLOWED_DIRECTORY, webroot));
            }
        } catch (Exception e) {
            CFLogs.SERVER_LOG.warn(String.format(GuardrailConstants.WARN_ALLOWED_DIRS_ERROR, e.getMessage()));
        }

        return allowedDirs;
    }

    /**
     * Returns a string representation of this guardrail for debugging.
     *
     * @return String representation
     */
    @Override
    public String toString() {
        return String.format("%s{cfcPath='%s', cached=%s}",
                getClass().getSimpleName(),
                cfcPath,
                cachedUdfMethod != null);
    }

    /**
     * Result of parsing a {@link coldfusion.runtime.Struct} returned by a guardrail CFC {@code validate()} call.
     */
    protected static class ParsedGuardrailResult {
        /** Result type: expected to be one of "success", "successWith", "failure", "fatal". */
        public final String result;
        /** Human-readable message (optional; used for failure/fatal messages). */
        public final String message;
        /** Alternative prompt text for {@code successWith} (optional). */
        public final String repromptMessage;

        public ParsedGuardrailResult(String result, String message, String repromptMessage) {
            if (result == null || result.trim().isEmpty()) {
                throw new IllegalArgumentException("Result cannot be null or empty");
            }
            this.result = result;
            this.message = message;
            this.repromptMessage = repromptMessage;
        }
    }
}
