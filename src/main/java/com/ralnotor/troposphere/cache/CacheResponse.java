package com.ralnotor.troposphere.cache;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * CacheResponse
 *
 * One answer of WebCache: the requested url, the final location, status, headers (lower-case
 * names) and body.
 */
public class CacheResponse {

    /** state The jump state, set by NavigationManager */
    public JSONObject state;

    private String url;
    String location;
    private final byte[] data;
    private int statusCode;
    final HashMap<String, String> headers = new HashMap<String, String>();
    long asyncToken;
    private JSONObject resources;
    private boolean parsed;

    /**
     * @param url requested url, also the location until WebCache sets the final one
     * @param data body, or null
     * @param statusCode HTTP status or WebCache's own code (450 offline, 599 no answer)
     */
    public CacheResponse(String url, byte[] data, int statusCode) {
        this.url = url;
        this.location = url;
        this.data = data;
        this.statusCode = statusCode;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    /** getLocation The url the answer came from after redirects */
    public String getLocation() {
        return location;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setErrorStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public long getAsyncToken() {
        return asyncToken;
    }

    /** getContentType The media type without parameters such as charset, or null */
    public String getContentType() {
        String type = headers.get("content-type");
        if (type == null) {
            return null;
        }
        int i = type.indexOf(';');
        return (i < 0 ? type : type.substring(0, i)).trim();
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public byte[] getData() {
        return data;
    }

    public String getStringValue() {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** isValid 2xx with a body */
    public boolean isValid() {
        return statusCode >= 200 && statusCode < 300 && data != null;
    }

    /** getResources The body parsed as a JSON object, null when it is not one */
    public synchronized JSONObject getResources() {
        if (!parsed) {
            parsed = true;
            try {
                resources = data == null ? null : new JSONObject(data);
            } catch (Exception e) {
                resources = null;
            }
        }
        return resources;
    }

    /** getMetadata The body's "meta" object, empty when there is none */
    public JSONObject getMetadata() {
        JSONObject res = getResources();
        JSONObject meta = res == null ? null : res.optJSONObject("meta");
        return meta == null ? new JSONObject() : meta;
    }
}
