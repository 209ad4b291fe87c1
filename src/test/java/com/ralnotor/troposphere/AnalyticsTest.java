/*
 * Tests that navigation and tracked-message links reach analytics. Evidence comes from log lines
 * under one SDK's tag and from the hits that StubServer records. Because the hits are sent from
 * the SDK's own thread, hit polls for them. The tests check the session, page-view and event log
 * lines, the page names reported for each page, that one message's params do not carry into the
 * next, and the campaign code a launch intent stores.
 */
package com.ralnotor.troposphere;

import android.content.Intent;

import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Environment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AnalyticsTest extends AppTest {
	private static final String PAGES = "http://live.content.example/app/1.3/pages/";
	/**
	 * Tracked-message link; each test appends its params as URL-encoded JSON.
	 */
	private static final String RATE = "http://troposphere/track_message?message=guide.rated&params=";

	/** The analytics hit of that pageName, waited for (the SDK sends from its own thread); null if none came. */
	private static Map<String, String> hit(String pageName) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, so it waits about 10 seconds before returning null.
		for (int i = 0; i < 100; i++) {
			for (Map<String, String> hit : StubServer.hits()) {
				if (pageName.equals(hit.get("pageName"))) {
					return hit;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void flurrySessionPageViewAndEventFromATrackedMessage() throws Exception {
		launch();
		tap(PAGES + "analytics/index.json");
		tap(RATE + "%7B%22guide%22%3A%22Hypertension%22%2C%22stars%22%3A%225%22%7D");
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			log.add(item.msg);
		}
		// Each expected line must match the logged message exactly; the rated event lists the
		// params taken from the link.
		assertTrue(log.toString(), log.contains("onStartSession FLURRY-AHRQMM"));
		assertTrue(log.toString(), log.contains("onPageView"));
		assertTrue(log.toString(), log.contains("logEvent Analytics page {}"));
		assertTrue(log.toString(), log.contains("logEvent Guide rated {guide=Hypertension, stars=5}"));
	}

	@Test
	public void siteCatalystReportsEachPageUnderItsOwnName() throws Exception {
		// Hits are cleared first, so only this test's hits are searched.
		StubServer.hits().clear();
		launch();
		tap(PAGES + "analytics/index.json");
		tap("../second.json");
		// The home and second pages report under their full URLs, and the analytics page reports
		// under the name "Analytics".
		for (String name : new String[] {PAGES + "home.json", "Analytics", PAGES + "second.json"}) {
			assertNotNull(name + " in " + StubServer.hits(), hit(name));
		}
	}

	@Test
	public void aMessagesExtrasDoNotCarryIntoTheNextEvent() throws Exception {
		launch();
		tap(RATE + "%7B%22guide%22%3A%22Hypertension%22%2C%22stars%22%3A%225%22%7D");
		// Hits from the first rating are cleared, so hit finds the second rating's hit.
		StubServer.hits().clear();
		tap(RATE + "%7B%22guide%22%3A%22Asthma%22%7D");
		Map<String, String> hit = hit("guide.rated");
		assertEquals("Asthma", hit.get("prop2"));
		// The second hit must carry its own guide and none of the first message's stars param.
		assertFalse(hit.toString(), hit.containsKey("stars"));
	}

	@Test
	public void campaignCodeOfTheLaunchIsStoredForAYearAndPublished() throws Exception {
		// Kept in seconds, to match the stored expires field.
		long now = System.currentTimeMillis() / 1000;
		launch(new Intent().putExtra("cc", "spring24").putExtra("cs", "newsletter"));
		// The launch intent's cc and cs extras become the campaign.code and campaign.source
		// environment values.
		assertEquals("spring24", Environment.getInstance().search("campaign.code"));
		assertEquals("newsletter", Environment.getInstance().search("campaign.source"));
		JSONObject stored = new JSONObject(WebCache.getInstance()
				.get("http://localstorage/sitecatalyst/campaign_codes_from_past_year").getData());
		JSONObject code = stored.getJSONArray("campaign_codes").getJSONObject(0);
		assertEquals("spring24", code.getString("code"));
		// The expiry must be the launch time plus 31556952 seconds (365.2425 days), within 60
		// seconds.
		assertTrue(code.toString(), Math.abs(code.getInt("expires") - now - 31556952) < 60);
	}
}
