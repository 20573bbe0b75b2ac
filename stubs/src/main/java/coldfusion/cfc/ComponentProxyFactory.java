/* Stand-in for the ColdFusion server: creates a component by its dotted path. */
package coldfusion.cfc;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;

public final class ComponentProxyFactory {
    private ComponentProxyFactory() {
    }

    /** The component registered under the dotted path (see TemplateProxyFactory). */
    public static Object getProxy(String dottedPath, NeoPageContext pageContext, Object unused1, Object unused2) throws Throwable {
        File file = (File) TemplateProxyFactory.getTemplateFileHelper(dottedPath, pageContext, null)[0];
        return TemplateProxyFactory.resolveFile(pageContext, file);
    }
}
