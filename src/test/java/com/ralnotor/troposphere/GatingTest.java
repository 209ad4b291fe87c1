/*
 * Tests gated pages. Until sign-in, opening one shows a gating modal sized to 90% of its parent,
 * and Cancel, the Back key or the Back link return to the page before it; after sign-in the page
 * opens. On a tablet, a touch outside the modal closes it.
 */
package com.ralnotor.troposphere;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.Screen;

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
		// The modal is 90% of its parent in each direction, in integer arithmetic; for example, a
		// parent 480 wide gives a modal 432 wide.
		assertEquals(parent.getWidth() * 90 / 100, modal.getWidth());
		assertEquals(parent.getHeight() * 90 / 100, modal.getHeight());
		String cancelled = tap("#Cancel");
		assertFalse(cancelled, cancelled.contains("Members only"));

		signIn();
		String passed = tap(GATED);
		assertTrue(passed, passed.contains("html: Members' guide Dosing tables for members."));
		assertFalse(passed, passed.contains("Members only"));
	}

	@Test
	public void backFromTheGateShowsThePageBeforeTheGatedOne() throws Exception {
		String home = launch();
		tap(GATED);
		assertEquals("the Back key", home, back());
		tap(GATED);
		// Both the Back key and the gate's own Back link must return exactly to the home screen
		// text.
		assertEquals("the gate's Back link", home, tap("#Back"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletATouchBesideTheGateClosesIt() throws Exception {
		launch();
		assertTrue(tap(GATED).contains("html: Members only"));
		// Root 1 is the gate's dialog window; a down and up at (2, 2) touch its corner, beside the
		// modal.
		View root = Screen.roots().get(1);
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		String closed = Screen.settle(activity);
		assertFalse(closed, closed.contains("-- window 1 --"));
	}
}
