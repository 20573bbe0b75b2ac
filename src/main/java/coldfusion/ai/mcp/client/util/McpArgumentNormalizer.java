/*
 * Turns an MCP server's invalid-params error text (code -32602) into a readable summary.
 * formatMcpValidationError replaces control characters and cuts out the text from the first '[' to
 * the last ']'. It parses that text as a JSON issue array with Gson and writes one clause per
 * issue, passing each field through sanitizeField. The struct-key tip is appended on the
 * truncation, no-array and parsed-issue paths. The class keeps no mutable state; only the Gson
 * instance and compiled patterns are shared.
 */
package coldfusion.ai.mcp.client.util;

import coldfusion.log.CFLogs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class McpArgumentNormalizer {
    private static final Gson GSON = new Gson();

    /**
     * Group 1 captures the tool or prompt name, which is everything up to the first colon after
     * the phrase.
     */
    private static final Pattern VALIDATION_ERROR_SUBJECT_PATTERN = Pattern.compile("Invalid arguments for (?:tool|prompt) ([^:]+):");
    private static final Pattern CONTROL_CHAR_PATTERN = Pattern.compile("[\\p{Cntrl}]");
    /**
     * Each character outside letters, digits, underscore, hyphen and dot is replaced with '?'
     * before the subject name is echoed back.
     */
    private static final Pattern SUBJECT_SANITIZE_PATTERN = Pattern.compile("[^A-Za-z0-9_\\-.]");
    private static final String MCP_VALIDATION_CF_STRUCT_KEY_TIP =
            " Tip: ColdFusion treats unquoted struct keys as case-insensitive, so the parameter names serialized to JSON may not match the MCP server's schema\u00e2\u20ac\u201deven when you intended the correct argument. Use quoted keys in literals (e.g., {\"argName\": value}). Alternatively enable this.serialization.preserveCaseForStructKey = true in Application.cfc (or the equivalent \"preserve case for struct keys\" option in ColdFusion Administrator) if supported on your version. See product documentation for preserveCaseForStructKey and case-sensitive structs.";

    /**
     * Formats a generic MCP validation error message by extracting the error code,
     * embedded JSON issue summary and ColdFusion struct key case-sensitivity tip.
     * Only triggers if message contains -32602 (Invalid params).
     *
     * @param rawMessage original exception message
     * @return enhanced validation message or original message if not detected
     */
    public static String formatMcpValidationError(String rawMessage) {
        if (rawMessage == null || !rawMessage.contains("-32602")) return rawMessage; // not validation error

        // Sanitize control chars first
        String sanitized = CONTROL_CHAR_PATTERN.matcher(rawMessage).replaceAll("?");
        // Guard against extremely large messages
        final int MAX_LEN = 8192;
        // Over-long messages skip JSON parsing entirely and keep only their first 8192 characters
        // plus the tip.
        if (sanitized.length() > MAX_LEN) {
            return sanitized.substring(0, MAX_LEN) + "..." + MCP_VALIDATION_CF_STRUCT_KEY_TIP; // truncated quickly
        }
        int arrayStart = sanitized.indexOf('[');
        int arrayEnd = sanitized.lastIndexOf(']');
        // Without an array, or with ']' not after '[', the sanitized message is returned with the
        // tip but no summary.
        if (arrayStart < 0 || arrayEnd <= arrayStart) return sanitized + MCP_VALIDATION_CF_STRUCT_KEY_TIP; // no JSON array
        try {
            String jsonPart = sanitized.substring(arrayStart, arrayEnd + 1);
            JsonArray issues = GSON.fromJson(jsonPart, JsonArray.class);
            // An empty parsed array returns the sanitized text without the tip.
            if (issues == null || issues.isEmpty()) return sanitized; // nothing parsed
            StringBuilder msg = new StringBuilder("MCP argument validation failed");
            // Try extract subject (tool or prompt) name
            Matcher m = VALIDATION_ERROR_SUBJECT_PATTERN.matcher(rawMessage);
            if (m.find()) {
                String subject = m.group(1).trim();
                subject = SUBJECT_SANITIZE_PATTERN.matcher(subject).replaceAll("?");
                if (subject.length() > 100) subject = subject.substring(0, 100);
                msg.append(" for '").append(subject).append("'");
            }
            msg.append(": ");
            // At most 20 issues are listed; any beyond that are dropped silently.
            int limit = Math.min(issues.size(), 20); // cap issues count
            for (int i = 0; i < limit; i++) {
                if (i > 0) msg.append("; ");
                // A non-object element or a non-string field makes Gson throw, and the catch below
                // then returns the sanitized text.
                JsonObject issue = issues.get(i).getAsJsonObject();
                // Only the first path segment is shown, so for a path ["opts","size"] the clause
                // names 'opts'.
                String argPath = sanitizeField(issue.has("path") && issue.getAsJsonArray("path").size() > 0 ? issue.getAsJsonArray("path").get(0).getAsString() : "");
                String issueMsg = sanitizeField(issue.has("message") ? issue.get("message").getAsString() : "");
                String expected = sanitizeField(issue.has("expected") ? issue.get("expected").getAsString() : "");
                String received = sanitizeField(issue.has("received") ? issue.get("received").getAsString() : "");
                if (!argPath.isEmpty()) msg.append("argument '").append(argPath).append("'");
                // Example:
                // {"path":["city"],"message":"Required","expected":"string","received":"undefined"}
                // gives "argument 'city': required (expected: string, received: undefined)".
                if (!issueMsg.isEmpty()) msg.append(": ").append(issueMsg.toLowerCase(Locale.ROOT));
                // The expected/received pair is shown only when both are non-empty.
                if (!expected.isEmpty() && !received.isEmpty()) {
                    msg.append(" (expected: ").append(expected).append(", received: ").append(received).append(")");
                }
            }
            msg.append(".").append(MCP_VALIDATION_CF_STRUCT_KEY_TIP);
            return msg.toString();
        } catch (Exception e) { // JSON parse failure fallback
            CFLogs.SERVER_LOG.debug("Failed to parse MCP validation error JSON; returning raw message: " + e.getMessage());
            return sanitized;
        }
    }

    /** Sanitize single field value (length cap + control char replacement). */
    public static String sanitizeField(String value) {
        // Null and empty values both map to an empty string, which the caller treats as absent.
        if (value == null || value.isEmpty()) return "";
        String sanitized = CONTROL_CHAR_PATTERN.matcher(value).replaceAll("?");
        final int MAX_FIELD = 200;
        // The 200-character cap applies after replacement, which keeps the length unchanged
        // because each control character becomes one '?'.
        if (sanitized.length() > MAX_FIELD) return sanitized.substring(0, MAX_FIELD);
        return sanitized;
    }

    /**
     * A private constructor keeps this static-only helper from being instantiated.
     */
    private McpArgumentNormalizer() {}
}
