/* Stand-in for the ColdFusion server: a component (CFC) instance. */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TemplateProxy {
    /** The component's page; its functions are the component's methods. */
    public CfJspPage page = new ComponentPage();
    private final String name;
    private final Struct metadata;

    /**
     * @param name     the component's name (its dotted path)
     * @param metadata component attributes (HINT, DISPLAYNAME, ...) or null; NAME, FULLNAME, TYPE and FUNCTIONS are added
     */
    @SuppressWarnings("unchecked")
    public TemplateProxy(String name, Struct metadata, UDFMethod... methods) {
        this.name = name;
        this.metadata = metadata != null ? metadata : new Struct();
        Array functions = new Array();
        for (UDFMethod m : methods) {
            page.functions.put(m.getName(), m);
            m.pagePath = name;
            functions.add(m.getMetadata());
        }
        this.metadata.putIfAbsent("NAME", name);
        this.metadata.putIfAbsent("FULLNAME", name);
        this.metadata.putIfAbsent("TYPE", "component");
        this.metadata.putIfAbsent("FUNCTIONS", functions);
    }

    public String getName() {
        return name;
    }

    /** What CFML's getMetadata(component) gives. */
    public Struct getMetadata() {
        return metadata;
    }

    void setFile(File file) {
        metadata.put("PATH", file.getPath());
        for (UDFMethod m : getMethods()) {
            m.pagePath = file.getPath();
        }
    }

    public UDFMethod getMethod(String methodName) {
        return (UDFMethod) page.functions.get(methodName);
    }

    public List<UDFMethod> getMethods() {
        List<UDFMethod> methods = new ArrayList<>();
        for (Object m : page.functions.values()) {
            methods.add((UDFMethod) m);
        }
        return methods;
    }

    /** The method by name (any case); null when missing unless throwIfMissing. */
    public UDFMethod resolveMethod(String methodName, boolean throwIfMissing) {
        UDFMethod m = getMethod(methodName);
        if (m == null && throwIfMissing) {
            throw new CfJspPage.UnsupportedBaseTypeException(methodName, this);
        }
        return m;
    }

    public Object invoke(String methodName, Object[] args, NeoPageContext pageContext) throws Throwable {
        UDFMethod m = resolveMethod(methodName, true);
        return m.invoke(this, m.getName(), page, args, FusionContext.getCurrent());
    }

    @Override
    public String toString() {
        return "component " + name;
    }

    private static final class ComponentPage extends CFPage {
    }
}
