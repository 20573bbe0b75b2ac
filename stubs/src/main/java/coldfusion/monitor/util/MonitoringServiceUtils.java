/* Stand-in for the ColdFusion server: helpers of the monitoring service. */
package coldfusion.monitor.util;

import java.time.LocalDate;
import java.time.ZoneOffset;

public final class MonitoringServiceUtils {

    private MonitoringServiceUtils() {
    }

    /** The datastore index that request documents are written to now (one per UTC day). */
    public static String getLatestRequestIndex() {
        return "cf_requests_" + LocalDate.now(ZoneOffset.UTC);
    }
}
