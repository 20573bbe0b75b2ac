/* Stand-in for the ColdFusion server: CFML boolean that keeps the text it was written as ("yes", "true", ...). */
package coldfusion.runtime;

public class CFBoolean {
    public final boolean value;
    private final String text;

    public CFBoolean(String text, boolean value) {
        this.text = text;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CFBoolean b && b.value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return text != null ? text : String.valueOf(value);
    }
}
