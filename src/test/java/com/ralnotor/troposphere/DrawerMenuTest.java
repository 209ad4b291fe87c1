package com.ralnotor.troposphere;

import org.junit.Test;

import stubs.Screen;

import static org.junit.Assert.assertTrue;

public class DrawerMenuTest extends AppTest {
	@Test
	public void drawerItemClickShowsItsPageWithTheItemSelected() throws Exception {
		String home = launch();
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
		screen = tap("http://troposphere/track_message?message=basement_menu.set_badge&params=%7B%22item_name%22%3A%22guides%22%2C%22text%22%3A%222%22%7D");
		assertTrue(screen, screen.contains("drawer: Guidelines #333333\ndrawer: 2 #FFFFFF\n"));
	}
}
