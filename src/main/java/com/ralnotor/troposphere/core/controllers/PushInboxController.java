/*
 * Keeps a persisted inbox of push notifications in step with a web service and marks entries as
 * visited when the user reaches their jump URLs. On launch, and on a push received while in the
 * foreground, a background RequestTask posts the newest known id. It puts the returned
 * notifications ahead of the stored ones, persists the array and rebuilds urlToNotification, a map
 * from normalized jump URL to unvisited entries. Page jumps, external jumps and the mark_read
 * action then flag matching entries as visited, store the inbox again and refresh the action bar
 * badge with the unvisited count. Inbox, map and last URLs are guarded by the controller's lock.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class PushInboxController extends Controller {
    /**
     * Normalized jump URL to one JSONObject, or to an ArrayList of them when several unvisited
     * notifications share the URL; null when the inbox is empty or not yet mapped.
     */
    private HashMap<String, Object> urlToNotification;
    /**
     * Last non-modal page URL, checked again after each fetch so a page opened before the
     * notifications arrived can still mark them visited.
     */
    private String lastUrl;
    private String lastExternalUrl;
    /**
     * Loaded lazily from the store by getPushInbox; newest entries come first, because fetched
     * entries are placed ahead of the old ones.
     */
    private JSONArray pushInbox;

    public PushInboxController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        // Launch and return from background both build the map if needed and fetch; a received
        // push only fetches, and only in the foreground.
        NotificationCenter.addObserver(this, "app.launch", "onAppLaunch");
        NotificationCenter.addObserver(this, "app.launch_from_background", "onAppLaunch");
        NotificationCenter.addObserver(this, "app.received_push_notification", "refreshNotifications");
        NotificationCenter.addObserver(this, "navigation.external_jump", "onExternalJump");
    }

    @Override
    public synchronized boolean handleJump(CacheResponse response) {
        // Modal transitions are skipped, so they neither replace lastUrl nor mark anything
        // visited.
        if (!LayoutManager.isTransitionModal(response.state)) {
            lastUrl = response.getURL();
            checkLink(lastUrl);
        }
        return false;
    }

    private void checkLink(String link) {
        if (urlToNotification != null) {
            // Query and fragment are stripped to match the first normalization steps in
            // createJumpMap; e.g. a URL ending in a?x=1#top is looked up as one ending in a.
            link = Utils.removeParams(Utils.removeFragment(link));
            Object obj = urlToNotification.get(link);
            if (obj != null) {
                if (obj instanceof JSONObject) {
                    ((JSONObject)obj).put("visited", true);
                } else {
                    // A list value means several notifications share this URL; all of them are
                    // marked at once.
                    for (JSONObject o: (ArrayList<JSONObject>) obj) {
                        o.put("visited", true);
                    }
                }
                // Removing the key makes a second visit to the same URL do nothing until the map
                // is rebuilt.
                urlToNotification.remove(link);
                JSONArray ja = getPushInbox();
                // The inbox is stored again under the push_inbox key and the badge recounted.
                Environment.getInstance().persist(new JSONObject("push_inbox", ja).toString());
                setActionBarBadge();
            }
        }
    }

    /**
     * Reads persist.push_inbox from the Environment only while the field is null; the result can
     * still be null when nothing was stored.
     */
    private synchronized JSONArray getPushInbox() {
        if (pushInbox == null)
            pushInbox = Environment.getInstance().searchJSONArray("persist.push_inbox");
        return pushInbox;
    }

    public void onAppLaunch() {
        // Only the first launch builds the map from the stored inbox; later launches rely on the
        // rebuild after each fetch.
        if (urlToNotification == null) {
            createJumpMap();
        }
        new RequestTask().execute();
    }

    public void refreshNotifications() {
        // Pushes that arrive while the activity is in the background start no fetch; the next
        // launch_from_background fetches instead.
        if (TroposphereActivity.getActivity().isForeground()) {
            new RequestTask().execute();
        }
    }

    private void setActionBarBadge() {
        int count = 0;
        // Counts unvisited entries; a null inbox counts as zero.
        int l = pushInbox == null  ? 0 : pushInbox.size();
        for (int i = 0; i < l; i++) {
            if (!pushInbox.getJSONObject(i).optBoolean("visited")) {
                count++;
            }
        }

        String text = null;

        // One to four unvisited entries show the number, five or more show 5+, and zero leaves
        // text null; e.g. 7 unvisited gives 5+.
        if (count > 0 && count < 5) {
            text = Integer.toString(count);
        } else if (count >= 5) {
            text = "5+";
        }

        String action = Utils.createActionUrl("actionbar", "set_badge",
                new JSONObject("name", "inbox", "text", text));
        // The badge is set by routing an actionbar set_badge action URL through the navigation
        // manager.
        manager.handleUrl(action);
    }

    /**
     * Runs the fetch off the UI thread; each launch or foreground push starts a new task.
     */
    private class RequestTask extends AsyncTask<Void, Void, Void> {
       @Override
        protected Void doInBackground(Void... params) {
           String inboxWsUrl = Config.getString(getAddress("inbox_ws_url"));
            Environment env = Environment.getInstance();

            // The old inbox is read before the request so its first id can go out as after_id and
            // the reply can be merged with it.
            JSONArray oldNotifications = getPushInbox();

            // Body holds after_id of the newest stored notification, or is an empty object when
            // nothing is stored.
            String postBody = findAfterId(oldNotifications).toString();
            try {
                byte[] bytesOfMessage = postBody.getBytes("utf-8");
                String shortName = Config.getString("shortname").toLowerCase();
                String deviceId = Utils.getVendorId();
                // password is a SHA-256 hex digest over salt, body, device id and product name
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update("SALT_PLACEHOLDER".getBytes());
                md.update(bytesOfMessage);
                md.update(deviceId.getBytes());
                md.update(shortName.getBytes());
                // The hex digest becomes the Basic auth password, with the lowercased short name
                // as user name.
                String password = bin2hex(md.digest());
                Logger.log("inboxWsUrl url: " + inboxWsUrl + "\n" + postBody, TAG);
                // The URL template is filled with product_id and device_id from the same
                // lowercased short name and vendor id that went into the digest.
                inboxWsUrl = renderTemplate(inboxWsUrl, new JSONObject("product_id", shortName, "device_id", deviceId));
                Logger.log("inboxWsUrl url: " + inboxWsUrl + "\n" + postBody, TAG);
                URL url = new URL(inboxWsUrl);
                HttpPost httpPost = new HttpPost(url.toString());
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(shortName, password);
                // The Basic Authorization header is built directly, so the credentials go out with
                // the first request and no challenge is needed.
                httpPost.addHeader(BasicScheme.authenticate(creds, "US-ASCII", false));
                StringEntity stringEntity = new StringEntity(postBody);
                stringEntity.setContentType("application/json;charset=UTF-8");
                stringEntity.setContentEncoding(new BasicHeader("Content-Type","application/json;charset=UTF-8"));
                httpPost.setEntity(stringEntity);
                HttpClient client = new DefaultHttpClient();
                HttpParams httpParameters = client.getParams();
                // Connect and read timeouts are both 10 seconds; a timeout throws, is caught below
                // and leaves the inbox unchanged.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                HttpConnectionParams.setSoTimeout(httpParameters, 10000);

                HttpResponse httpResponse =client.execute(httpPost);
                if (httpResponse.getEntity() != null) {
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    if (Utils.isLoggingEnabled())
                        Logger.logf(TAG, "response code: %d", statusCode);
                    // Only 200 and 201 count as success; other codes leave stored data as it is,
                    // and their bodies are read only for logging.
                    if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
                        byte[] data = Utils.readDataFromStream(httpResponse.getEntity().getContent());
                        JSONObject res = new JSONObject(data);
                        if (Utils.isLoggingEnabled())
                            Logger.logf(TAG, "response data: %s", res);
                        // The inbox, the map and the last URLs are shared with the UI thread's
                        // jumps and actions, which take the same lock.
                        synchronized (PushInboxController.this) {
                            pushInbox = res.getJSONArray("notifications");

                            // Decided before the merge, so push_inbox.refresh is posted only when
                            // the server returned new entries.
                            boolean hasNotifications = pushInbox.size() > 0;

                            if (oldNotifications != null) {
                                // New entries end up ahead of the old ones, keeping the newest at
                                // index 0 for the next after_id.
                                pushInbox.addAll(oldNotifications);
                            }

                            env.persist(new JSONObject("push_inbox", pushInbox).toString());
                            // Rebuilt from the merged inbox, so new unvisited entries get keys.
                            createJumpMap();

                            // Pages already open before the fetch are checked against the new map.
                            if (lastUrl != null)
                                checkLink(lastUrl);
                            if (lastExternalUrl != null)
                                checkLink(lastExternalUrl);

                            if (hasNotifications)
                                NotificationCenter.postNotification("push_inbox.refresh", "push_inbox", pushInbox);

                            setActionBarBadge();
                        }
                    } else if (Utils.isLoggingEnabled()) {
                        byte[] data = Utils.readDataFromStream(httpResponse.getEntity().getContent());
                        if (data != null)
                            Logger.logf(TAG, "response error: %s", new String(data));
                    }
                }
                // Each fetch has its own client; its connections are closed once the answer is in.
                client.getConnectionManager().shutdown();
            } catch (Exception e)  {
                if (Utils.isLoggingEnabled())
                    Logger.error("", e);
            }
            return null;
        }

        private String bin2hex(byte[] data) {
            // Pads to two hex digits per byte so leading zero bytes are kept, and signum 1 reads
            // the bytes as unsigned; e.g. 32 digest bytes give a 64-character string.
            return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
        }

        private JSONObject findAfterId(JSONArray oldNotifications) {
            String afterId = null;
            if (oldNotifications == null)
                return new JSONObject();

            if (oldNotifications.size() > 0)
                afterId = oldNotifications.getJSONObject(0).getString("id");

            // An empty stored array gives after_id null.
            return new JSONObject("after_id", afterId);
        }
    }

    /**
     * Builds urlToNotification from unvisited inbox entries, keyed by jump_url without query or
     * fragment and passed through Utils.realUrl with a fixed config address. The first entry for a
     * URL is stored alone, a second turns the value into a list, and later ones are appended.
     */
    private synchronized void createJumpMap() {
        JSONArray pi = getPushInbox();
        if (pi != null && !pi.isEmpty()) {
            urlToNotification = new HashMap<String, Object>();
            int l = pi.size();

            for (int i = 0; i < l; i++) {
                JSONObject notification = pi.getJSONObject(i);
                // Visited entries get no key, so jumping to their URL again changes nothing.
                if (notification.optBoolean("visited"))
                    continue;

                String jumpUrl = notification.optString("jump_url");
                if (jumpUrl != null) {
                    jumpUrl = Utils.removeParams(Utils.removeFragment(jumpUrl));
                    jumpUrl = Utils.realUrl(jumpUrl, "http://content.example/app/1.3/config/troposphere.json");
                    Object obj = urlToNotification.get(jumpUrl);
                    if (obj == null) {
                        urlToNotification.put(jumpUrl, notification);
                        // fixPath adds a second key with a trailing slash when the URL has no
                        // path, so both forms match.
                        fixPath(jumpUrl, notification);
                    } else if (obj instanceof JSONObject) {
                        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
                        list.add((JSONObject)obj);
                        list.add(notification);
                        urlToNotification.put(jumpUrl, list);
                        // The list replaces the single value, and fixPath puts the same list under
                        // the slash key.
                        fixPath(jumpUrl, list);
                    } else {
                        ArrayList<JSONObject> list = (ArrayList<JSONObject>)obj;
                        // Both keys hold this same list object, so appending here updates both.
                        list.add(notification);
                    }
                }
            }

            setActionBarBadge();
        } else
            urlToNotification = null;
    }

    /**
     * E.g. a URL made of scheme and host only has an empty path, so the same URL with a trailing
     * slash is mapped too; an unparsable URL gets no extra key.
     */
    private void fixPath(String jumpUrl, Object obj) {
        URI uri;
        try {
            uri = new URI(jumpUrl);
        } catch (URISyntaxException e) {
            return;
        }
        if (TextUtils.isEmpty(uri.getPath()))
            urlToNotification.put(jumpUrl + "/", obj);
    }

    public synchronized void onExternalJump(NotificationCenter.AppMessage message) {
        // Taken from the message's url extra and kept, so it is checked again after the next
        // fetch.
        lastExternalUrl = message.extra.optString("url", null);
        if (lastExternalUrl != null)
            checkLink(lastExternalUrl);
    }

    @Override
    public synchronized boolean handleAction(String action, JSONObject params) {
        boolean ret = false;
        // mark_read flags each inbox entry whose id is in ids; unknown ids are ignored, and a
        // missing ids array still stores the inbox again and updates the badge.
        if (action.equals("mark_read")) {
            JSONArray notificationIds = params.optJSONArray("ids");
            int l = notificationIds == null ? 0 : notificationIds.size();
            for (int i = 0; i < l; i++) {
                String id = notificationIds.getString(i);
                int pl = pushInbox == null ? 0 : pushInbox.size();
                for (int j = 0; j < pl; j++) {
                    JSONObject notification = pushInbox.getJSONObject(j);
                    if (notification.getString("id").equals(id)) {
                        notification.put("visited", true);
                    }
                }
            }

            JSONArray ja = getPushInbox();
            Environment.getInstance().persist(new JSONObject("push_inbox", ja).toString());
            setActionBarBadge();
            ret = true;
        } else
            ret = super.handleAction(action, params);
        return ret;
    }
}
