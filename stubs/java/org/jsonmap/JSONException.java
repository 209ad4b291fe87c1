// Stand-in for the org.jsonmap library (not served by any registry): a small working replacement.
package org.jsonmap;

public class JSONException extends RuntimeException {
    public JSONException(String message) {
        super(message);
    }
}
