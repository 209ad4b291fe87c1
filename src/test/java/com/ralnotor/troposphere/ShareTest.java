/*
 * Checks the share URL: it starts a chooser titled Share with, wrapping a plain-text send intent.
 * That intent's text is the title and the URL joined by a space, or the URL alone when no title is
 * given.
 */
package com.ralnotor.troposphere;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTest {
	private static final String SHARE = "http://troposphere/share?url=http%3A%2F%2Flive.content.example%2Fapp%2F1.3%2Fpages%2Fhome.json";

	@Test
	public void shareSheetGetsTheTitleAndUrlOrTheUrlAlone() throws Exception {
		launch();
		tap(SHARE + "&title=Troposphere");
		assertEquals("Troposphere http://live.content.example/app/1.3/pages/home.json", sharedText());
		tap(SHARE);
		assertEquals("http://live.content.example/app/1.3/pages/home.json", sharedText());
	}

	/**
	 * Takes the next started activity, so each share must be checked before the next one is
	 * tapped.
	 */
	private String sharedText() {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}
}
