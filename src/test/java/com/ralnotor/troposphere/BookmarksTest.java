/*
 * Tests the bookmark actions on a sample guide page. These cover adding by an action link,
 * toggling, removing from the list page, the modal list's navbar and Done button, and converting a
 * bookmark stored at an older version at launch. Results are checked through the rendered screen
 * text, the environment's is_bookmarked flag and the device data StubServer received.
 */
package com.ralnotor.troposphere;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Environment;

import java.util.HashMap;
import java.util.List;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.Screen;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BookmarksTest extends AppTest {
	/**
	 * Add action whose params give the page's data_url as encoded JSON.
	 */
	private static final String ADD = "action://bookmarks/add?params=%7B%22data_url%22%3A%22guide.data.json%22%7D";

	@Test
	public void addedPageIsListedWithItsDataAndSentAsDeviceData() throws Exception {
		launch();
		tap("bookmarks/guide.json");
		assertTrue(tap(ADD).contains("text: Bookmark added"));
		// The add sets the is_bookmarked flag that pages read from the environment.
		assertEquals(true, Environment.getInstance().get("is_bookmarked"));
		String list = tap("list.json");
		assertTrue(list, list.contains("html: My bookmarks Asthma guide : Step-up therapy by severity Remove"));
		List<String> sent = StubServer.deviceData();
		// The last upload follows the add; it must hold the bookmark's page-relative url and a
		// vendor_id.
		String last = sent.get(sent.size() - 1);
		JSONObject data = new JSONObject(last);
		assertEquals("pages/bookmarks/guide.json", data.getJSONArray("bookmarks").getJSONObject(0).getString("url"));
		assertTrue(last, data.containsKey("vendor_id"));
	}

	@Test
	public void toggleAddsThenDeletesTheShownPage() throws Exception {
		launch();
		tap("bookmarks/guide.json");
		// The same toggle action adds and then removes the bookmark, depending on whether the
		// shown page is already bookmarked.
		assertTrue(tap("action://bookmarks/toggle").contains("text: Bookmark added"));
		assertTrue(tap("action://bookmarks/toggle").contains("text: Bookmark removed"));
		assertEquals(false, Environment.getInstance().get("is_bookmarked"));
		assertTrue(tap("list.json").contains("No bookmarks yet."));
	}

	@Test
	public void removeLinkDeletesTheBookmarkAndRendersTheListAgain() throws Exception {
		launch();
		tap("bookmarks/guide.json");
		assertTrue(tap(ADD).contains("text: Bookmark added"));
		assertTrue(tap("list.json").contains("html: My bookmarks Asthma guide"));
		// The remove link carries the bookmark's absolute URL, and the list renders again without
		// it.
		String list = tap("#RemoveBookmark?url=http://live.content.example/app/1.3/pages/bookmarks/guide.json");
		assertTrue(list, list.contains("html: My bookmarks No bookmarks yet."));
	}

	@Test
	public void modalListHasTheNavbarImagesAndDoneClosesIt() throws Exception {
		launch();
		tap("bookmarks/guide.json");
		String modal = tap("list.json?transition=modal");
		assertTrue(modal, modal.contains("text: Bookmarks\ntext: Done\nhtml: My bookmarks No bookmarks yet."));
		// Done is found in the latest dialog; its parent's bitmap background and its own
		// state-list background show that the navbar images were applied.
		View done = ShadowDialog.getLatestDialog().findViewById(R.id.done);
		assertTrue(((View) done.getParent()).getBackground() instanceof BitmapDrawable);
		assertTrue(done.getBackground() instanceof StateListDrawable);
		// Clicking Done must close the modal window and leave the guide page showing.
		done.performClick();
		String closed = Screen.settle(activity);
		assertFalse(closed, closed.contains("window 1"));
		assertTrue(closed, closed.contains("html: Asthma guide"));
	}

	@Test
	public void launchAfterAVersionChangeConvertsStoredUrls() throws Exception {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		// Seeds local storage before launch with a bookmark recorded at version 1.0 under an old
		// path; the guide page then counting as bookmarked shows the stored url was converted.
		WebCache.put("http://localstorage/user/bookmarks", headers,
				"[{\"url\":\"pages/bookmarks/old_guide.json\",\"title\":\"Asthma guide\",\"version\":\"1.0\"}]".getBytes());
		launch();
		tap("bookmarks/guide.json");
		assertEquals(true, Environment.getInstance().get("is_bookmarked"));
	}
}
