/*
 * Sends analytics events to Flurry from configuration. init reads the API key, sets up the agent
 * and registers onMessage for every configured app message whose entry has "track" set to true,
 * failing when the app_messages block is missing. Events come from a page's "flurry" metadata,
 * from "app.track_event" notifications or from those registered messages; each ends as an event
 * dictionary that a new thread renders against the environment and logs. Sessions start and end
 * with the app launch and exit notifications, and lastTimedEvent is shared by all tracking
 * threads.
 */
package com.ralnotor.troposphere.core.controllers;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController
public class FlurryAnalyticsController extends Controller {
    /**
     * Set in init and reused by startFlurry, so init has to run before a session starts.
     */
    private String apiKey;
    /**
     * Name of the most recently started timed event; it is ended when the next timed event starts.
     */
    private String lastTimedEvent;
    
    public FlurryAnalyticsController(NavigationManager manager) {
        super(manager);
    }
    @Override
    protected void init() throws Exception {
        apiKey = Config.getString(getAddress("android.api_key"));
        FlurryAgent.setLogLevel(Log.VERBOSE);
        FlurryAgent.setLogEnabled(Utils.isLoggingEnabled());
        FlurryAgent.setLogEvents(true);
        FlurryAgent.init(TroposphereActivity.getActivity(), apiKey);
 
        NotificationCenter.bind(this);
 
        JSONObject messages = 
            Config.getJSONObject(getAddress("app_messages"));
        if (messages != null) {
            // onMessage must stay public with exactly the parameter types in
            // SUPPORTED_PARAM_TYPES, or getMethod throws and init fails.
            Method method = FlurryAnalyticsController.class.
                getMethod("onMessage", NotificationCenter.SUPPORTED_PARAM_TYPES);
            for (String key : messages.keySet()) {
                // optBoolean defaults to false here, so only entries with an explicit "track":
                // true get an observer; AsyncTrack reads the same flag with a default of true.
                if (messages.getJSONObject(key).optBoolean("track")) {
                    NotificationCenter.addObserver(this, method, key);
                }
            }
        } else {
            throw new IllegalStateException(
                String.format("config.%s is required",
                    getAddress("app_messages")));
        }
    }
    @Override
    public boolean handleJump(CacheResponse response) {
        // Tracking is a side effect: the method returns false whether or not any events were
        // found.
        JSONObject events = response.getMetadata().optJSONObject("flurry");
        if (events != null) {
            // No params are passed, so the templates see only environment values.
            trackEvent(events, null);
        }
        return false;
    }
 
    @NotificationMethod(messages = "app.track_event")
    public void onTrackEvent(NotificationCenter.AppMessage appMessage) {
        String name = appMessage.extra.optString("name");
        JSONObject extra = appMessage.extra.optJSONObject("params");
        if (name != null) {
            // The notification is re-sent under its own name so that the app_messages entry of
            // that name decides what is logged, whether or not that entry is registered as an
            // observer.
            onMessage(new NotificationCenter.AppMessage(name, extra));
        }
    }
 
    /**
     * The configuration is read again on every call; a message with no app_messages entry is
     * ignored.
     */
    public void onMessage(NotificationCenter.AppMessage msg) {
        JSONObject appMessages =
            Config.getJSONObject(getAddress("app_messages"));
        if (appMessages != null) {
            JSONObject dict = appMessages.optJSONObject(msg.name);
            if (dict != null) {
                trackEvent(dict, msg.extra);
            }
        }
    }
 
    private void trackEvent(JSONObject event_dict, HashMap<String, Object> params) {
        // Each call starts its own thread, so events from separate calls can reach Flurry in any
        // order.
        new AsyncTrack(event_dict, params).start();
    }
 
    private class AsyncTrack extends Thread {
        private final JSONObject event_dict;
        private final HashMap<String, Object> params;
 
        public AsyncTrack(JSONObject event, HashMap<String, Object> params) {
            this.event_dict = event;
            this.params = params;
        }
 
