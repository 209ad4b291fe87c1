/*
 * Robolectric tests of the ad features, driven through AppTest's launch, tap and back helpers and
 * checked against the screen text that Screen.settle renders. They cover the docked bottom banner
 * and per-column ad on the ads page, and reloads of the column ad, counted from log lines. They
 * also cover when the full-screen prestitial window appears, depending on Wi-Fi, activity
 * lifecycle returns and a configured ad delay.
 */
package com.ralnotor.troposphere;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.Screen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppTest {
	/**
	 * Screen text of a dialog window that holds only the ad; its presence means a prestitial is
	 * shown.
	 */
	private static final String PRESTITIAL = "-- window 1 --\ntext: Ad";

	@Test
	public void metaAdPageGetsADockedBannerAndTheColumnAdPadsItsPage() throws Exception {
		launch();
		String ads = tap("ads.json");
		assertTrue(ads, ads.contains("html: Sponsored page A banner is docked below; this column has its own ad. Reload\ntext: Ad\n"));
		// No Wi-Fi network is set up in this test, so the prestitial must not appear.
		assertFalse("no prestitial off Wi-Fi", ads.contains(PRESTITIAL));
		LayoutManager layout = activity.getNavigationManager().getLayoutManager();
		assertTrue(layout.getDockableView(LayoutManager.DOCKABLE_POSITION.BOTTOM, false).isShown());
		// Robolectric's WebView scale is 0, so only the padding call is checked, not its size.
		assertTrue(shadowOf((WebView) column()).getLastLoadedUrl().startsWith("javascript: (function () { document.body.style.paddingTop='"));

		// Leaving the page removes both its ad text and the docked banner, so the bottom dock
		// returns null.
		assertFalse(back().contains("text: Ad"));
		assertNull(layout.getDockableView(LayoutManager.DOCKABLE_POSITION.BOTTOM, false));
	}

	@Test
	public void columnAdRefreshesAndReloadsWhenItsPageIsShownAgain() throws Exception {
		launch();
		tap("ads.json");
		int loads = columnLoads();
		// Advancing the main looper by 1.1 seconds must produce at least one more column-ad load
		// line in the log.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertTrue(columnLoads() > loads);
		loads = columnLoads();
		// Showing the same page again must also reload its column ad.
		tap("ads.json");
		assertTrue(columnLoads() > loads);
	}

	@Test
	public void prestitialShowsAtLaunchOnWiFiAndSkipsOnlyTheFirstReturnAfterIt() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is marked connected before the activity is built, so the launch sees it.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		ActivityController<com.ralnotor.troposphere.ahrqmm.TroposphereActivity> app =
				Robolectric.buildActivity(com.ralnotor.troposphere.ahrqmm.TroposphereActivity.class).setup();
		activity = app.get();
		assertTrue(Screen.settle(activity).contains(PRESTITIAL));
		// Back closes the prestitial window.
		assertFalse(back().contains(PRESTITIAL));

		// The first return to the foreground after the prestitial shows no ad; the second return
		// shows it again.
		app.pause().stop().restart().start().resume();
		assertFalse(Screen.settle(activity).contains(PRESTITIAL));
		app.pause().stop().restart().start().resume();
		assertTrue(Screen.settle(activity).contains(PRESTITIAL));
	}

	@Test
	public void jumpsWithinThePrestitialDelayShowOnePrestitial() throws Exception {
		// Wi-Fi is not required and ad_delay is 10; a jump to a second page plus 10 seconds of
		// looper time must still leave one ad window and never a window 2.
		launchWithConfig("GoogleAds", "prestitial",
				new JSONObject("ad_unit", "/6499/example/prestitial", "require_wifi", false, "ad_delay", 10));
		tap("second.json");
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		String screen = Screen.settle(activity);
		assertTrue(screen, screen.contains(PRESTITIAL));
		assertFalse(screen, screen.contains("-- window 2 --"));
	}

	private static int columnLoads() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView")) {
			// Counts log messages under the AdView tag whose text mentions /column.
			n += item.msg.contains("/column") ? 1 : 0;
		}
		return n;
	}

	private static HtmlView column() {
		List<HtmlView> views = new ArrayList<HtmlView>();
		Screen.collect(Screen.roots().get(0), views);
		for (HtmlView view : views) {
			// The column is the HtmlView whose last loaded data contains "Sponsored page"; if none
			// matches, the AssertionError fails the test at this point.
			if (shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.contains("Sponsored page")) {
				return view;
			}
		}
		throw new AssertionError("no column");
	}
}
