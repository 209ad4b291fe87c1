package com.ralnotor.troposphere;

import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.views.HtmlView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FontSettingsTest extends AppTest {
	@Test
	public void chosenFontIsStoredAppliedAndKeptAcrossARestart() throws Exception {
		launch();
		assertTrue(tap("fonts/sample.json").contains("html: Reading sample Shown in Georgia (serif)"));
		tap("settings.json");
		tap("#SetFont?name=Helvetica&size=16&is_serif=false");
		String sample = back();
		assertTrue("the page is built anew: " + sample, sample.contains("html: Reading sample Shown in Helvetica Font"));

		restart();
		assertEquals("{\"name\":\"Helvetica\",\"size\":\"16\",\"is_serif\":false}", envValue("settings.font"));
	}

	/** A new process: the app's run-time state is dropped, its storage kept. */
	private void restart() throws Exception {
		activity.finish();
		for (String name : new String[] {"instance"}) {
			Field field = Environment.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		Field observers = NotificationCenter.class.getDeclaredField("observers");
		observers.setAccessible(true);
		((Map<?, ?>) observers.get(null)).clear();
		launch();
	}

	/** As a page reads it: Tropo.getEnvValue of an HtmlView on the screen. */
	private static String envValue(String path) {
		List<HtmlView> views = new ArrayList<HtmlView>();
		Screen.collect(Screen.roots().get(0), views);
		return views.get(0).getEnvValue(path);
	}
}
