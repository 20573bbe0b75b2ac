/* Stand-in for the ColdFusion server: message bundles, one RB.properties per package. */
package coldfusion.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class RB {
    private static final Map<String, Properties> BUNDLES = new ConcurrentHashMap<>();

    private RB() {
    }

    /**
     * The message under key in the bundle {@code <package of owner>/RB.properties}, formatted with MessageFormat
     * when arguments are given; the key itself when there is no such message.
     */
    public static String getString(Class<?> owner, String key, Object... args) {
        Properties bundle = BUNDLES.computeIfAbsent(owner.getPackageName(), p -> load(owner));
        String message = key == null ? null : bundle.getProperty(key);
        if (message == null) {
            return key;
        }
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return new MessageFormat(message).format(args);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }

    private static Properties load(Class<?> owner) {
        Properties props = new Properties();
        try (InputStream in = owner.getResourceAsStream("RB.properties")) {
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // unreadable bundle: keys fall back to themselves
        }
        return props;
    }
}
