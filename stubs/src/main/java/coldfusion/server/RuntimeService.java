/* Stand-in for the ColdFusion server: runtime service giving the server's folders and its server scope. */
package coldfusion.server;

import coldfusion.runtime.Scope;
import coldfusion.runtime.VariableScope;

import java.io.File;

public class RuntimeService {

    private final Scope serverScope = new VariableScope();

    RuntimeService() {
    }

    /** The host's configuration root: system property {@code cf.host.root}, default {@code target/cfhost}. */
    public String getRootDir() {
        return new File(System.getProperty("cf.host.root", "target/cfhost")).getAbsolutePath();
    }

    public String getLibDir() {
        return getRootDir() + File.separator + "lib";
    }

    public Scope getServerScope() {
        return serverScope;
    }
}
