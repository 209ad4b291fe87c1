/*
 * Checks start-up: the first page's template filled from its data next to inline HTML, the config
 * fetched over TLS, and the config error when the config cannot be reached.
 */
package com.ralnotor.troposphere;

import org.junit.Test;

import stubs.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
	@Test
	public void firstPageShowsTemplateFilledFromItsDataBesideInlineHtml() throws Exception {
		String screen = launch();
		assertTrue(screen, screen.contains("html: Welcome to Troposphere Guides and tools for clinicians. Guidelines Drug interactions Courses"));
		assertTrue(screen, screen.contains("html: Start here Second page"));
	}

	@Test
	public void configComesOverTls() throws Exception {
		launch();
		assertTrue(StubServer.tlsPaths().toString(), StubServer.tlsPaths().contains("config.example/app/1.3/config/troposphere.json"));
	}

	@Test
	public void unreachableConfigShowsTheConfigError() throws Exception {
		String config = "config.example/app/1.3/config/troposphere.json";
		// Marks the config path as down for this test only; finally removes it so other tests
		// reach the config.
		StubServer.downPaths().add(config);
		try {
			String screen = launch();
			assertTrue(screen, screen.contains("configuration could not be loaded"));
			assertFalse(screen, screen.contains("Welcome"));
			// Sent straight to the navigation manager; with no config the app has made no
			// controllers and must ignore it.
			activity.getNavigationManager().handleUrl("http://live.content.example/app/1.3/pages/second.json");
			assertFalse("jumps before the controllers are made are ignored", stubs.Screen.settle(activity).contains("Second page"));
		} finally {
			StubServer.downPaths().remove(config);
		}
	}
}
