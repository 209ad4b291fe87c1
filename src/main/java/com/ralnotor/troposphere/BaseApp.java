package com.ralnotor.troposphere;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.ralnotor.troposphere.cache.BackgroundUpdate;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

/**
 * The application: wipes the cache when the app's version changed, puts the first installation
 * time in the Environment, starts the background update's observer and sets Parse up for push
 * notifications.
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
		Environment.getInstance().put("first_run", Utils.getFirstInstallationTime());
		NotificationCenter.bind(new BackgroundUpdate());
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
