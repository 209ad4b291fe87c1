/*
 * Tests the font settings pages. A #SetFont link must store the font under settings.font, rebuild
 * the shown pages and keep the value across a restart. A page with a data url must show the stored
 * font. Values are read as a page reads them, through getEnvValue of the first HtmlView on screen.
 */
package com.ralnotor.troposphere;

import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONObject;
import org.junit.Test;

import stubs.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class FontSettingsTest extends AppTest {
	@Test
	public void chosenFontIsStoredPagesAreBuiltAnewAndItIsKeptAcrossARestart() throws Exception {
		launch();
		HtmlView home = htmlViews().get(0);
		String settings = tap("fonts/settings.json");
		assertTrue(settings, settings.contains("html: Back Font\nhtml: Choose a font Georgia Helvetica"));
		assertEquals("the configured default", "Georgia", new JSONObject(envValue("settings.font")).get("name"));
		tap("#SetFont?name=Helvetica&size=16&is_serif=false");
		assertTrue(back().contains("Welcome to Troposphere"));
		// A different view object shows that the home page was built again after the change.
		assertNotSame("the page shown next is built anew", home, htmlViews().get(0));

		restart();
		// After the restart, the stored value has the link's fields, with size kept as a string
		// and is_serif as a boolean.
		assertEquals(new JSONObject("name", "Helvetica", "size", "16", "is_serif", false),
				new JSONObject(envValue("settings.font")));
	}

	@Test
	public void aSettingsPageWithADataUrlShowsTheStoredFont() throws Exception {
		launch();
		tap("fonts/settings.json");
		tap("#SetFont?name=Helvetica&size=16&is_serif=false");
		String current = tap("current.json");
		assertTrue(current, current.contains("html: Back Font\nhtml: Current font Helvetica 16 Choose another"));
	}

	/** As a page reads it: Tropo.getEnvValue of an HtmlView on the screen. */
	private static String envValue(String path) {
		return htmlViews().get(0).getEnvValue(path);
	}

	private static List<HtmlView> htmlViews() {
		List<HtmlView> views = new ArrayList<HtmlView>();
		Screen.collect(Screen.roots().get(0), views);
		return views;
	}
}
