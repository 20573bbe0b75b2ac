/* Stand-in for the ColdFusion server: a struct key; Struct matches it case-insensitively by its text. */
package coldfusion.util;

public final class Key {
    public static final Key NAME = getInstance("NAME");
    public static final Key TYPE = getInstance("TYPE");
    public static final Key REQUIRED = getInstance("REQUIRED");
    public static final Key DEFAULT = getInstance("DEFAULT");

    private final String keyString;

    private Key(String keyString) {
        this.keyString = keyString;
    }

    public static Key getInstance(String key) {
        return new Key(key);
    }

    public String getKeyString() {
        return keyString;
    }

    @Override
    public String toString() {
        return keyString;
    }
}
