/*
 * Drives the drug and condition index page through the shared AppTest steps: typing a search,
 * tapping a result and going back, checking the text dump that Screen.settle returns after each
 * step. A test registers itself with NotificationCenter by method name, so onMessage records each
 * posted message as its name plus the search_field_value of its extra. The tests then compare the
 * list of those strings. The keyboard test reads the soft-input state from Robolectric's shadow of
 * the input method manager.
 */
package com.ralnotor.troposphere;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.ralnotor.troposphere.utils.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IndexTest extends AppTest {
	private static final String INDEX = "http://live.content.example/app/1.3/pages/index/index.json";
	private final List<String> posted = new ArrayList<String>();

	/**
	 * Called by NotificationCenter through the method name given to addObserver, so its name and
	 * public signature must match that string.
	 */
	public void onMessage(NotificationCenter.AppMessage message) {
		posted.add(message.name + " " + message.extra.optString("search_field_value"));
	}

	/**
	 * Both helpers act and then settle, so the returned text is the screen after the app has
	 * finished reacting.
	 */
	private String type(String text) throws InterruptedException {
		Screen.type(text);
		return Screen.settle(activity);
	}

	private String click(String text) throws InterruptedException {
		Screen.click(text);
		return Screen.settle(activity);
	}

	@Test
	public void searchNarrowsTheListAndATappedItemOpensWithTheSearchKeptOnReturn() throws Exception {
		launch();
		tap(INDEX);
		// The observer is added after the page opens, so only messages posted from here on are
		// recorded.
		NotificationCenter.addObserver(this, "index.item_tap", "onMessage");
		String found = type("as");
		assertTrue(found, found.contains("html: Search the drug and condition index.\ntext: as\ntext: Aspirin\ntext: Atorvastatin\ntext: Asthma\n"));
		// Warfarin must not appear once the search text is "as".
		assertFalse(found, found.contains("Warfarin"));
		assertTrue(click("Aspirin").contains("html: Drug page A drug from the index."));
		// Exactly one tap message, carrying the search text that was active when the item was
		// tapped.
		assertEquals(List.of("index.item_tap as"), posted);
		assertTrue(back().contains("text: as\ntext: Aspirin\ntext: Atorvastatin\ntext: Asthma\n"));
	}

	@Test
	public void aSearchFindingNothingPostsNoResult() throws Exception {
		launch();
		tap(INDEX);
		NotificationCenter.addObserver(this, "index.no_result", "onMessage");
		String none = type("zzz");
		assertTrue(none, none.contains("text: zzz\n"));
		// (?s) lets .* cross newlines, so this fails if any text line follows the search field's
		// own zzz line, that is, if any item is listed.
		assertFalse("no item is listed", none.matches("(?s).*text: zzz\ntext: .*"));
		assertEquals(List.of("index.no_result zzz"), posted);
	}

	@Test
	public void noKeyboardInTheUrlKeepsTheKeyboardDown() throws Exception {
		launch();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The #NoKeyboard fragment keeps the soft keyboard down; the plain URL afterwards shows
		// it, so the fragment alone makes the difference.
		tap(INDEX + "#NoKeyboard");
		assertFalse(shadowOf(imm).isSoftInputVisible());
		back();
		tap(INDEX);
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void anEmptySearchListsTheLastViewedPages() throws Exception {
		launch();
		// Visiting a page first gives the empty search something to list: Home, then Second page,
		// under the heading.
		tap("second.json");
		back();
		String index = tap(INDEX);
		assertTrue(index, index.contains("text: Drug index\ntext: Home\ntext: Second page\n"));
		assertTrue(click("Second page").contains("html: Second page Back"));
	}
}
