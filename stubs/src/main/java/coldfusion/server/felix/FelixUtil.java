/* Stand-in for the ColdFusion server: helpers for the server's OSGi (Felix) bundles. */
package coldfusion.server.felix;

import coldfusion.log.CFLogs;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil {

    /** Stops a bundle's service: unregisters its registration (if still registered). */
    public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration<?> registration) {
        if (registration == null) {
            return;
        }
        try {
            registration.unregister();
            CFLogs.SERVER_LOG.info("Bundle " + bundleName + " stopped: its service is unregistered");
        } catch (IllegalStateException e) {
            CFLogs.SERVER_LOG.debug("Bundle " + bundleName + ": service already unregistered");
        }
    }
}
