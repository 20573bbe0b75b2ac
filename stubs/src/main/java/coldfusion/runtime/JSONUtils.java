/* Stand-in for the ColdFusion server: CFML serializeJSON/deserializeJSON, through gson. */
package coldfusion.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public final class JSONUtils {
    private JSONUtils() {
    }

    /** JSON objects become Structs, arrays Arrays, numbers Integer/Long/Double, null stays null. */
    public static Object deserializeJSON(String json) {
        try {
            return toCf(JsonParser.parseString(json));
        } catch (JsonParseException | IllegalStateException e) {
            throw new IllegalArgumentException("JSON parsing failure: " + e.getMessage(), e);
        }
    }

    public static String serializeJSON(Object value) {
        return toJson(value).toString();
    }

    /** The flag (query serialisation by columns in CFML) has no effect: no queries are held here. */
    public static String serializeJSON(Object value, boolean byColumns) {
        return serializeJSON(value);
    }

    @SuppressWarnings("unchecked")
    private static Object toCf(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Struct s = new Struct();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                s.put(en.getKey(), toCf(en.getValue()));
            }
            return s;
        }
        if (e.isJsonArray()) {
            coldfusion.runtime.Array a = new coldfusion.runtime.Array();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(toCf(x));
            }
            return a;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String n = p.getAsString();
            if (n.matches("-?\\d+")) {
                long l = Long.parseLong(n);
                return l == (int) l ? (Object) (int) l : (Object) l;
            }
            return p.getAsDouble();
        }
        return p.getAsString();
    }

    @SuppressWarnings("rawtypes")
    private static JsonElement toJson(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof JsonElement j) {
            return j;
        }
        if (v instanceof Map m) {
            JsonObject o = new JsonObject();
            for (Object en : m.entrySet()) {
                Map.Entry e = (Map.Entry) en;
                o.add(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return o;
        }
        if (v instanceof Collection c) {
            JsonArray a = new JsonArray();
            for (Object x : c) {
                a.add(toJson(x));
            }
            return a;
        }
        if (v.getClass().isArray()) {
            JsonArray a = new JsonArray();
            for (int i = 0; i < Array.getLength(v); i++) {
                a.add(toJson(Array.get(v, i)));
            }
            return a;
        }
        if (v instanceof Boolean b) {
            return new JsonPrimitive(b);
        }
        if (v instanceof CFBoolean b) {
            return new JsonPrimitive(b.value);
        }
        if (v instanceof Number n) {
            return new JsonPrimitive(n);
        }
        if (v instanceof Date d) {
            return new JsonPrimitive(new OleDateTime(d.getTime()).toString());
        }
        return new JsonPrimitive(v.toString());
    }
}
