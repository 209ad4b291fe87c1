/*
 * Tests the IDDx query page. Choosing symptom and sign values must narrow the matching diseases,
 * and tapping a disease must open its page. When the cached copy is deleted and the database
 * download fails, the database stored earlier must still answer, also after a restart on a page
 * with no images, with no spinner left visible.
 */
package com.ralnotor.troposphere;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ralnotor.troposphere.cache.WebCache;

import org.junit.Test;

import stubs.Screen;
import stubs.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IddxQueryTest extends AppTest {
	private static final String PAGE = "http://live.content.example/app/1.3/pages/iddx/index.json";
	private static final String DB = "live.content.example/app/1.3/pages/iddx/iddx.sqlite";

	private String click(String text) throws InterruptedException {
		Screen.click(text);
		return Screen.settle(activity);
	}

	private static boolean spinnerShown(View v) {
		// Depth-first search that stops at the first visible ProgressBar.
		boolean shown = v.isShown() && v instanceof ProgressBar;
		for (int i = 0; !shown && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			shown = spinnerShown(((ViewGroup) v).getChildAt(i));
		}
		return shown;
	}

	@Test
	public void chosenValuesNarrowTheDiseasesAndATappedDiseaseOpens() throws Exception {
		launch();
		String all = tap(PAGE);
		assertTrue(all, all.contains("title: IDDx\ntext: Symptom\ntext: Cough\ntext: Fever\ntext: Headache\ntext: Sign\ntext: Rash\ntext: Stiff neck\n"
				+ "text: Matching diseases\ntext: Influenza\ntext: Measles\ntext: Meningitis\n"));
		String cough = click("Cough");
		// Choosing Cough drops Meningitis; adding Rash then leaves only Measles.
		assertTrue(cough, cough.contains("text: Matching diseases\ntext: Influenza\ntext: Measles\n"));
		assertFalse(cough, cough.contains("Meningitis"));
		String rash = click("Rash");
		assertTrue(rash, rash.contains("text: Matching diseases\ntext: Measles\n"));
		assertFalse(rash, rash.contains("Influenza"));
		assertTrue(click("Measles").contains("html: Measles Disease 3."));
	}

	@Test
	public void whenTheDownloadFailsTheStoredDatabaseAnswers() throws Exception {
		launch();
		tap(PAGE);
		back();
		// With the cached copy deleted and the download failing, only the database kept from the
		// first visit can answer.
		WebCache.delete("http://" + DB);
		StubServer.downPaths().add(DB);
		try {
			String screen = tap(PAGE);
			assertTrue(screen, screen.contains("text: Matching diseases\ntext: Influenza\ntext: Measles\ntext: Meningitis\n"));
			// The server-error text must not appear.
			assertFalse(screen, screen.contains("The server did not answer"));
			restart();
			screen = tap(PAGE.replace("index", "plain"));
			assertTrue("and after a restart, on a page with no images: " + screen, screen.contains("text: Matching diseases\ntext: Influenza\ntext: Measles\ntext: Meningitis\n"));
			// No spinner may remain visible once the query has answered.
			assertFalse("the spinner goes", spinnerShown(Screen.roots().get(0)));
		} finally {
			StubServer.downPaths().remove(DB);
		}
	}
}
