package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.BaseApp;

import java.util.HashMap;
import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * The app's run-time state that pages and controllers read by path. Values given to persist are
 * kept under "persist" and survive restarts.
 */
public class Environment extends JSONObject {
	private static final String PREFS = "environment";
	private static final String PERSIST = "persist";
	private static Environment instance;

	private Environment() {
		String kept = prefs().getString(PERSIST, null);
		put(PERSIST, kept == null ? new JSONObject() : new JSONObject(kept));
		refreshInternetState();
	}

	public static synchronized Environment getInstance() {
		if (instance == null) {
			instance = new Environment();
		}
		return instance;
	}

	private static SharedPreferences prefs() {
		return BaseApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Merges {"key": value, ...} into "persist", replacing the keys given, and keeps the result.
	 */
	public synchronized void persist(String json) {
		JSONObject persisted = optJSONObject(PERSIST);
		persisted.putAll(new JSONObject(json));
		prefs().edit().putString(PERSIST, persisted.toString()).apply();
	}

	public synchronized void copyTo(HashMap<String, Object> target) {
		target.putAll(this);
	}

	/**
	 * True when every key of criteria is a path whose value here equals the given one.
	 */
	public boolean criteriaMet(JSONObject criteria) {
		for (Map.Entry<String, Object> entry : criteria.entrySet()) {
			Object value = search(entry.getKey());
			if (value == null ? entry.getValue() != null : !value.equals(entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	public void refreshInternetState() {
		put("internet", Utils.getInternetType());
	}
}
