package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import org.jsonmap.JSONObject;

/**
 * BackgroundUpdate
 *
 * On "background_update.begin" the pages the web cache keeps are fetched anew on a worker thread
 * and stored in one WebCacheData transaction, kept only if every fetch succeeded; the time of a
 * kept update goes to persist.background_update.last_update_date (seconds).
 */
public class BackgroundUpdate {

    private boolean running;

    @NotificationMethod(messages = "background_update.begin")
    public synchronized void begin() {
        if (running) {
            return;
        }
        running = true;
        new Thread("BackgroundUpdate") {
            @Override
            public void run() {
                try {
                    update();
                } finally {
                    synchronized (BackgroundUpdate.this) {
                        running = false;
                    }
                }
            }
        }.start();
    }

    private static void update() {
        boolean success = true;
        WebCacheData.beginTransaction();
        try {
            for (String url : WebCacheData.getUrls()) {
                if (!WebCache.getInstance().refresh(url)) {
                    success = false;
                    break;
                }
            }
        } finally {
            WebCacheData.finishTransaction(success);
        }
        Logger.logf("background_update", "update %s", success ? "kept" : "rolled back");
        if (success) {
            Environment.getInstance().persist(new JSONObject("background_update",
                    new JSONObject("last_update_date", System.currentTimeMillis() / 1000)).toString());
        }
    }
}
