/* Stand-in for the ColdFusion server: an empty HTTP request for running components outside a real request. */
package coldfusion.cfc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds attributes; reports path as servlet path; everything else is empty (null, 0, false, empty). */
public class DummyHttpServletRequest extends HttpServletRequestWrapper {
    private final String path;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public DummyHttpServletRequest(String path) {
        super(empty(HttpServletRequest.class));
        this.path = path;
    }

    @Override
    public String getServletPath() {
        return path;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(List.copyOf(attributes.keySet()));
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /** An implementation of the interface whose methods return null, 0, false or an empty collection. */
    static <T> T empty(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            return switch (method.getName()) {
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> type.getSimpleName();
                default -> r == boolean.class ? Boolean.FALSE
                        : r == int.class ? 0 : r == long.class ? 0L
                        : r == Enumeration.class ? Collections.emptyEnumeration()
                        : r == Map.class ? Map.of() : r == Collection.class ? List.of() : null;
            };
        }));
    }
}
