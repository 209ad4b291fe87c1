/*
 * Tests the MyCME pages: home before and after signIn, the profession filter, search, bookmarks
 * and goal storage. Each test drives pages by URL and fragment taps and reads the screen dump.
 * Where it counts messages, it registers them with listen before launch so none are missed.
 */
package com.ralnotor.troposphere;

import android.content.Context;

import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;
import org.junit.Test;

import stubs.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MyCmeTest extends MyCmeAppTest {
	@Test
	public void homeListsFeaturedAndLatestThenThePurchasedAndRecommendedOnceSignedIn() throws Exception {
		listen("mycme_goal.goal_never_set");
		launch();
		String screen = tap(MYCME + "home.json");
		assertTrue(screen, screen.contains("Featured: Asthma essentials Featured: Heart failure update Latest courses Diabetes in practice Browse"));
		// The goal message is heard once, on the first home visit before sign-in.
		assertEquals(1, heard.size());
		signIn();
		screen = tap(MYCME + "home.json");
		// Once signed in, home adds purchased and recommended sections and swaps which courses sit
		// under Featured and Latest.
		assertTrue(screen, screen.contains("Purchased: Advanced lipid care Latest: Heart failure update "
				+ "Featured courses Asthma essentials Recommended for you Diabetes in practice Browse"));
	}

	@Test
	public void professionFilterLeadsBackToTheProfessions() throws Exception {
		launch();
		String screen = tap(MYCME + "find.json#Profession/1");
		// Profession 1 is Physician with two courses; the Professions link lists every profession
		// with its course count.
		assertTrue(screen, screen.contains("All Professions > Physician 2 courses: Heart failure update Diabetes in practice Specialties"));
		screen = tap("tropo://module/#Professions");
		assertTrue(screen, screen.contains("html: Physician 2 Courses Nurse 2 Courses"));
	}

	@Test
	public void searchShowsTheResultsInTheSearchPane() throws Exception {
		listen("mycme.find");
		launch();
		tap(MYCME + "search.json");
		// A trailing newline submits the search; each submit posts one mycme.find message with the
		// query in its extra.
		Screen.type("asthma\n");
		String screen = Screen.settle(activity);
		assertTrue(screen, screen.contains("html: Found 1: Asthma essentials"));
		Screen.type("zzz\n");
		screen = Screen.settle(activity);
		assertTrue(screen, screen.contains("html: No results"));
		assertEquals(2, heard.size());
		// Matched as a pattern because the extra holds other keys around search_query.
		assertTrue(heard.get(0), heard.get(0).matches("mycme\\.find\\{.*\"search_query\":\"asthma\".*"));
	}

	@Test
	public void searchTheServerCannotAnswerShowsTheErrorPage() throws Exception {
		launch();
		tap(MYCME + "search.json");
		// Submitting an empty query gives the 404 error page; opening search again afterwards
		// still works.
		Screen.type("\n");
		String screen = Screen.settle(activity);
		assertTrue(screen, screen.contains("html: Page not found Status 404"));
		screen = tap(MYCME + "search.json");
		Screen.type("asthma\n");
		screen = Screen.settle(activity);
		assertTrue(screen, screen.contains("html: Found 1: Asthma essentials"));
	}

	@Test
	public void bookmarkMovesToTheUserAndIsDeletedFromMyCourses() throws Exception {
		launch();
		tap(MYCME + "course/2001.json");
		// Bookmarking works before sign-in, and after signIn the bookmark shows in the user's
		// Bookmarked list.
		String screen = tap("#ToggleBookmark");
		assertTrue(screen, screen.contains("1.5 credits. Bookmarked. Remove bookmark"));
		signIn();
		screen = tap(MYCME + "mycourses.json#Bookmarked");
		assertTrue(screen, screen.contains("html: Bookmarked Heart failure update\n"));
		// Edit mode is entered before the delete link is tapped.
		tap("tropo://module/#Edit");
		screen = tap("tropo://module/#DeleteFromBookmarked/2001");
		assertTrue(screen, screen.contains("html: Bookmarked\n"));
		screen = tap(MYCME + "course/2001.json");
		// After the deletion the course page offers Bookmark again.
		assertTrue(screen, screen.contains("1.5 credits. Bookmark Certificate"));
	}

	@Test
	public void metGoalIsKeptUnderItsKey() throws Exception {
		launch();
		signIn();
		// Stores a goal under key 1001 through the persist URL, with the JSON encoded by
		// Utils.encode before it goes into the query.
		tap("http://troposphere/persist?json=" + Utils.encode(
				"{\"mycme_goal\":{\"1001\":{\"start_date\":1600000000,\"end_date\":2000000000,\"goal\":2}}}"));
		String screen = tap(MYCME + "home.json");
		assertTrue(screen, screen.contains("html: Goal: 2.0 of 2.0 credits (100%)"));
		// Reads back the persisted JSON: is_expired must be added inside the 1001 goal, found by
		// the dotted search path, and not at the top level.
		JSONObject kept = new JSONObject(activity.getSharedPreferences("environment", Context.MODE_PRIVATE).getString("persist", null));
		assertEquals(true, kept.search("mycme_goal.1001.is_expired"));
		assertNull(kept.get("is_expired"));
	}
}
