package coldfusion.ai.rag.exception;

import coldfusion.ai.AiUtils;
import coldfusion.cloud.validator.FieldValidationFailedException;
import coldfusion.util.RB;

/**
 * Base exception for RAG-related errors.
 */
public class RAGException extends RuntimeException {

    public RAGException(String message) {
        super(message);
    }

    public RAGException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Get a message string from the resource bundle with formatting support.
     * Always uses the RAGException class for resource bundle lookup, so
     * subclasses share the same bundle.
     *
     * @param key The message key in the resource bundle
     * @param params Optional parameters for message formatting using {0}, {1}, etc.
     * @return The formatted message string
     */
    public static String getMessage(String key, Object... params) {
        return RB.getString(RAGException.class, key, params);
    }

    /**
     * Normalize a detail fragment for composing user-facing error messages.
     *
     * <p>If detail is null, returns "". Otherwise trims whitespace and ensures the
     * last character is one of: ".", "!", "?". If not, appends "."</p>
     *
     * @param detail The detail text to normalize
     * @return Normalized detail text ending with sentence punctuation
     */
    public static String ensureSentenceEndingForDetail(String detail) {
        if (detail == null) {
            return "";
        }
        String t = detail.trim();
        if (t.isEmpty()) {
            return t;
        }

        int lastCp = t.codePointBefore(t.length());
        if (lastCp == '.' || lastCp == '!' || lastCp == '?') {
            return t;
        }
        return t + ".";
    }

    /**
     * Sanitize external API/provider messages for user-facing surfaces.
     * Returns the message extracted by AiUtils, or a generic message when
     * nothing could be extracted. Null or blank input is returned unchanged.
     */
    public static String sanitizeApiMessage(String rawMessage) {
        if (rawMessage == null || rawMessage.isBlank()) {
            return rawMessage;
        }

        String extracted = AiUtils.extractApiErrorMessage(rawMessage);
        if (extracted != null) {
            return extracted;
        }

        return getMessage("API_ERROR_GENERIC");
    }

    /**
     * Resolve a safe, user-facing error message from a throwable chain.
     * This keeps validation and argument errors intact while sanitizing
     * external/provider payloads.
     */
    public static String resolveUserSafeMessage(Throwable e) {
        if (e == null) {
            return getMessage("API_ERROR_GENERIC");
        }

        if (isUserSafeException(e)) {
            String msg = e.getMessage();
            return (msg == null || msg.isBlank()) ? getMessage("API_ERROR_GENERIC") : msg;
        }

        Throwable cause = e.getCause();
        if (cause != null && isUserSafeException(cause)) {
            String msg = cause.getMessage();
            return (msg == null || msg.isBlank()) ? getMessage("API_ERROR_GENERIC") : msg;
        }

        String sanitized = sanitizeApiMessage(e.getMessage());
        return (sanitized == null || sanitized.isBlank()) ? getMessage("API_ERROR_GENERIC") : sanitized;
    }

    private static boolean isUserSafeException(Throwable e) {
        return e instanceof RAGException
                || e instanceof IllegalArgumentException
                || e instanceof FieldValidationFailedException;
    }
}
