/*
 * Tests two bridges between pages and the app: a value saved through the persist URL outlives a
 * restart, and HtmlView.HTTPRequest calls back into the page's JavaScript with the body and
 * status. The callback shows as the last javascript: URL the WebView shadow loaded.
 */
package com.ralnotor.troposphere;

import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageScriptingTest extends AppTest {
	private static final String DATA = "http://live.content.example/app/1.3/data/scripting/";

	@Test
	public void persistedValueIsReadBackAfterARestart() throws Exception {
		launch();
		tap("http://troposphere/persist?json=%7B%22nickname%22%3A%22Ann%22%7D");
		restart();
		tap("http://live.content.example/app/1.3/pages/scripting/index.json");
		// The read_back fragment makes the page show the stored nickname.
		String screen = tap("index.json#read_back");
		assertTrue(screen, screen.contains("html: Persisted nickname: Ann"));
	}

	@Test
	public void httpRequestCallsOnSuccessOrOnFailureWithBodyAndStatus() throws Exception {
		launch();
		List<HtmlView> views = new ArrayList<>();
		Screen.collect(activity.getWindow().getDecorView(), views);
		HtmlView page = views.get(0);
		// The last two arguments name the success and failure callbacks; settling lets the request
		// finish before the callback is read.
		page.HTTPRequest("GET", DATA + "answer.json", null, null, "onAnswer", "onFailure");
		Screen.settle(activity);
		// The callback gets the body as its first argument and the HTTP status as its second.
		assertEquals("javascript:onAnswer(\"eyJhbnN3ZXIiOiA0Mn0K\", 200)", shadowOf(page).getLastLoadedUrl());
		page.HTTPRequest("GET", DATA + "missing.json", null, null, "onAnswer", "onFailure");
		Screen.settle(activity);
		// A 404 goes to onFailure with the same two arguments.
		assertEquals("javascript:onFailure(\"Tm90IGZvdW5k\", 404)", shadowOf(page).getLastLoadedUrl());
	}
}
