/* Stand-in for the ColdFusion server: the typed security settings modules register with the server. */
package coldfusion.security.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SecuritySettingsRegistry {
    private static final SecuritySettingsRegistry INSTANCE = new SecuritySettingsRegistry();
    private final Map<String, StringListSetting> settings = new ConcurrentHashMap<>();

    private SecuritySettingsRegistry() {
    }

    public static SecuritySettingsRegistry getInstance() {
        return INSTANCE;
    }

    /** Registers a setting under its key; registering a key again replaces the earlier one. */
    public void register(StringListSetting setting) {
        if (setting == null || setting.key() == null || setting.key().isEmpty()) {
            throw new SecuritySettingException("A security setting needs a key");
        }
        settings.put(setting.key(), setting);
    }

    public void unregister(StringListSetting setting) {
        settings.remove(setting.key(), setting);
    }
}
