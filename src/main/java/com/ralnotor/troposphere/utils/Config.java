package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The app's global configuration: the JSON loaded from Defines.INITIAL_URL, read by dotted paths
 * with list indexes ("controllers[2].images").
 */
public class Config {
	private static JSONObject config;

	/**
	 * Takes the config from its response. Returns false when the response holds no config.
	 */
	public static boolean load(CacheResponse response) {
		JSONObject resources = response.isValid() ? response.getResources() : null;
		if (resources == null || resources.isEmpty()) {
			return false;
		}
		config = resources;
		return true;
	}

	public static boolean isInitialized() {
		return config != null;
	}

	public static JSONObject getAsMap() {
		return config;
	}

	public static Object opt(String path) {
		return Utils.getFromMap(path, config);
	}

	@SuppressWarnings("unchecked")
	public static <T> T opt(String path, T defaultValue) {
		Object value = opt(path);
		return value == null ? defaultValue : (T) value;
	}

	public static String getString(String path) {
		Object value = opt(path);
		return value == null ? null : value.toString();
	}

	public static String getURL(String path) {
		return Utils.realUrl(getString(path));
	}

	public static int getInt(String path) {
		return ((Number) opt(path)).intValue();
	}

	public static int getColor(String path) {
		return Utils.string2color(getString(path));
	}

	public static JSONArray getArray(String path) {
		return (JSONArray) opt(path);
	}

	public static JSONObject getJSONObject(String path) {
		return (JSONObject) opt(path);
	}

	/**
	 * Tells the user that the app cannot start: the config could not be loaded or no controller
	 * could be made from it.
	 */
	public static void showConfigError() {
		final TroposphereActivity activity = TroposphereActivity.getActivity();
		TroposphereActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle("Error")
						.setMessage("The application configuration could not be loaded. Please try again later.")
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						})
						.show();
			}
		});
	}
}
