package coldfusion.ai.llm.guardrail;

/**
 * Constants for guardrail implementations.
 * Centralizes identifiers and message strings.
 */
public final class GuardrailConstants {

    private GuardrailConstants() {
        throw new AssertionError("GuardrailConstants should not be instantiated");
    }

    // ==================== Guardrail Types ====================

    /**
     * Input guardrail type identifier for logging
     */
    public static final String TYPE_INPUT = "Input";

    /**
     * Output guardrail type identifier for logging
     */
    public static final String TYPE_OUTPUT = "Output";

    // ==================== Path Security ====================

    /**
     * Webroot directory name within CF root
     */
    public static final String WEBROOT_DIRECTORY = "wwwroot";

    // ==================== Log Messages ====================

    /**
     * Log message: Successfully cached UDF method
     */
    public static final String LOG_CACHED_METHOD = "Successfully cached validate() method from %s";

    /**
     * Log message: Failed to cache UDF method
     */
    public static final String LOG_CACHE_ERROR = "Error caching validate() method in %s. Error: %s";

    /**
     * Log message: Validation successful
     */
    public static final String LOG_VALIDATION_SUCCESS = "Validation successful";

    /**
     * Log message: Validation successful with alternate message
     */
    public static final String LOG_VALIDATION_SUCCESS_WITH = "Validation successful with alternate message";

    /**
     * Log message: Validation failed
     */
    public static final String LOG_VALIDATION_FAILED = "Validation failed: %s";

    /**
     * Log message: Fatal validation error
     */
    public static final String LOG_FATAL_ERROR = "Fatal validation error: %s";

    /**
     * Log message: Unknown result type
     */
    public static final String LOG_UNKNOWN_RESULT_TYPE = "Unknown result type: %s";

    /**
     * Log message: Path validation passed
     */
    public static final String LOG_PATH_VALIDATION_PASSED = "Guardrail CFC path validation passed for: %s (canonical: %s)";

    /**
     * Log message: Allowed directory added
     */
    public static final String LOG_ALLOWED_DIRECTORY = "Guardrail allowed directory: %s";

    // ==================== Warning Messages ====================

    /**
     * Warning: Missing reprompt message for successWith result
     */
    public static final String WARN_MISSING_REPROMPT = "successWith result missing repromptMessage, using original";

    /**
     * Warning: Error resolving canonical path for allowed directory
     */
    public static final String WARN_CANONICAL_PATH_ERROR = "Error resolving canonical path for allowed directory %s: %s";

    /**
     * Warning: Error retrieving allowed directories
     */
    public static final String WARN_ALLOWED_DIRS_ERROR = "Error retrieving allowed directories for guardrails: %s";

    // ==================== Error Messages ====================

    /**
     * Error: UDF method not cached
     */
    public static final String ERROR_UDF_NOT_CACHED = "UDF method not cached";

    /**
     * Error: CFC returned null result
     */
    public static final String ERROR_NULL_RESULT = "CFC returned null result";

    /**
     * Error: Unexpected result type
     */
    public static final String ERROR_UNEXPECTED_TYPE = "Unexpected result type: %s";

    /**
     * Error: Result struct missing result field
     */
    public static final String ERROR_MISSING_RESULT_FIELD = "Result struct missing 'result' field";

    /**
     * Error: CFC initialization failed
     */
    public static final String ERROR_INIT_FAILED = "Failed to initialize guardrail CFC: %s. Error: %s";

    /**
     * Error: Guardrail validation error (prefix)
     */
    public static final String ERROR_VALIDATION_PREFIX = "Guardrail validation error: %s";

    /**
     * Error: Guardrail returned invalid result
     */
    public static final String ERROR_INVALID_RESULT = "Guardrail returned invalid result";

    /**
     * Error: Unknown guardrail result type
     */
    public static final String ERROR_UNKNOWN_RESULT_TYPE = "Unknown guardrail result type: %s";

    /**
     * Error: CFC path validation failed (prefix)
     */
    public static final String ERROR_PATH_VALIDATION = "Error validating CFC path: %s";

    /**
     * Error: Guardrail execution error
     */
    public static final String ERROR_EXECUTION = "Error executing guardrail validation in %s. Error: %s";

    /**
     * Error: Error during guardrail path validation
     */
    public static final String ERROR_PATH_VALIDATION_DURING = "Error during guardrail path validation for %s: %s";

    // ==================== Default Messages ====================

    /**
     * Default validation failed message
     */
    public static final String DEFAULT_VALIDATION_FAILED = "Validation failed";

    /**
     * Default fatal error message
     */
    public static final String DEFAULT_FATAL_ERROR = "Fatal validation error";

    // ==================== Security Messages ====================

    /**
     * Security violation message
     */
    public static final String SECURITY_VIOLATION_MESSAGE = "Guardrail CFC must be within configured allowed directories (CF webroot)";

    /**
     * Security violation log message
     */
    public static final String SECURITY_PATH_VIOLATION_LOG = "Guardrail CFC path security violation: Path is not within allowed directories. Path: %s, Canonical: %s";
}
