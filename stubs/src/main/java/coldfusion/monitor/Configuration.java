/* Stand-in for the ColdFusion server: the monitoring settings (all AI metrics off until switched on). */
package coldfusion.monitor;

import lombok.Getter;
import lombok.Setter;

public enum Configuration {
    INSTANCE;

    private final MonitorSettings monitorSettings = new MonitorSettings();

    public MonitorSettings getMonitorSettings() {
        return monitorSettings;
    }

    public static class MonitorSettings {
        private final AdvancedMonitoring advancedMonitoring = new AdvancedMonitoring();

        public AdvancedMonitoring getAdvancedMonitoring() {
            return advancedMonitoring;
        }
    }

    /** The {@code advanced.*} monitoring preferences. */
    @Getter
    @Setter
    public static class AdvancedMonitoring {
        private volatile boolean aiMetrics;
        private volatile boolean aiRagIngestionMetrics;
        private volatile boolean aiPersistInputOutput;
        private volatile int aiPersistedStringMaxLength = 10_000;
    }
}
