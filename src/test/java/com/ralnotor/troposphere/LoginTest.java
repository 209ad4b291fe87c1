/*
 * Covers logging in, registering and logging out through the login modal, checking each outcome in
 * three places: the screen dump, the Environment singleton and the ralnotor_login shared
 * preferences. Actions go as #Login and #Register fragments whose query values are URL-encoded
 * JSON built by json(). pageJs reads the last javascript: URL loaded into the topmost window's
 * html WebView. Through that URL the app hands results to the page with handleAppMessage.
 */
package com.ralnotor.troposphere;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import com.ralnotor.troposphere.utils.Environment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {
	private static final String LOGIN = "login/login.json?transition=modal";

	@Test
	public void wrongPasswordReachesThePageAndTheRightOneLogsIn() throws Exception {
		launch();
		// In the dump, window 1 is the modal above the main page.
		String login = tap(LOGIN);
		assertTrue(login, login.contains("-- window 1 --\nhtml: Cancel Log in\nhtml: Log in Create an account"));
		tap("#Login?json=" + json("email", "jane@example.com", "password", "wrong"));
		// A wrong password reaches the page as a general.login_error message and leaves
		// is_logged_in false.
		assertEquals("javascript:handleAppMessage('general.login_error',{\"error\":\"Wrong e-mail or password\"})", pageJs());
		assertFalse(Environment.getInstance().optBoolean("is_logged_in"));

		String in = tap("#Login?json=" + json("email", "jane@example.com", "password", "secret"));
		assertFalse("the navbar goes", in.contains("Cancel Log in"));
		assertTrue(pageJs(), pageJs().startsWith("javascript:handleAppMessage('general.login',{\"user_email\":\"jane@example.com\""));
		assertEquals("jane@example.com", Environment.getInstance().get("user_email"));
		SharedPreferences prefs = activity.getSharedPreferences("ralnotor_login", Context.MODE_PRIVATE);
		assertTrue(prefs.getBoolean("is_logged_in", false));
		assertEquals("jane@example.com", prefs.getString("email", null));
		// Scans every log line Robolectric captured, so the password must not appear in any of
		// them after a successful login.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse("no password in the log: " + item.msg, item.msg.contains("secret"));
		}
	}

	@Test
	public void registrationLogsInLogoutClearsItAndASecondRegistrationRuns() throws Exception {
		launch();
		tap(LOGIN);
		assertTrue(tap("#Register").contains("html: Create an account Register"));
		register("ann.login@example.com");
		assertEquals("ann.login@example.com", Environment.getInstance().get("user_email"));

		// Closes the modal before opening the login page again with the #Logout fragment.
		back();
		String out = tap(LOGIN + "#Logout");
		assertTrue(out, out.contains("-- window 1 --\nhtml: You are logged out"));
		assertFalse(Environment.getInstance().optBoolean("is_logged_in"));
		assertNull(Environment.getInstance().get("user_email"));
		// The default is true here, so this passes only if logout actually stored false.
		assertFalse(activity.getSharedPreferences("ralnotor_login", Context.MODE_PRIVATE).getBoolean("is_logged_in", true));

		// A second registration after logout must run too, replacing the stored e-mail.
		tap("#Register");
		register("bob.login@example.com");
		assertEquals("bob.login@example.com", Environment.getInstance().get("user_email"));
	}

	@Test
	public void requiredLoginComesFirstAndCancellingItExits() throws Exception {
		// With login_required set in the RALNOTORLogin config, the login modal is already open
		// over the home page at launch.
		String screen = launchWithConfig("RALNOTORLogin", "login_required", true);
		assertTrue(screen, screen.contains("Welcome to Troposphere"));
		assertTrue(screen, screen.contains("-- window 1 --\nhtml: Cancel Log in"));
		assertFalse(activity.isFinishing());
		// Going back from that modal finishes the activity instead of leaving the user on the page
		// beneath.
		tap("http://troposphere/history/back");
		assertTrue(activity.isFinishing());
	}

	/**
	 * Sends the registration and the login JSON together in one #Register tap; the fixed password
	 * and first name make each registration differ only by e-mail.
	 */
	private void register(String email) throws InterruptedException {
		tap("#Register?registration_json=" + json("email", email, "password", "pw", "first_name", "Ann")
				+ "&login_json=" + json("email", email, "password", "pw"));
	}

	/**
	 * Passes the keys and values as one Object array to JSONObject, then URL-encodes its text in
	 * UTF-8 so quotes, braces and @ arrive intact in the query.
	 */
	private static String json(String... keyValues) {
		return URLEncoder.encode(new JSONObject((Object[]) keyValues).toString(), StandardCharsets.UTF_8);
	}

	/** The last script the login modal's page was given. */
	private static String pageJs() {
		// The last root is the topmost window, which is the login modal while it is open.
		List<View> roots = Screen.roots();
		WebView html = roots.get(roots.size() - 1).findViewById(R.id.html);
		return shadowOf(html).getLastLoadedUrl();
	}
}
