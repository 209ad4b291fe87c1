package com.ralnotor.troposphere.cache;

/**
 * AsyncRequest
 *
 * A url for WebCache.get(AsyncRequest), the listener it answers, and the caller's token that
 * comes back on the response.
 */
public class AsyncRequest {

    final String url;
    final WebCache.AsyncRequestListener listener;
    final long token;
    Object parameter;

    public AsyncRequest(String url, WebCache.AsyncRequestListener listener) {
        this(url, listener, 0);
    }

    public AsyncRequest(String url, WebCache.AsyncRequestListener listener, long token) {
        this.url = url;
        this.listener = listener;
        this.token = token;
    }

    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }
}
