/*
 * Immutable outcome of checking an MCP servers configuration, a validity flag plus error messages,
 * made only through the two static factories.
 */
package coldfusion.ai.mcp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of validating the MCP servers configuration (mcpServers JSON) before it is saved.
 */
public final class McpServersConfigValidationResult {
    private final boolean valid;
    private final List<String> errors;

    private McpServersConfigValidationResult(boolean valid, List<String> errors) {
        this.valid = valid;
        // Copying the list means later changes to the caller's list don't show here, and getErrors
        // returns a list that can't be altered.
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    public static McpServersConfigValidationResult valid() {
        return new McpServersConfigValidationResult(true, List.of());
    }

    public static McpServersConfigValidationResult invalid(List<String> errs) {
        // A null list gives an invalid result with an empty error list.
        return new McpServersConfigValidationResult(false, errs != null ? errs : List.of());
    }

    public boolean isValid() {
        return valid;
    }

    public List<String> getErrors() {
        return errors;
    }
}
