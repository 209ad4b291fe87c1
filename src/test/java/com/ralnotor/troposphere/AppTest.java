package com.ralnotor.troposphere;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Screen;
import stubs.StubServer;

/**
 * Launches the app as Android does, against the stand-in server, and drives it as a user would:
 * taps links in the front page, presses Back, reads the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected TroposphereActivity activity;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	protected String launch() throws InterruptedException {
		return launch(new Intent());
	}

	protected String launch(Intent intent) throws InterruptedException {
		activity = Robolectric.buildActivity(com.ralnotor.troposphere.ahrqmm.TroposphereActivity.class, intent).setup().get();
		return Screen.settle(activity);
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
