// Stand-in for the org.jsonmap library (not served by any registry): a small working replacement.
package org.jsonmap;

/** Resolves a map value holding "$var" when it is read (see JSONObject.valueResolver). */
public interface ValueResolver {
    Object resolve(JSONObject map);
}
