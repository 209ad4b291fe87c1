package com.ralnotor.troposphere;

import android.app.Application;
import android.content.SharedPreferences;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

/**
 * The application: wipes the cache when the app's version changed, records the first run and
 * sets Parse up for push notifications.
 */
public class BaseApp extends Application {
	public static final String PARSE_SERVER = "http://services.example/parse/";
	private static BaseApp instance;

	public static BaseApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		if (Utils.isVersionChanged()) {
			Utils.clearCache();
		}
		SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
		long firstRun = prefs.getLong("first_run", 0);
		if (firstRun == 0) {
			firstRun = System.currentTimeMillis();
			prefs.edit().putLong("first_run", firstRun).apply();
		}
		Environment.getInstance().put("first_run", firstRun);
		Parse.initialize(new Parse.Configuration.Builder(this).applicationId(Defines.PARSE_APPLICATION_ID)
				.clientKey(Defines.PARSE_CLIENT_KEY).server(PARSE_SERVER).build());
		try {
			NotificationCenter.addObserver(this, "app.enable_push_notifications", "enablePushNotifications");
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Registers this device with Parse, so that it receives pushes.
	 */
	public void enablePushNotifications() {
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}
}
