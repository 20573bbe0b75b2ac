/* Stand-in for the ColdFusion server: a user-defined CFML function; there is no CFML engine, its body is Java code. */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.Key;

public class UDFMethod extends CFMethod {
    public static final int ACCESS_PRIVATE = 0;
    public static final int ACCESS_PACKAGE = 1;
    public static final int ACCESS_PUBLIC = 2;
    public static final int ACCESS_REMOTE = 3;
    private static final String[] ACCESS_NAMES = {"private", "package", "public", "remote"};

    /** What the function does, given its arguments in parameter order (defaults filled in). */
    @FunctionalInterface
    public interface Body {
        Object call(Object[] args) throws Throwable;
    }

    private final String name;
    private final int access;
    private final AttributeCollection[] parameters;
    private final AttributeCollection metadata;
    private final Body body;
    String pagePath;

    /**
     * @param metadata   function attributes (HINT, RETURN, ...) or null; NAME, ACCESS and Parameters are added
     * @param access     one of the ACCESS_ constants
     * @param parameters one per parameter, with NAME and optionally TYPE, REQUIRED, DEFAULT, HINT; null for none
     */
    public UDFMethod(String name, AttributeCollection metadata, int access, AttributeCollection[] parameters, Body body) {
        this.name = name;
        this.access = access;
        this.parameters = parameters != null ? parameters : new AttributeCollection[0];
        this.metadata = metadata != null ? metadata : new AttributeCollection();
        this.metadata.putIfAbsent("NAME", name);
        this.metadata.putIfAbsent("ACCESS", ACCESS_NAMES[access]);
        this.metadata.putIfAbsent("Parameters", this.parameters);
        this.body = body;
        FusionContext fc = FusionContext.getCurrent();
        this.pagePath = fc != null && fc.getPagePath() != null ? fc.getPagePath() : "";
    }

    @Override
    public String getName() {
        return name;
    }

    public int getAccess() {
        return access;
    }

    public Object getMetadata() {
        return metadata;
    }

    public AttributeCollection[] getMethodAttributes() {
        return parameters;
    }

    /** The template that declares the function: the component's file, or the page that was current when it was made. */
    public String getPagePath() {
        return pagePath;
    }

    @Override
    public Object invoke(Object instance, String name, Object page, Object[] args) throws Throwable {
        return invoke(instance, name, page, args, FusionContext.getCurrent());
    }

    /** Runs the body; the caller has bound the request context it wants current. */
    public Object invoke(Object instance, String name, Object page, Object[] args, FusionContext fc) throws Throwable {
        return body.call(bind(args != null ? args : new Object[0]));
    }

    private Object[] bind(Object[] args) {
        Object[] bound = new Object[Math.max(args.length, parameters.length)];
        System.arraycopy(args, 0, bound, 0, args.length);
        for (int i = 0; i < parameters.length; i++) {
            if (bound[i] == null && parameters[i].containsKey(Key.DEFAULT)) {
                bound[i] = parameters[i].get(Key.DEFAULT);
            } else if (bound[i] == null && Cast._boolean(parameters[i].get(Key.REQUIRED), false)) {
                throw new IllegalArgumentException("The parameter " + parameters[i].get(Key.NAME) + " to function "
                        + name + " is required but was not passed in.");
            }
        }
        return bound;
    }

    @Override
    public String toString() {
        return "function " + name;
    }
}
