/*
 * Handles push broadcasts delivered through Parse's receiver. onPushReceive first runs
 * isIntentRepeated, which reduces the payload to six campaign and alert keys and compares it with
 * the last accepted push stored in the "push" SharedPreferences. Only pushes that pass reach the
 * superclass and are posted to NotificationCenter. onPushOpen runs on a notification tap: it
 * records the open and launches the main activity with the payload copied into extras.
 * convertDeepLinkExtras is a standalone helper that renames short deep-link keys.
 */
package com.ralnotor.troposphere;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public class IntentReceiver extends ParsePushBroadcastReceiver {

    public static final String KEY_PUSH_DATA = "com.parse.Data";

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);

        String rawIntentData = intent.getStringExtra(KEY_PUSH_DATA);
        JSONObject parsed = new JSONObject();
        // With no payload the empty object is kept, so the key loop below copies nothing.
        if(!TextUtils.isEmpty(rawIntentData)) {
            parsed = new JSONObject(rawIntentData);
        }

        Intent launchIntent = new Intent(Intent.ACTION_MAIN);

        try {
            Class cls;
            // The launch target is looked up by class name at runtime. If the class cannot be
            // loaded or the package lookup fails, the tap is dropped silently and no activity
            // starts.
            cls = Class.forName(Utils.getMainActivityName(context));
            launchIntent.setClass(context, cls);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The raw payload goes whole under the same key, then each top-level String value is
            // also copied as its own extra. Numbers, booleans and nested objects are only
            // reachable through the raw string.
            launchIntent.putExtra(KEY_PUSH_DATA, rawIntentData);
            for(String key : parsed.keySet()) {
                Object val = parsed.get(key);
                if(val instanceof String) {
                    launchIntent.putExtra(key, (String) parsed.get(key));
                }
            }
            launchIntent.putExtra("from_notification", true);
            TroposphereActivity tropoActivity = TroposphereActivity.getActivity();
            // Tells the activity whether it was already in the foreground when the tap arrived;
            // false when no activity instance is registered.
            launchIntent.putExtra("foreground", tropoActivity != null && tropoActivity.isForeground());

            // The alert text is sent under two keys, so readers of either notification_message or
            // alert get it.
            launchIntent.putExtra("notification_message", parsed.optString("alert"));
            launchIntent.putExtra("alert", parsed.optString("alert"));
            String jumpUrl = parsed.optString("jump_url");
            launchIntent.putExtra("notification_message_jump_url", jumpUrl);

            context.startActivity(launchIntent);
        } catch (ClassNotFoundException ex) {
            //Do nothing
        } catch (PackageManager.NameNotFoundException ex) {
            //Do nothing
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // Duplicates return before the superclass runs, so they are neither handled by Parse nor
        // posted to listeners.
        if(!isIntentRepeated(context, intent)) {
            super.onPushReceive(context, intent);

            String rawIntentData = intent.getStringExtra(KEY_PUSH_DATA);
            JSONObject parsed = new JSONObject();
            if (!TextUtils.isEmpty(rawIntentData)) {
                parsed = new JSONObject(rawIntentData);
            }

            // Listeners registered for this name receive the parsed payload.
            NotificationCenter.postNotification("app.received_push_notification", parsed);
        }
    }

    /**
     * Convert a deep link params json object into extras for the android Bundle:
     *
     * {"cc":"code","cs":"source","cm":"medium","ccon":"content"}
     * becomes
     * {"campaign_code":"code", "campaign_source":"source","campaign_medium":"medium","campaign_content":"content"}
     */
    public static JSONObject convertDeepLinkExtras(JSONObject json) {
        // Each output name takes the value of one short key, e.g. {"cc":"x","foo":1} gives
        // campaign_code x; any other input keys are dropped.
        return new JSONObject(
                "campaign_code", json.opt("cc"),
                "campaign_source", json.opt("cs"),
                "campaign_medium", json.opt("cm"),
                "campaign_content", json.opt("ccon"));
    }

    // Pushes without data, malformed, empty or identical to the last one within a day are treated as repeated
    private boolean isIntentRepeated(Context context, Intent intent) {
        String rawIntentData = intent.getStringExtra(KEY_PUSH_DATA);
        if (!TextUtils.isEmpty(rawIntentData)) {
            JSONObject intentExtras;
            try {
                intentExtras = new JSONObject(rawIntentData);
            } catch (Exception e) {
                //ignore malformed extras json.  Should not happen
                return true;
            }

            JSONObject filteredExtras = new JSONObject();
            // Only these six keys take part in the comparison, so pushes that differ only in other
            // fields count as the same message.
            for(String key : new String[]{"cc","cs","cm","ccon","alert","jump_url"}) {
                if(intentExtras.containsKey(key)){
                    filteredExtras.put(key, intentExtras.get(key));
                }
            }

            // A payload with none of the six keys is rejected and leaves the stored record
            // untouched.
            if(filteredExtras.isEmpty()) {
                Logger.logf("intent_receiver", "Ignored empty push: %s", intentExtras);
                return true;
            }

            SharedPreferences pushPrefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
            String lastMessageStr = pushPrefs.getString("last_message_data", "{}");
            // The "{}" default covers the first push ever. It never matches, because empty
            // filtered payloads were already rejected above.
            JSONObject lastMessageData = new JSONObject(lastMessageStr);
            if (lastMessageData.equals(filteredExtras)) {
                long lastDateTimestamp = pushPrefs.getLong("last_message_timestamp", 0);
                // 86,400,000 ms. A match stored at 10:00 is suppressed until 10:00 the next day.
                long oneDay = 24 * 60 * 60 * 1000;
                if (lastDateTimestamp + oneDay > System.currentTimeMillis()) {
                    Logger.logf("intent_receiver", "Ignored repeated push: %s", intentExtras);
                    return true;
                }
            }

            // Only accepted pushes overwrite the record. The one-day window therefore runs from
            // the last accepted push, and only the most recent payload is remembered.
            SharedPreferences.Editor edit = pushPrefs.edit();
            edit.putLong("last_message_timestamp", System.currentTimeMillis());
            edit.putString("last_message_data", filteredExtras.toString());
            edit.apply();
            return false;
        }
        // An intent with no payload string counts as repeated and is ignored.
        return true;
    }
}
