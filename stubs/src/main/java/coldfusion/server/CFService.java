/* Stand-in for the ColdFusion server: base of the server's services; resolves configuration files in the lib dir. */
package coldfusion.server;

import java.io.File;

public class CFService {

    /** The file {@code name} in the host's lib dir ({@code <cf.host.root>/lib}). */
    public static File getFile(String name) {
        return new File(ServiceFactory.getRuntimeService().getLibDir(), name);
    }
}
