/*
 * Checks the inbox badge: the inbox fetched at launch counts two unread, visiting a pushed page
 * lowers it to one, that mark survives a restart, and mark_read with both ids clears it.
 */
package com.ralnotor.troposphere;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class PushInboxTest extends AppTest {
	@Test
	public void inboxFetchedAtLaunchBadgesUnreadAndAVisitLowersIt() throws Exception {
		String home = launch();
		assertTrue(home, home.contains("text: Inbox (2)"));
		String page = tap("http://live.content.example/app/1.3/pages/push/guideline.json");
		assertTrue(page, page.contains("html: Blood pressure screening"));
		assertTrue(page, page.contains("text: Inbox (1)"));
		String again = restart();
		assertTrue("the stored inbox keeps its visited mark", again.contains("text: Inbox (1)"));
	}

	@Test
	public void markReadClearsTheBadge() throws Exception {
		assertTrue(launch().contains("text: Inbox (2)"));
		String screen = tap("action://pushinbox/mark_read?params=%7B%22ids%22%3A%5B%22101%22%2C%22102%22%5D%7D");
		// With nothing unread the count in brackets goes and the label stands alone.
		assertTrue(screen, screen.contains("text: Inbox\n"));
	}
}
