/* Stand-in for the ColdFusion server: monitoring constants and helpers. */
package coldfusion.monitor;

public final class MonitoringConstants {

    private MonitoringConstants() {
    }

    /** Cuts a string to at most {@code maxLen} characters before it is persisted; a negative limit keeps it whole. */
    public static String truncateForPersistence(String value, int maxLen) {
        if (value == null || maxLen < 0 || value.length() <= maxLen) {
            return value;
        }
        return value.substring(0, maxLen);
    }
}
