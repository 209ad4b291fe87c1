// Stand-in for the org.jsonmap library (not served by any registry): a small working replacement.
// A JSON object is a HashMap; toString() writes JSON text with "/" escaped as "\/".
package org.jsonmap;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.HashMap;
import java.math.BigDecimal;

public class JSONObject extends HashMap<String, Object> {

    /** Set by Utils: a value that is a JSONObject holding "$var" is resolved through it when read. */
    public static ValueResolver valueResolver;

    public JSONObject() {
    }

    public JSONObject(String json) {
        Object v = new JSONTokener(json).nextValue();
        if (!(v instanceof JSONObject))
            throw new JSONException("Not a JSON object: " + json);
        putAll((JSONObject) v);
    }

    public JSONObject(byte[] json) {
        this(new String(json, StandardCharsets.UTF_8));
    }

    public JSONObject(Map<String, ?> map) {
        super(map);
    }

    /** Alternating keys and values; values may be null. */
    public JSONObject(Object... keyValuePairs) {
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2)
            put((String) keyValuePairs[i], keyValuePairs[i + 1]);
    }

    @Override
    public Object get(Object key) {
        Object v = super.get(key);
        if (v instanceof JSONObject && valueResolver != null && ((JSONObject) v).containsKey("$var"))
            return valueResolver.resolve((JSONObject) v);
        return v;
    }

    public Object opt(String key) {
        return get(key);
    }

    private Object need(String key) {
        Object v = get(key);
        if (v == null)
            throw new JSONException("No value for " + key);
        return v;
    }

    private static Number number(Object v) {
        if (v instanceof Number)
            return (Number) v;
        try {
            return v == null ? null : new BigDecimal(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Number needNumber(String key) {
        Number n = number(need(key));
        if (n == null)
            throw new JSONException("Not a number: " + key);
        return n;
    }

    public String getString(String key) {
        return need(key).toString();
    }

    public String optString(String key) {
        return optString(key, null);
    }

    public String optString(String key, String def) {
        Object v = get(key);
        return v == null ? def : v.toString();
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean def) {
        Object v = get(key);
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof String && ("true".equalsIgnoreCase((String) v) || "false".equalsIgnoreCase((String) v)))
            return Boolean.parseBoolean((String) v);
        return def;
    }

    public int getInt(String key) {
        return needNumber(key).intValue();
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int def) {
        Number n = number(get(key));
        return n == null ? def : n.intValue();
    }

    public long getLong(String key) {
        return needNumber(key).longValue();
    }

    public long optLong(String key, long def) {
        Number n = number(get(key));
        return n == null ? def : n.longValue();
    }

    public double optDouble(String key, double def) {
        Number n = number(get(key));
        return n == null ? def : n.doubleValue();
    }

    public JSONObject getJSONObject(String key) {
        return (JSONObject) get(key);
    }

    public JSONObject optJSONObject(String key) {
        Object v = get(key);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public JSONArray getJSONArray(String key) {
        return (JSONArray) get(key);
    }

    public JSONArray optJSONArray(String key) {
        Object v = get(key);
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    /** Follows a dotted path such as "a.b.c" through nested maps; null when a step is missing. */
    public Object search(String path) {
        Object v = this;
        for (String step : path.split("\\.")) {
            if (!(v instanceof Map))
                return null;
            v = ((Map<?, ?>) v).get(step);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    public <T> T search(String path, T def) {
        Object v = search(path);
        return v == null ? def : (T) v;
    }

    public String searchString(String path) {
        Object v = search(path);
        return v == null ? null : v.toString();
    }

    public Integer searchInt(String path) {
        Number n = number(search(path));
        return n == null ? null : n.intValue();
    }

    public JSONArray searchJSONArray(String path) {
        return (JSONArray) search(path);
    }

    public JSONObject searchJSONObject(String path) {
        return (JSONObject) search(path);
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /** JSON text; indent > 0 puts each member on its own line, indented by that many spaces a level. */
    public String toString(int indent) {
        StringBuilder sb = new StringBuilder();
        write(sb, this, indent, 0);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object v, int indent, int level) {
        if (v instanceof Map || v instanceof Collection) {
            boolean map = v instanceof Map;
            Collection<?> items = map ? ((Map<?, ?>) v).entrySet() : (Collection<?>) v;
            sb.append(map ? '{' : '[');
            boolean first = true;
            for (Object item : items) {
                if (!first)
                    sb.append(',');
                first = false;
                newline(sb, indent, level + 1);
                if (map) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) item;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(indent > 0 ? ": " : ":");
                    item = e.getValue();
                }
                write(sb, item, indent, level + 1);
            }
            if (!first)
                newline(sb, indent, level);
            sb.append(map ? '}' : ']');
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            quote(sb, v.toString());
        }
    }

    private static void newline(StringBuilder sb, int indent, int level) {
        if (indent > 0) {
            sb.append('\n');
            for (int i = 0; i < indent * level; i++)
                sb.append(' ');
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '/': sb.append("\\/"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        sb.append('"');
    }
}
