package com.ralnotor.troposphere;

import android.view.View;

import com.ralnotor.troposphere.utils.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GatingTest extends AppTest {
	private static final String GATED = "http://live.content.example/app/1.3/pages/gating/members.json";

	@Test
	public void gatedPageShowsTheGatingModalUntilItsGaterIsMet() throws Exception {
		launch();
		String gated = tap(GATED);
		assertTrue(gated, gated.contains("-- window 1 --\nhtml: Members only Log in to read this page. Log in Cancel Back"));
		View modal = (View) ShadowDialog.getLatestDialog().findViewById(R.id.html).getParent();
		View parent = (View) modal.getParent();
		assertTrue(parent.getHeight() > 0 && parent.getWidth() > 0);
		assertEquals(parent.getWidth() * 90 / 100, modal.getWidth());
		assertEquals(parent.getHeight() * 90 / 100, modal.getHeight());
		String cancelled = tap("#Cancel");
		assertFalse(cancelled, cancelled.contains("Members only"));

		// Stands in for logging in (the login job's): the gater's criterion is_logged_in is met.
		Environment.getInstance().put("is_logged_in", true);
		String passed = tap(GATED);
		assertTrue(passed, passed.contains("html: Members' guide Dosing tables for members."));
		assertFalse(passed, passed.contains("Members only"));
	}
}
