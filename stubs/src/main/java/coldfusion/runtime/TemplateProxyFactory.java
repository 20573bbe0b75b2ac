/* Stand-in for the ColdFusion server: finds components by file or dotted path among those registered with the host. */
package coldfusion.runtime;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A dotted path a.b.C names the file {@code <host root>/wwwroot/a/b/C.cfc} (the webroot that guardrail paths are
 * checked against); resolving by path and by that file give the same component.
 */
public final class TemplateProxyFactory {
    private static final Map<String, TemplateProxy> COMPONENTS = new ConcurrentHashMap<>();

    private TemplateProxyFactory() {
    }

    /** Registers a component under a dotted path (".cfc" optional), writing its file under the webroot; returns the file. */
    public static File register(String dottedPath, TemplateProxy cfc) {
        File file = fileFor(dottedPath);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            if (!file.exists()) {
                Files.writeString(file.toPath(), "<!--- component " + cfc.getName()
                        + ": its methods are served by the host --->\n", StandardCharsets.UTF_8);
            }
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        cfc.setFile(file);
        COMPONENTS.put(file.getPath(), cfc);
        return file;
    }

    public static TemplateProxy resolveFile(NeoPageContext pageContext, File file) throws Throwable {
        TemplateProxy cfc = COMPONENTS.get(file.getCanonicalPath());
        if (cfc == null) {
            NeoException e = new NeoException();
            e.msg = "Could not find the ColdFusion component " + file.getPath() + ".";
            throw e;
        }
        return cfc;
    }

    /** [0] is the component file the dotted path names (it may not exist). */
    public static Object[] getTemplateFileHelper(String dottedPath, NeoPageContext pageContext, Object unused) {
        return new Object[]{fileFor(dottedPath)};
    }

    private static File fileFor(String dottedPath) {
        String path = dottedPath.trim();
        if (path.toLowerCase().endsWith(".cfc")) {
            path = path.substring(0, path.length() - 4);
        }
        File webroot = new File(ServiceFactory.getRuntimeService().getRootDir(), "wwwroot");
        return new File(webroot.getAbsoluteFile(), path.replace('.', File.separatorChar) + ".cfc");
    }
}
