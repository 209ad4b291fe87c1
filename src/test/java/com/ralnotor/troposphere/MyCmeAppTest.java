package com.ralnotor.troposphere;

import com.ralnotor.troposphere.utils.NotificationCenter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Screen;

/**
 * Steps the MyCME tests share: hearing the app's messages.
 */
public abstract class MyCmeAppTest extends AppTest {
	protected static final String MYCME = "http://live.content.example/app/1.3/mycme/";
	/** Each message heard, as its name followed by its extra. */
	protected final List<String> heard = new CopyOnWriteArrayList<>();

	protected void listen(String... messages) throws NoSuchMethodException {
		for (String message : messages) {
			NotificationCenter.addObserver(this, message, "hear");
		}
	}

	public void hear(NotificationCenter.AppMessage message) {
		heard.add(message.name + message.extra);
	}

	/** Lets the app run on while the screen still shows the text (a slow answer). */
	protected String settleWhile(String text) throws InterruptedException {
		String screen = Screen.settle(activity);
		for (int i = 0; i < 10 && screen.contains(text); i++) {
			screen = Screen.settle(activity);
		}
		return screen;
	}
}
