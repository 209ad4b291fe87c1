/*
 * Sends page-view and app-event hits to Adobe Mobile Analytics and keeps a year-long list of
 * campaign codes from deep links. init must run first: it configures the Adobe SDK from the
 * settings config, loads the jumps and app_messages configs into fields and subscribes handlers to
 * NotificationCenter messages. Each navigation (handleJump) and each subscribed message starts its
 * own background thread. That thread builds a variable map, renders it through convertVars and
 * hands the result to trackSync. onStart rewrites the stored campaign-code resource and publishes
 * the result under the shared environment's "campaign" object.
 */
package com.ralnotor.troposphere.core.controllers;

import android.text.TextUtils;

import com.adobe.mobile.Analytics;
import com.samskivert.mustache.Mustache;
import com.ralnotor.troposphere.IntentReceiver;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.NotificationCenter.AppMessage;
import com.ralnotor.troposphere.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class SiteCatalystController extends Controller {
	
	/**
	 * Default tracking settings from the jumps config; TrackThread merges them under each page's
	 * own "sitecatalyst" metadata, so init must load them before any jump is handled.
	 */
	private JSONObject jumps;
	/**
	 * Per-message config keyed by message name; an entry may set "track" to false to skip
	 * subscription and may hold a "vars" map that track copies as its base variables.
	 */
	private JSONObject appMessages;
	
	public SiteCatalystController(NavigationManager m) {
		super(m);
	}
	
	/**
	 * Tracks one navigation on a minimum-priority thread after an 800 ms sleep; an interrupt only
	 * shortens the pause, and tracking still follows.
	 */
	class TrackThread extends Thread
	{
		private final CacheResponse response;
		public TrackThread(CacheResponse resp)
		{
			super();
			response = resp;
			setPriority(Thread.MIN_PRIORITY);
		}
		@Override
		public void run() {
			try{
				try {
					sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				HashMap<String, Object> info = (HashMap<String, Object>) response.getMetadata().get("sitecatalyst");
				if (info == null) info = new HashMap<String, Object>(); 
				// A copy, so the page's pageName never lands in the config's own jumps.vars.
				JSONObject jumps_global = new JSONObject(jumps.toString());
				// Fills info with what it lacks from the defaults, and values already in info win.
				// Example: defaults {track: true, vars: {channel: c, pageName: d}} with page
				// {vars: {pageName: home}} give {track: true, vars: {pageName: home, channel: c}}.
				mergeMaps(jumps_global, info);
				Boolean track = (Boolean)info.get("track");
				if (track == null || track){
					HashMap<String, Object> vars = info.containsKey("vars") ? (HashMap<String, Object>)info.get("vars") : new HashMap<String, Object>();
					if (!vars.containsKey("pageName")) {
						vars.put("pageName", response.getURL());
						info.put("vars", vars);
					}
					trackSync(convertVars(vars));
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Works key by key, recursively. A key missing from destination gets the source value as
		 * the same object, and when both sides hold maps they merge one level deeper. Any other
		 * clash keeps the destination value. Nested maps must be HashMaps or the cast throws.
		 */
		private void mergeMaps( HashMap<String, Object> source, HashMap<String, Object> destination){
			Iterator<String> i = source.keySet().iterator();
			while (i.hasNext()){
				String key = i.next();
				if (destination.containsKey(key)){
					Object destObject = destination.get(key);
					Object sourceObject = source.get(key);
					if (destObject instanceof Map && sourceObject instanceof Map)
					{
						HashMap<String, Object> sourceMap = (HashMap<String, Object>) sourceObject;
						HashMap<String, Object> destMap = (HashMap<String, Object>) destObject;
						mergeMaps(sourceMap, destMap);
					}
				}
				else
				{
					destination.put(key, source.get(key));
				}
			}
		}
	};
	
	@Override
	public void init() throws Exception {
		JSONObject cfg = Config.getJSONObject(getAddress("settings"));
		InputStream configInput = new ByteArrayInputStream(cfg.toString().getBytes());
		com.adobe.mobile.Config.overrideConfigStream(configInput);
		com.adobe.mobile.Config.setDebugLogging(Utils.isLoggingEnabled());

		if(Utils.isLoggingEnabled())
			Logger.log("cfg: " + cfg.toString(2), "analytics");
		
		com.adobe.mobile.Config.setContext(TroposphereActivity.getActivity());
		
		// Found by reflection with NotificationCenter's parameter types, so init throws if
		// onStart's signature stops matching them.
		Method m = getClass().getDeclaredMethod("onStart", NotificationCenter.SUPPORTED_PARAM_TYPES);
		NotificationCenter.addObserver(this, m, "app.launch");
		NotificationCenter.addObserver(this, m, "app.launch_from_background");
		NotificationCenter.addObserver(this, m, "app.received_push_notification");
		NotificationCenter.addObserver(this, "app.track_event", "onTrackEvent");
		
		
		jumps = Config.getJSONObject(getAddress("jumps"));
		m = SiteCatalystController.class.getDeclaredMethod("track", NotificationCenter.SUPPORTED_PARAM_TYPES);
		appMessages = Config.getJSONObject(getAddress("app_messages"));		
		// Each entry must be a map or the cast throws; only an explicit "track": false leaves a
		// message unsubscribed.
		for(String message : appMessages.keySet()) {
			Boolean track = (Boolean)((HashMap)appMessages.get(message)).get("track");
			if (track == null || track)
				NotificationCenter.addObserver(this, m, message);
		}
	}

	
	
	
	
	
	
	@Override
	public boolean handleJump(CacheResponse response) {
		Thread t = new TrackThread(response);
		t.start();
		return false;
	}
	
	public void track(final AppMessage appMessage) {
		(new Thread() {
			public void run() {
				JSONObject message = appMessages.optJSONObject(appMessage.name);
				JSONObject vars = null;
				if (message != null)
					vars = message.optJSONObject("vars");
					
				// A copy, so extras and pageName never reach the config's own vars.
				vars = vars == null ? new JSONObject() : new JSONObject((Map<String, Object>) vars);
				
				// Message extras override configured vars of the same name, and pageName then
				// falls back to the message name. The extras also serve as the template context.
				if (appMessage.extra != null)
					vars.putAll(appMessage.extra);
				if (!vars.containsKey("pageName"))
					vars.put("pageName", appMessage.name);
				Hashtable<String, Object> convertedVars = convertVars(vars, appMessage.extra); 
				trackSync(convertedVars);
			};
		}).start();
	}
	
	/**
	 * Synchronized on the controller, so hits from the many tracking threads reach the SDK one at
	 * a time. pageName is null when its template rendered empty, because convertVars drops empty
	 * results.
	 */
	protected synchronized void trackSync(Hashtable<String, Object> params) {
		String pageName = (String)params.get("pageName");
		if (Utils.isLoggingEnabled())
			Logger.log("Logging: " + pageName + "->" + params, "analytics");
		Analytics.trackState(pageName, params);
	}
	
	public void onTrackEvent(AppMessage m) {
		track(new AppMessage(m.extra.getString("name"), m.extra.optJSONObject("params")));
	}
	
	private static Hashtable<String, Object> convertVars(HashMap<String, Object> vars)
	{
		return convertVars(vars, null);
	}

	/**
	 * Static and synchronized on the class, so conversions from all threads run one at a time.
	 * Events become name→1 and other vars become rendered strings, and empty results are left out.
	 */
	private static synchronized Hashtable<String, Object> convertVars(HashMap<String, Object> vars, HashMap<String, Object> extraArgs)
	{
		Hashtable<String, Object> params = new Hashtable<String, Object>();
				
		ArrayList<String> vnames = new ArrayList<String>(vars.keySet());
		if (extraArgs == null)
			extraArgs = new HashMap<String, Object>();
		Environment.getInstance().copyTo(extraArgs);
		
		for (String vname : vnames)
		{
			if (vname == null || vname.length() == 0)
				continue;
			
			// Each event flag is a Boolean or the name of an environment key holding one. For
			// example, {purchase: true, signup: "isNew"} sends purchase=1, and signup=1 only if
			// isNew is true. A missing key sends nothing, and a non-Boolean environment value
			// throws.
			if (vname.equals("events")) {
				HashMap<String, Object> events = (HashMap<String, Object>) vars.get(vname);
				for (String event : events.keySet()) {
					Object eventVar = events.get(event);
					if (event == null || eventVar == null)
						continue;
					boolean track = false;
					if (eventVar instanceof Boolean)
						track = (Boolean)eventVar;
					else if (eventVar instanceof String) {
						Object envValue = Environment.getInstance().get(eventVar);
						if (envValue != null)
							track = (Boolean)envValue;
					}
					 
					 if (track)
						 params.put(event, 1);  
				}
			} else {
				String sourceString = vars.get(vname) == null ? null : vars.get(vname).toString();
			
				if (TextUtils.isEmpty(sourceString))
					continue;
				
				// Missing variables render as empty text, empty strings count as false in sections
				// and output is not HTML-escaped. For example, "{{user}}" with no user gives "",
				// which the next check drops.
				Mustache.Compiler c = Mustache.compiler().emptyStringIsFalse(true).escapeHTML(false).defaultValue("");
				String convertedString = c.compile(sourceString).execute(extraArgs);
				
				if (convertedString != null && convertedString.length() != 0)
					params.put(vname, convertedString);
			}
		}
		return params;
		
	}
	
	public void onStart(final AppMessage appMessage) {
		(new Thread() {
			public void run() {

				final String CAMPAIGNS_URL = "http://localstorage/sitecatalyst/campaign_codes_from_past_year";
				
				// Gets the stored campaign list as bytes, null meaning none, and returns the
				// updated list. It returns null only when there is neither a stored list nor an
				// incoming code.
				ResourceUpdater updater = new ResourceUpdater() {
					
					@Override
					public byte[] updateResource(byte[] resource) {
						JSONObject deepLinkExtras = null;
						// Campaign data is read only when the extras carry "cc"; "campaign_code"
						// may join several codes with commas.
						if (!appMessage.extra.containsKey("cc")) {
							deepLinkExtras = null;
						} else {
							deepLinkExtras = IntentReceiver.convertDeepLinkExtras(appMessage.extra);
						}
		
						String codeString = deepLinkExtras == null ? null : (String)deepLinkExtras.get("campaign_code");
						String[] codes = codeString == null ? null :  codeString.split(",");
						
						if (resource == null && codes == null)
							return null;
						
						JSONObject resourceJson;
						JSONArray campaign_codes;
						if (resource == null) {
							resourceJson = new JSONObject();
							campaign_codes = new JSONArray();
							resourceJson.put("campaign_codes", campaign_codes);
						} else {
							resourceJson = new JSONObject(new String(resource));
							campaign_codes = resourceJson.getJSONArray("campaign_codes");
						}
						
						// average Gregorian year in seconds
						final int CAMPAIGN_EXPIRY_TIME_IN_SECONDS = 31556952;
						final int size = campaign_codes.length();
						ArrayList<Integer> indicesToRemove = new ArrayList<Integer>(size);
						// codeInStorage[j] stays true while incoming code j still needs appending;
						// it starts true for every code and is cleared when a stored entry
						// matches.
						boolean[] codeInStorage = codes == null ? null : new boolean[codes.length];
						if (codeInStorage != null)
							for (int i = 0; i < codeInStorage.length; i++) {
								codeInStorage[i] = true;
							}
						// A stored entry matching an incoming code gets a new expiry of now plus a
						// year in epoch seconds, and any other entry is dropped once expired.
						// Example: stored A (expired) and B with incoming "B,C" removes A, renews
						// B and appends C.
						for (int i = 0; i < size; i++) {
							JSONObject entry = campaign_codes.getJSONObject(i);
							boolean removeExpirationDate = true;
							if (codes != null && codeInStorage != null)
								for (int j = 0; j < codes.length; j++) {
									String code = codes[j];
									if (code.equals(entry.getString("code"))) {
										int time = (int)(CAMPAIGN_EXPIRY_TIME_IN_SECONDS + System.currentTimeMillis()/1000);
										entry.put("expires", time);
										codeInStorage[j] = false;
										removeExpirationDate = false;
										break;
									}
									
								}
							
							if (removeExpirationDate) {
								long expires = 1000L*(entry.getInt("expires"));
								if (expires < System.currentTimeMillis()) {
									indicesToRemove.add(i);								
								}
							}
						}
						
						// remove from the end so earlier removals don't shift later indices
						for (int k = indicesToRemove.size() - 1; k >= 0; k--) {
							int indexToRemove = indicesToRemove.get(k);
							campaign_codes.remove(indexToRemove);
						}
						if (codeInStorage != null)
							for (int i = 0; i < codeInStorage.length; i++) {
								if (codeInStorage[i]) {
									int time = (int)(CAMPAIGN_EXPIRY_TIME_IN_SECONDS + System.currentTimeMillis()/1000);
									JSONObject obj = Utils.mapFromArray("code", codes[i], "expires", time);
									campaign_codes.add(obj);
								}
							}
						
						Environment env = Environment.getInstance();	
						JSONObject campaignEnv = (JSONObject) env.get("campaign");
						if (campaignEnv == null) {
							campaignEnv = new JSONObject();
							env.put("campaign", campaignEnv);
						}
						
						final int campaignCodesSize = campaign_codes.length();
						StringBuilder joinedCodes = new StringBuilder();
						// Joins surviving codes in list order, e.g. "B,C". This runs even without
						// a deep link, so expiries alone can change the result.
						for (int i = 0; i < campaignCodesSize; i++) {
							if (joinedCodes.length() > 0)
								joinedCodes.append(',');
							JSONObject entry = campaign_codes.getJSONObject(i);
							joinedCodes.append(entry.getString("code"));
						}
						campaignEnv.put("codes_from_past_year", joinedCodes.toString());
						
						// Only a deep link sets the current campaign: its first code, plus
						// campaign_source, campaign_medium and campaign_content stored as source,
						// medium and content.
						if (deepLinkExtras != null) {
							campaignEnv.put("code", codes == null || codes.length == 0 ? null : codes[0]);
							for (String campaign_name : new String[] {"source", "medium", "content"}) {
								campaignEnv.put(campaign_name, deepLinkExtras.get("campaign_" + campaign_name));
							}
						}

						return resourceJson.toString().getBytes();
					}
				};
				resourcePut(CAMPAIGNS_URL, updater);
            }
		}).start();
	}
}
