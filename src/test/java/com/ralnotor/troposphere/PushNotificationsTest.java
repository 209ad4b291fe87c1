/*
 * Simulates incoming pushes by broadcasting the Parse receive intent with the payload as
 * com.parse.Data, then reads the notifications held by Robolectric's NotificationManager shadow.
 * The payload's cc value tells pushes apart. A repeat adds no notification and posts no second
 * app.received_push_notification message, while a new value adds both. Opening a notification's
 * content intent starts the activity, and that intent is fed back through newIntent.
 */
package com.ralnotor.troposphere;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralnotor.troposphere.utils.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationsTest extends AppTest {
	private static final String PUSH = "{\"alert\":\"New guideline: blood pressure screening\","
			+ "\"jump_url\":\"http://live.content.example/app/1.3/pages/push/guideline.json\",\"cc\":\"bp2024\"}";
	/**
	 * The cc value of each received-push message, in arrival order.
	 */
	private final List<String> received = new ArrayList<String>();

	public void onReceived(NotificationCenter.AppMessage message) {
		received.add(message.extra.optString("cc"));
	}

	/** Parse's receive intent, sent to the app's receiver as the push service does. */
	private List<Notification> push(String data) throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("com.parse.Data", data));
		// Settling lets the receiver run before the notifications are counted.
		Screen.settle(activity);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void pushShowsANotificationAndItsRepeatIsDropped() throws Exception {
		launch();
		NotificationCenter.addObserver(this, "app.received_push_notification", "onReceived");
		assertEquals(1, push(PUSH).size());
		// The same cc again: still one notification, and no second message.
		assertEquals(1, push(PUSH).size());
		assertEquals(List.of("bp2024"), received);
		assertEquals("another push is shown", 2, push(PUSH.replace("bp2024", "bp2025")).size());
	}

	@Test
	public void openedPushShowsItsPageAndMessage() throws Exception {
		launch();
		// Sending the content intent only records an activity start; newIntent then hands it to
		// the running activity, which shows the page.
		push(PUSH).get(0).contentIntent.send();
		Screen.settle(activity);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		String screen = newIntent(open);
		assertTrue(screen, screen.contains("html: Blood pressure screening The updated guideline for adults."));
		assertTrue(screen, screen.contains("New guideline: blood pressure screening"));
	}
}
