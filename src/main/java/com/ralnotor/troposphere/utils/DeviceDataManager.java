/*
 * Keeps one merged JSON object of device values in shared preferences, and posts a snapshot of it,
 * together with the vendor id, to the configured URL. send merges and saves under the instance
 * lock, then hands the serialized body to a single daemon worker. Posts therefore run one after
 * another, in the order send was called, without blocking the caller. A failed post is only
 * logged; the data stays saved, but nothing here posts it again.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.WebCache;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jsonmap.JSONObject;

/**
 * Keeps the device's data (each send merged in, kept across starts) and posts all of it, with the
 * vendor id, to the config's device_data_url. Posts go out one at a time, in order.
 */
public class DeviceDataManager {

    private static final String TAG = "device_data";
    private static DeviceDataManager instance;

    private final SharedPreferences prefs;
    private final JSONObject data;
    /**
     * A daemon thread, so pending posts do not keep the JVM alive.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    private DeviceDataManager() {
        prefs = BaseApp.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String stored = prefs.getString("data", null);
        // Reloading the saved object lets later sends carry values from earlier runs.
        data = stored == null ? new JSONObject() : new JSONObject(stored);
    }

    public static synchronized DeviceDataManager getInstance() {
        if (instance == null) {
            instance = new DeviceDataManager();
        }
        return instance;
    }

    public synchronized void send(JSONObject values) {
        // A later value replaces an earlier one under the same key; keys are never removed here.
        data.putAll(values);
        // The data is saved before the URL check, so values are kept even when no device_data_url
        // is configured.
        prefs.edit().putString("data", data.toString()).apply();
        final String url = Config.getURL("device_data_url");
        if (url == null) return;
        JSONObject body = new JSONObject(data);
        body.put("vendor_id", Utils.getVendorId());
        // The body is serialized here, under the lock, so the worker posts the state as of this
        // call even if later sends change data meanwhile.
        final String json = body.toString();
        sender.execute(new Runnable() {
            @Override
            public void run() {
                post(url, json);
            }
        });
    }

    private static void post(String url, String json) {
        HttpURLConnection con = null;
        try {
            con = WebCache.openConnection(new URL(url));
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            OutputStream out = con.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Reading the status code completes the request and waits for the reply; the status is
            // only logged, and no status counts as a failure.
            int status = con.getResponseCode();
            if (Utils.isLoggingEnabled()) {
                Logger.logf(TAG, "sent, status %d", status);
            }
        } catch (IOException e) {
            Logger.error("device data not sent", e, TAG);
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
