/* Stand-in for the ColdFusion server: tag/function attribute collection (metadata), a case-insensitive struct. */
package coldfusion.runtime;

public class AttributeCollection extends Struct {
    /** Builds it from alternating names and values, e.g. ("name", "city", "type", "string", "required", true). */
    public AttributeCollection(Object... namesAndValues) {
        if (namesAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Names and values must come in pairs");
        }
        for (int i = 0; i < namesAndValues.length; i += 2) {
            put(namesAndValues[i], namesAndValues[i + 1]);
        }
    }
}
