/* Stand-in for the ColdFusion server: keeps document reads out of the server's own configuration directory. */
package coldfusion.security;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class CfDocumentPathFilter {
    private static final CfDocumentPathFilter INSTANCE = new CfDocumentPathFilter();

    private CfDocumentPathFilter() {
    }

    public static CfDocumentPathFilter getFilterForValidation() {
        return INSTANCE;
    }

    /**
     * False for an empty path, one with a NUL character, or one inside the host's lib dir (seed, security
     * settings). Symbolic links of an existing path are resolved before the check.
     */
    public boolean validatePath(String path, boolean resolveLinks) {
        if (path == null || path.trim().isEmpty() || path.indexOf('\0') >= 0) {
            return false;
        }
        try {
            Path p = Paths.get(path).toAbsolutePath().normalize();
            if (Files.exists(p)) {
                p = p.toRealPath();
            }
            File lib = new File(ServiceFactory.getRuntimeService().getLibDir());
            Path protectedDir = lib.toPath().toAbsolutePath().normalize();
            if (lib.exists()) {
                protectedDir = protectedDir.toRealPath();
            }
            return !p.startsWith(protectedDir);
        } catch (Exception e) {
            return false;
        }
    }
}
