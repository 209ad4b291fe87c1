/*
 * Tests the navigation drawer. The selected row's color follows the page shown, and badges set by
 * an action link and by a tracked message appear on the action bar and the drawer. On a tablet
 * layout, a background update after sign-in must rewrite the kept pages, and the drawer must show
 * when that happened. Drawer rows are read from screen text as "drawer: label color".
 */
package com.ralnotor.troposphere;

import android.view.Gravity;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Environment;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.Screen;
import stubs.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DrawerMenuTest extends AppTest {
	@Test
	public void drawerItemClickShowsItsPageWithTheItemSelected() throws Exception {
		String home = launch();
		// #0066CC marks the selected row and #333333 marks the others.
		assertTrue("the first page is the Home item's, so Home is selected", home.contains(
				"drawer: Home #0066CC\ndrawer: Guidelines #333333\ndrawer: Page scripting #333333\n"));
		Screen.click("Guidelines");
		String guides = Screen.settle(activity);
		assertTrue(guides, guides.contains("html: Guidelines Screening and prevention guides."));
		assertTrue(guides, guides.contains("drawer: Home #333333\ndrawer: Guidelines #0066CC\n"));
	}

	@Test
	public void setBadgeShowsOnTheActionButtonAndTheDrawerItem() throws Exception {
		launch();
		String screen = tap("action://actionbar/set_badge?params=%7B%22name%22%3A%22inbox%22%2C%22text%22%3A%223%22%7D");
		assertTrue(screen, screen.contains("text: Inbox (3)"));
		// The drawer badge shows as its own white row right after the Guidelines row.
		screen = tap("http://troposphere/track_message?message=basement_menu.set_badge&params=%7B%22item_name%22%3A%22guides%22%2C%22text%22%3A%222%22%7D");
		assertTrue(screen, screen.contains("drawer: Guidelines #333333\ndrawer: 2 #FFFFFF\n"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aLoginUpdatesTheKeptPagesAndTheTabletDrawerRowShowsWhen() throws Exception {
		String home = "http://live.content.example/app/1.3/pages/home.json";
		launch();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("content-type", "application/x-tropo+json");
		// Overwrites the cached home page, so the later check can tell whether the update fetched
		// it again.
		WebCache.put(home, headers, "stale".getBytes());
		signIn();
		Number date = null;
		// Polls for up to about 10 seconds for the update time, which is stored in seconds.
		for (int i = 0; i < 100 && date == null; i++) {
			Thread.sleep(100);
			date = Environment.getInstance().search("persist.background_update.last_update_date", null);
		}
		assertNotNull("the update ends", date);
		StubServer.setOffline(true);
		try {
			// Offline, this read must come from the cache, which must again hold a real page with
			// subviews.
			assertTrue("the kept page is the server's again", WebCache.getInstance().get(home).getStringValue().contains("\"subviews\""));
		} finally {
			StubServer.setOffline(false);
		}
		activity.getNavigationManager().getLayoutManager().getDrawerLayout().openDrawer(Gravity.START, false);
		// The expected label formats the stored seconds as a medium date and a short time in the
		// default locale.
		String time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(date.longValue() * 1000));
		String screen = Screen.settle(activity);
		assertTrue(screen, screen.contains("drawer: Last update: " + time));
	}
}
