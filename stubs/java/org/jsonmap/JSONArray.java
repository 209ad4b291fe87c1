// Stand-in for the org.jsonmap library (not served by any registry): a small working replacement.
// A JSON array is an ArrayList; toString() writes JSON text.
package org.jsonmap;

import java.util.ArrayList;
import java.util.List;

public class JSONArray extends ArrayList<Object> {

    public JSONArray() {
    }

    public JSONArray(String json) {
        Object v = new JSONTokener(json).nextValue();
        if (!(v instanceof JSONArray))
            throw new JSONException("Not a JSON array: " + json);
        addAll((JSONArray) v);
    }

    public int length() {
        return size();
    }

    public JSONArray put(Object value) {
        add(value);
        return this;
    }

    public JSONObject getJSONObject(int index) {
        return (JSONObject) get(index);
    }

    public JSONObject optJSONObject(int index) {
        Object v = index >= 0 && index < size() ? get(index) : null;
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public String getString(int index) {
        return get(index).toString();
    }

    /** A copy holding the JSONObject entries, so the array may change while it is iterated. */
    public List<JSONObject> toJSONList() {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (Object o : this)
            if (o instanceof JSONObject)
                result.add((JSONObject) o);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        JSONObject.write(sb, this, 0, 0);
        return sb.toString();
    }
}
