package coldfusion.ai.rag.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Shared fields for query transformation sub-objects.
 */
@Getter
@Setter
@ToString
public abstract class BaseQueryTransformationConfig {
    protected Boolean enabled = true;
    protected String prompt;

    /**
     * Returns true only if the enabled flag is explicitly true.
     * A null flag counts as not enabled.
     */
    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabled);
    }

    /**
     * Returns true if enabled flag was explicitly set to false.
     */
    public boolean isDisabled() {
        return Boolean.FALSE.equals(enabled);
    }

    /**
     * Returns true if enabled flag was explicitly set (either true or false).
     */
    public boolean hasEnabledFlag() {
        return enabled != null;
    }
}