        @Override
        public void run() {
            // A dictionary without a "track" key is tracked.
            if (event_dict.optBoolean("track", true)) {
 
                // Short delay before the events are sent.
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
 
                }
 
                JSONObject vars = event_dict.optJSONObject("vars");
                // Environment values are copied first and params laid over them, so a param
                // replaces an environment value with the same key.
                HashMap<String, Object> env = new HashMap<String, Object>();
                Environment.getInstance().copyTo(env);
                if (params != null) {
                    env.putAll(params);
                }
 
                JSONObject result_dictionary = null;
                if (vars != null) {
                    // Escaped slashes in the serialized JSON become plain slashes before
                    // rendering, and the rendered text must still parse as a JSON object.
                    String template = vars.toString().replace("\\/", "/");
                    String result = renderTemplate(template, env);
                    result_dictionary = new JSONObject(result);
                }
                // With no dictionary-level vars the event starts from an empty set of parameters.
                if (result_dictionary == null) {
                    result_dictionary = new JSONObject();
                }
                JSONArray events = event_dict.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    // Missing condition or Boolean true sends the event. A string is looked up in
                    // env by name, and the event is sent only if that value is Boolean true: with
                    // condition "logged_in", env value true sends it, while a string value "true"
                    // does not. Any other value skips the event.
                    Object condition = event.opt("condition");
                    boolean send = false;
                    if (condition == null) {
                        send = true;
                    } else if (
                        condition instanceof Boolean && ((Boolean)condition == true)) {
                        send = true;
                    } else if (condition instanceof String) {
                        condition = env.get(condition);
                        if (condition instanceof Boolean &&
                            (Boolean)condition == true) {
                            send = true;
                        }
                    }
                    if (send) {
                        // Events are timed and counted as page views unless they say otherwise.
                        boolean isTimed = event.optBoolean("is_timed", true);
                        if (isTimed) {
                            // Only one timed event stays open. Starting a timed event ends the
                            // previous one by name. The field is shared by all tracking threads,
                            // so it is read and replaced under the controller's lock.
                            synchronized (FlurryAnalyticsController.this) {
                                if (lastTimedEvent != null) {
                                    FlurryAgent.endTimedEvent(lastTimedEvent);
                                }
                                lastTimedEvent = event.optString("name");
                            }
                        }
 
                        if (event.optBoolean("is_pageview", true)) {
                            FlurryAgent.onPageView();
                        }
 
                        // result_dictionary lives across the loop, so vars merged for one event
                        // are still present for later events in the same array.
                        JSONObject additional_vars = event.optJSONObject("vars");
                        if (additional_vars != null) {
                            String extra_result = renderTemplate(
                                additional_vars.toString().replace("\\/", "/"), env);
                            result_dictionary.putAll(new JSONObject(extra_result));
                        }
                        // Every value is converted with getString because Flurry takes a map of
                        // strings.
                        HashMap<String, String> out
                            = new HashMap<String, String>(result_dictionary.size());
                        for (String dictKey : result_dictionary.keySet()) {
                            out.put(dictKey, result_dictionary.getString(dictKey));
                        }
                        if (Utils.isLoggingEnabled()) {
                            Logger.logf(TAG, "%s - %s", event.getString("name"), out);
                        }
                        // Passing isTimed makes Flurry open a timed event that stays open until
                        // the next timed event ends it by name.
                        FlurryAgent.logEvent(event.getString("name"), out, isTimed);
                    }
                }
            }
        }
 
    }
 
    @NotificationMethod(messages = {
        "app.launch_from_background",
        "app.launch"
    })
    public void startFlurry() {
        // Uses the key read in init.
        FlurryAgent.onStartSession(TroposphereActivity.getActivity(), apiKey);
    }
 
    @NotificationMethod(messages = {
        "app.exit_to_background",
        "app.exit"
    })
    public void endFlurry() {
        FlurryAgent.onEndSession(TroposphereActivity.getActivity());
    }
}
