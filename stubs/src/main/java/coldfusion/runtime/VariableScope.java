/* Stand-in for the ColdFusion server: the VARIABLES scope of a page. */
package coldfusion.runtime;

public class VariableScope extends Scope {
    /** Replaces this scope's variables with those of the other scope. */
    public void cloneScope(VariableScope other) {
        clear();
        putAll(other);
    }
}
