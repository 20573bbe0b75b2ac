/*
 * Immutable outcome of validating and saving the MCP servers configuration, made up of a saved
 * flag and an error list. Instances come only from success(), which carries no errors, or from
 * failure(), which treats a null list as empty. The constructor copies the list into an
 * unmodifiable one, so later edits to the caller's list do not show up here.
 */
package coldfusion.ai.mcp;

import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of validating and persisting the MCP servers configuration file.
 */
public final class McpServersConfigSaveResult {
    private final boolean saved;
    private final List<String> errors;

    private McpServersConfigSaveResult(boolean saved, List<String> errors) {
        this.saved = saved;
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    public static McpServersConfigSaveResult success() {
        return new McpServersConfigSaveResult(true, List.of());
    }

    public static McpServersConfigSaveResult failure(List<String> errs) {
        return new McpServersConfigSaveResult(false, errs != null ? errs : List.of());
    }

    public boolean isSaved() {
        return saved;
    }

    public List<String> getErrors() {
        return errors;
    }

    public Struct toStruct() {
        Struct s = new Struct();
        s.put("saved", saved);
        // This is a fresh mutable copy, so changes made through the Struct never reach this
        // object.
        s.put("errors", new ArrayList<>(errors));
        return s;
    }
}
