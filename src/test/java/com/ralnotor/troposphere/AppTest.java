package com.ralnotor.troposphere;

import android.content.Intent;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.jsonmap.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Screen;
import stubs.StubServer;

/**
 * Launches the app as Android does, against the stand-in server, and drives it as a user would:
 * taps links in the front page, presses Back, reads the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static final String CONFIG = "config.example/app/1.3/config/troposphere.json";
	protected TroposphereActivity activity;
	private ActivityController<?> controller;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	protected String launch() throws InterruptedException {
		return launch(new Intent());
	}

	protected String launch(Intent intent) throws InterruptedException {
		controller = Robolectric.buildActivity(com.ralnotor.troposphere.ahrqmm.TroposphereActivity.class, intent).setup();
		activity = (TroposphereActivity) controller.get();
		return Screen.settle(activity);
	}

	/**
	 * Closes the activity and launches it again, as a user leaving and reopening the app.
	 */
	protected String relaunch() throws InterruptedException {
		controller.pause().stop().destroy();
		return launch();
	}

	/**
	 * A new process: the app's run-time state is dropped, its storage kept, and it starts again.
	 */
	protected String restart() throws Exception {
		controller.pause().stop().destroy();
		TestApp.dropRunTimeState();
		return launch();
	}

	/**
	 * The intent reaches the running activity, as a single-top launch does.
	 */
	protected String newIntent(Intent intent) throws InterruptedException {
		controller.newIntent(intent);
		return Screen.settle(activity);
	}

	/**
	 * Signs in as the sample user through the login page, as a user does.
	 */
	protected String signIn() throws InterruptedException {
		tap("http://live.content.example/app/1.3/pages/login/login.json?transition=modal");
		tap("#Login?json=" + Utils.encode("{\"email\":\"jane@example.com\",\"password\":\"secret\"}"));
		return tap("#Dismiss");
	}

	/** Launches with the sample config changed in one controller entry, served from the app's cache. */
	protected String launchWithConfig(String className, String key, Object value) throws Exception {
		JSONObject config = new JSONObject(Files.readString(Paths.get("stubs/site/" + CONFIG)));
		for (Object entry : config.getJSONArray("controllers")) {
			if (className.equals(((JSONObject) entry).get("class_name"))) {
				((JSONObject) entry).put(key, value);
			}
		}
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("content-type", "application/json");
		WebCache.put(Defines.INITIAL_URL, headers, config.toString().getBytes(StandardCharsets.UTF_8));
		StubServer.downPaths().add(CONFIG);
		try {
			return launch();
		} finally {
			StubServer.downPaths().remove(CONFIG);
		}
	}

	protected String tap(String link) throws InterruptedException {
		Screen.tap(link);
		return Screen.settle(activity);
	}

	protected String back() throws InterruptedException {
		Screen.back(activity);
		return Screen.settle(activity);
	}
}
