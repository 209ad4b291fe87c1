/*
 * Tests the full-screen slideshow that opens as window 1 over the page: the URL fragment number
 * picks the first image shown, and swipes move between the three images. Done closes it, and
 * tapping the indicator hides or shows the bars. The third image is missing, so it shows the error
 * title and an error drawable.
 */
package com.ralnotor.troposphere;

import android.widget.ImageView;

import com.ralnotor.troposphere.views.SlideshowView;

import org.junit.Test;

import stubs.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SlideshowTest extends AppTest {
	private static final String PAGE = "http://live.content.example/app/1.3/pages/slideshow/index.json";

	/**
	 * true swipes to the next image, false to the previous one.
	 */
	private String swipe(boolean left) throws InterruptedException {
		Screen.swipe(left);
		return Screen.settle(activity);
	}

	@Test
	public void opensFullScreenAtTheImageNumberedAndSwipesToTheOthers() throws Exception {
		launch();
		String second = tap(PAGE + "#2");
		assertTrue(second, second.contains("-- window 1 --\ntext: 2 of 3\ntext: Done\ntext: Green\ntext: The second placeholder image\n"));
		String third = swipe(true);
		assertTrue("the missing image shows the error title", third.contains("-- window 1 --\ntext: 3 of 3\ntext: Done\ntext: Page not found\n"));
		// roots().get(1) is the slideshow window above the main one.
		SlideshowView slideshow = Screen.roots().get(1).findViewById(R.id.slideshow);
		assertNotNull("and the error image", ((ImageView) slideshow.getChildAt(0)).getDrawable());
		// Two swipes back from the third image reach the first.
		swipe(false);
		String first = swipe(false);
		assertTrue(first, first.contains("-- window 1 --\ntext: 1 of 3\ntext: Done\ntext: Red\ntext: The first placeholder image\n"));
	}

	@Test
	public void doneClosesTheSlideshow() throws Exception {
		String home = launch();
		assertTrue(tap(PAGE).contains("-- window 1 --\ntext: 1 of 3\ntext: Done\n"));
		Screen.click("Done");
		assertEquals(home, Screen.settle(activity));
	}

	@Test
	public void closingWhileTheBarsSlideLeavesTheNextSlideshowWorking() throws Exception {
		String home = launch();
		tap(PAGE);
		// Closing while the bars slide must not break the next slideshow: on the second opening
		// one tap hides the bars and the next brings them back before Done.
		tapIndicator();
		Screen.click("Done");
		assertEquals("closed while the bars slide out", home, Screen.settle(activity));
		tap(PAGE);
		tapIndicator();
		String hidden = Screen.settle(activity);
		assertFalse(hidden, hidden.contains("text: Done"));
		tapIndicator();
		Screen.click("Done");
		assertEquals("closed while the bars slide back in", home, Screen.settle(activity));
	}

	private static void tapIndicator() {
		Screen.roots().get(1).findViewById(R.id.tap_notifier).performClick();
	}
}
