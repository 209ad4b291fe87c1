// Stand-in for the org.jsonmap library (not served by any registry): a small working replacement.
// Parsing is handed on to Android's org.json; its values become JSONObject/JSONArray/Integer/
// Long/Double/Boolean/String, and JSONObject.NULL becomes null.
package org.jsonmap;

import java.util.Iterator;

public class JSONTokener {
    private final String in;

    public JSONTokener(String in) {
        this.in = in;
    }

    public Object nextValue() {
        try {
            return convert(new org.json.JSONTokener(in).nextValue());
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    private static Object convert(Object v) {
        if (v instanceof org.json.JSONObject) {
            org.json.JSONObject o = (org.json.JSONObject) v;
            JSONObject result = new JSONObject();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                result.put(k, convert(o.opt(k)));
            }
            return result;
        }
        if (v instanceof org.json.JSONArray) {
            org.json.JSONArray a = (org.json.JSONArray) v;
            JSONArray result = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                result.add(convert(a.opt(i)));
            }
            return result;
        }
        if (v instanceof Long && (Long) v == ((Long) v).intValue()) {
            return ((Long) v).intValue();
        }
        return v == org.json.JSONObject.NULL ? null : v;
    }
}
