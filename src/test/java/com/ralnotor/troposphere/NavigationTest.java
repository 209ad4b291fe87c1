/*
 * Checks page navigation: links and back, modal pages opened with transition=modal, a modal that
 * may not be dismissed, outside links handed to another app, the error page and the hud. Pages are
 * named relative to the current one when tapped through AppTest. In the screen dump, -- window 1
 * -- marks a modal above the main window.
 */
package com.ralnotor.troposphere;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import stubs.Screen;

import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTest {
	@Test
	public void linkThenBackReturnsToThePreviousPage() throws Exception {
		String home = launch();
		String second = tap("second.json");
		assertTrue(second, second.contains("html: Second page Back"));
		assertFalse(second, second.contains("Welcome"));
		assertEquals(home, back());
		// Back on the first page leaves the screen as it is instead of closing anything.
		assertEquals("with nothing to go back to, Back is dropped", home, back());
	}

	@Test
	public void modalOpensOverThePageAndItsCloseLinkClosesIt() throws Exception {
		launch();
		String modal = tap("modal.json?transition=modal");
		assertTrue(modal, modal.contains("-- window 1 --\nhtml: A modal page Close"));
		assertTrue("the page stays beneath", modal.contains("Welcome to Troposphere"));
		// Tapping this history URL closes the open modal.
		String closed = tap("http://troposphere/history/back");
		assertFalse(closed, closed.contains("-- window 1 --"));
		assertTrue(closed, closed.contains("Welcome to Troposphere"));
	}

	@Test
	public void modalThatMayNotBeDismissedHoldsOffOtherJumpsUntilClosed() throws Exception {
		launch();
		String locked = tap("locked.json?transition=modal");
		// While the locked modal is open a link changes nothing; once it is closed the same link
		// works.
		assertEquals(locked, tap("second.json"));
		String closed = tap("http://troposphere/history/back");
		assertFalse(closed, closed.contains("-- window 1 --"));
		assertTrue(tap("second.json").contains("html: Second page Back"));
	}

	@Test
	public void outsideLinkOpensOutsideTheApp() throws Exception {
		String home = launch();
		// An outside address leaves the screen unchanged and starts a VIEW intent carrying that
		// address.
		assertEquals(home, tap("http://example.org/about"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.org/about", String.valueOf(intent.getData()));
	}

	@Test
	public void missingPageShowsTheErrorPageAndBackLeavesIt() throws Exception {
		launch();
		String error = tap("missing.json");
		assertTrue(error, error.contains("html: Page not found Status 404"));
		assertTrue(back().contains("Welcome to Troposphere"));
	}

	@Test
	public void hudShowsItsTextOverThePage() throws Exception {
		launch();
		// The params value is URL-encoded JSON with text and image keys; the text shows on screen.
		String hud = tap("action://hud/show?params=%7B%22text%22%3A%22Saved%22%2C%22image%22%3A%22info%22%7D");
		assertTrue(hud, hud.contains("text: Saved"));
	}

	@Test
	public void linkTappedAfterAnActionWhileAPageLoadsWaitsForThatPage() throws Exception {
		launch();
		// Screen.tap does not settle, so the hud action and the home link arrive while the second
		// page is still loading. The home link must wait for that page, so going back from home
		// lands on the second page.
		Screen.tap("second.json");
		Screen.tap("action://hud/show?params=%7B%22text%22%3A%22Saved%22%7D");
		Screen.tap("home.json");
		Screen.settle(activity);
		String back = back();
		assertTrue(back, back.contains("html: Second page Back"));
	}
}
