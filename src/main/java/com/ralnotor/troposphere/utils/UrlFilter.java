/*
 * Sorts URLs into those kept inside the app and those handed to the system, using regular
 * expressions from the config. It also launches the system's handler for the second kind.
 */
package com.ralnotor.troposphere.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ralnotor.troposphere.TroposphereActivity;

import org.jsonmap.JSONArray;

/**
 * Decides which URLs leave the app: those matching a pattern of the config's
 * url_filter.os_browser open in the system's browser or app for them.
 */
public class UrlFilter {
	public static final String OS_BROWSER = "os_browser";
	public static final String INTERNAL = "internal";

	private final JSONArray patterns;

	public UrlFilter() {
		JSONArray configured = Config.getArray("url_filter.os_browser");
		// A missing url_filter.os_browser entry means no patterns, so every URL is reported as
		// internal.
		patterns = configured != null ? configured : new JSONArray();
	}

	public String filterUrl(String url) {
		for (Object pattern : patterns) {
			// String.matches must match the whole URL, not a substring; the first matching pattern
			// decides.
			if (url.matches((String) pattern)) {
				return OS_BROWSER;
			}
		}
		return INTERNAL;
	}

	public void handleExternalUrl(String url) {
		// Posted before the launch, so observers hear of the jump even when no app can open the
		// URL.
		NotificationCenter.postNotification("navigation.external_jump", "url", url);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			TroposphereActivity.getActivity().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.error("No app opens " + url, e);
		}
	}
}
