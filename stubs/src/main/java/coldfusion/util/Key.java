/* Stand-in for the ColdFusion server: interned case-insensitive struct key. */
package coldfusion.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Key {
    private static final Map<String, Key> INTERNED = new ConcurrentHashMap<>();

    public static final Key NAME = getInstance("NAME");
    public static final Key TYPE = getInstance("TYPE");
    public static final Key REQUIRED = getInstance("REQUIRED");
    public static final Key DEFAULT = getInstance("DEFAULT");

    private final String keyString;
    private final String folded;

    private Key(String keyString) {
        this.keyString = keyString;
        this.folded = keyString.toUpperCase(Locale.ROOT);
    }

    public static Key getInstance(String key) {
        return INTERNED.computeIfAbsent(key, Key::new);
    }

    public String getKeyString() {
        return keyString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key k && k.folded.equals(folded);
    }

    @Override
    public int hashCode() {
        return folded.hashCode();
    }

    @Override
    public String toString() {
        return keyString;
    }
}
