/* Stand-in for the ColdFusion server: case-insensitive CFML struct. */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A raw Map in insertion order whose String/Key keys match regardless of case; keySet() gives keys in their first case. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Struct extends LinkedHashMap implements Cloneable {
    private HashMap<String, String> index = new HashMap<>();

    public Struct() {
    }

    protected String fold(String key) {
        return key.toUpperCase(Locale.ROOT);
    }

    private static String keyOf(Object key) {
        return key == null ? null : key.toString();
    }

    private Object stored(Object key) {
        String k = keyOf(key);
        if (k == null) {
            return null;
        }
        String s = index.get(fold(k));
        return s != null && super.containsKey(s) ? s : k;
    }

    @Override
    public Object get(Object key) {
        return super.get(stored(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(stored(key));
    }

    @Override
    public Object getOrDefault(Object key, Object defaultValue) {
        Object s = stored(key);
        return super.containsKey(s) ? super.get(s) : defaultValue;
    }

    @Override
    public Object put(Object key, Object value) {
        String k = keyOf(key);
        if (k == null) {
            return super.put(null, value);
        }
        String s = index.get(fold(k));
        if (s != null && super.containsKey(s)) {
            return super.put(s, value);
        }
        index.put(fold(k), k);
        return super.put(k, value);
    }

    @Override
    public Object putIfAbsent(Object key, Object value) {
        Object current = get(key);
        return current != null ? current : put(key, value);
    }

    @Override
    public void putAll(Map m) {
        for (Object o : m.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public Object remove(Object key) {
        Object s = stored(key);
        if (s != null) {
            index.remove(fold((String) s));
        }
        return super.remove(s);
    }

    @Override
    public void clear() {
        super.clear();
        index.clear();
    }

    /** Shallow copy of the same class. */
    @Override
    public Object clone() {
        Struct copy = (Struct) super.clone();
        copy.index = new HashMap<>(index);
        return copy;
    }

    /** Deep copy: nested structs, arrays, maps, lists and Object[] are copied too. */
    public Object duplicate() {
        Struct copy = (Struct) clone();
        for (Object o : copy.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            e.setValue(copyValue(e.getValue()));
        }
        return copy;
    }

    public Object deepClone(boolean deep) {
        return deep ? duplicate() : clone();
    }

    public Enumeration keys() {
        return Collections.enumeration(new ArrayList(keySet()));
    }

    static Object copyValue(Object v) {
        if (v instanceof Struct s) {
            return s.duplicate();
        }
        if (v instanceof Map m) {
            Map copy = new LinkedHashMap();
            m.forEach((k, x) -> copy.put(k, copyValue(x)));
            return copy;
        }
        if (v instanceof List l) {
            List copy = v instanceof Array ? new Array() : new ArrayList(l.size());
            for (Object x : l) {
                copy.add(copyValue(x));
            }
            return copy;
        }
        if (v instanceof Object[] a) {
            Object[] copy = a.clone();
            for (int i = 0; i < copy.length; i++) {
                copy[i] = copyValue(copy[i]);
            }
            return copy;
        }
        return v;
    }
}
