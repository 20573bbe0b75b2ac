/* Stand-in for the ColdFusion server: a security setting whose value is a list of strings from the host configuration. */
package coldfusion.security.settings;

import coldfusion.server.CFService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public abstract class StringListSetting {
    /** The host's security settings: a properties file under the lib dir, list values comma-separated. */
    public static final String SETTINGS_FILE = "security-settings.properties";

    protected StringListSetting() {
    }

    public abstract String key();

    public abstract List<String> defaultValue();

    /** The configured value of key() in the settings file (read on every call), else defaultValue(). */
    public List<String> get() {
        String raw = read(key());
        if (raw == null) {
            return defaultValue();
        }
        List<String> values = new ArrayList<>();
        for (String entry : raw.split(",")) {
            String e = entry.trim();
            if (!e.isEmpty()) {
                values.add(e);
            }
        }
        return Collections.unmodifiableList(values);
    }

    private static String read(String key) {
        File file = CFService.getFile(SETTINGS_FILE);
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            throw new SecuritySettingException("Cannot read security settings " + file + ": " + e.getMessage());
        }
        return props.getProperty(key);
    }
}
