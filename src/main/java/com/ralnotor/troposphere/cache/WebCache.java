package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http_android.HttpResponse;

/**
 * WebCache
 *
 * Fetches urls over HTTP and keeps every 2xx answer in WebCacheData; when the server can't be
 * reached or has no answer, the kept copy is served. http://localstorage/ urls live in
 * Localstorage. A kept entry is a text block "status\nlocation\nname: value\n...\n\n" followed by
 * the body.
 */
public class WebCache {

    private static final String LOCALSTORAGE = "http://localstorage/";

    private static final WebCache INSTANCE = new WebCache();

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "WebCache");
            t.setDaemon(true);
            return t;
        }
    });

    public static WebCache getInstance() {
        return INSTANCE;
    }

    /**
     * get Fetches on a worker thread and answers the listener once: requestFinished for 2xx,
     * requestFailed otherwise, requestCancelled when the future is cancelled first. The future
     * completes with null.
     */
    public Future<HttpResponse> get(final AsyncRequest request) {
        final AtomicBoolean answered = new AtomicBoolean();
        final AsyncRequestListener listener = request.listener;
        FutureTask<HttpResponse> task = new FutureTask<HttpResponse>(new Callable<HttpResponse>() {
            public HttpResponse call() {
                CacheResponse response;
                try {
                    response = get(request.url);
                } catch (Exception e) {
                    response = new CacheResponse(request.url, null, 599);
                }
                response.asyncToken = request.token;
                if (answered.compareAndSet(false, true)) {
                    final CacheResponse answer = response;
                    // Answered on the main thread, as views are made and changed there.
                    TroposphereActivity.handler.post(new Runnable() {
                        public void run() {
                            try {
                                int status = answer.getStatusCode();
                                if (status >= 200 && status < 300) {
                                    listener.requestFinished(answer);
                                } else {
                                    listener.requestFailed(answer);
                                }
                            } catch (RuntimeException e) {
                                Logger.error("Request listener failed: " + request.url, e);
                            }
                        }
                    });
                }
                return null;
            }
        }) {
            protected void done() {
                if (isCancelled() && answered.compareAndSet(false, true)) {
                    listener.requestCancelled();
                }
            }
        };
        executor.execute(task);
        return task;
    }

    /**
     * get Blocking; never null. A non-2xx answer or a failed connection falls back to the kept
     * copy, else keeps its status (getErrorCode for exceptions).
     */
    public CacheResponse get(String url) {
        if (url.startsWith(LOCALSTORAGE)) {
            byte[] data = Localstorage.get(url);
            CacheResponse response = new CacheResponse(url, data, data == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK);
            if (data != null) {
                response.headers.put("content-type", "application/json");
            }
            return response;
        }
        CacheResponse response;
        try {
            response = fetch(url);
            if (response.isValid()) {
                return response;
            }
        } catch (Exception e) {
            response = new CacheResponse(url, null, getErrorCode(e));
        }
        CacheResponse kept = load(url);
        return kept == null ? response : kept;
    }

    /**
     * refresh Fetches url anew and keeps a 2xx answer; false when the server had none, so nothing
     * was kept.
     */
    public boolean refresh(String url) {
        try {
            return fetch(url).isValid();
        } catch (Exception e) {
            Logger.error("Refresh failed: " + url, e);
            return false;
        }
    }

    /** Asks the server for url; a 2xx answer (always with a body here) is kept. */
    private CacheResponse fetch(String url) throws IOException {
        HttpURLConnection con = openConnection(new URL(url));
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        CacheResponse response;
        try {
            int status = con.getResponseCode();
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            response = new CacheResponse(url, Utils.readDataFromStream(in), status);
            response.location = con.getURL().toString();
            for (String name : con.getHeaderFields().keySet()) {
                if (name != null) {
                    response.headers.put(name.toLowerCase(), con.getHeaderField(name));
                }
            }
        } finally {
            con.disconnect();
        }
        if (response.isValid()) {
            store(url, response.getStatusCode(), response.location, response.headers, response.getData());
        }
        return response;
    }

    private static void store(String url, int status, String location, Map<String, String> headers, byte[] data) {
        StringBuilder block = new StringBuilder();
        block.append(status).append('\n').append(location).append('\n');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            block.append(header.getKey().toLowerCase()).append(": ").append(header.getValue()).append('\n');
        }
        block.append('\n');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = block.toString().getBytes(StandardCharsets.UTF_8);
        out.write(head, 0, head.length);
        out.write(data, 0, data.length);
        byte[] entry = out.toByteArray();
        if (entry.length > WebCacheData.MAX_SQLITE_DATA_SIZE) {
            // WebCacheData writes big entries to files in this directory and never creates it.
            new File(Utils.getOldDatabaseDir()).mkdirs();
            WebCacheData.delete(url);
        }
        WebCacheData.put(url, entry);
    }

    private static CacheResponse load(String url) {
        byte[] entry = WebCacheData.get(url, false);
        if (entry == null) {
            entry = WebCacheData.get(url, true);
        }
        if (entry == null) {
            return null;
        }
        int end = 0;
        while (end + 1 < entry.length && !(entry[end] == '\n' && entry[end + 1] == '\n')) {
            end++;
        }
        if (end + 1 >= entry.length) {
            return null;
        }
        String[] lines = new String(entry, 0, end, StandardCharsets.UTF_8).split("\n");
        CacheResponse response = new CacheResponse(url, Arrays.copyOfRange(entry, end + 2, entry.length),
                Integer.parseInt(lines[0]));
        response.location = lines[1];
        for (int i = 2; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            response.headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
        }
        return response;
    }

    /** put Keeps data for url as a 200 answer with these headers; localstorage urls keep only data */
    public static void put(String url, HashMap<String, String> headers, byte[] data) {
        if (url.startsWith(LOCALSTORAGE)) {
            Localstorage.put(url, data);
        } else {
            store(url, HttpURLConnection.HTTP_OK, url, headers, data);
        }
    }

    public static void delete(String url) {
        if (url.startsWith(LOCALSTORAGE)) {
            Localstorage.remove(url);
        } else {
            WebCacheData.delete(url);
        }
    }

    /** openConnection A connection to url; callers that send a body set doOutput themselves */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /** getErrorCode 450 when the device is offline, otherwise 599 (no answer) */
    public int getErrorCode(Exception e) {
        return Utils.isInternetAvailable() ? 599 : 450;
    }

    public interface AsyncRequestListener {
        void requestFinished(CacheResponse response);

        void requestFailed(CacheResponse response);

        void requestCancelled();
    }

    public static class AsyncRequestAdapter implements AsyncRequestListener {
        public void requestFinished(CacheResponse response) {
        }

        public void requestFailed(CacheResponse response) {
        }

        public void requestCancelled() {
        }
    }
}
