/*
 * Tests WebCache. Pages shown online must look the same after an offline relaunch, and files a
 * page's WebView requests must come through the cache also offline. An uncached URL fetched
 * offline must give status 599, and localstorage URLs must support put, get and delete. The @After
 * hook puts StubServer back online, so an offline test does not carry over into the next one.
 */
package com.ralnotor.troposphere;

import org.junit.After;
import org.junit.Test;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import android.webkit.WebResourceResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import stubs.Screen;
import stubs.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CacheTest extends AppTest {
	@After
	public void online() {
		StubServer.setOffline(false);
	}

	@Test
	public void keptPagesShowWhenTheServerIsAway() throws Exception {
		String online = launch();
		StubServer.setOffline(true);
		// Identical screen text shows that every page of the relaunch came from the cache.
		assertEquals(online, relaunch());
	}

	@Test
	public void pagesGetTheirCacheHostFilesThroughTheCacheAlsoOffline() throws Exception {
		launch();
		List<HtmlView> views = new ArrayList<HtmlView>();
		Screen.collect(Screen.roots().get(0), views);
		String image = "http://live.content.example/app/1.3/images/info.png";
		byte[] served = Files.readAllBytes(Paths.get("stubs/site/live.content.example/app/1.3/images/info.png"));
		// The intercepted bytes must equal the file the server serves, both before and after going
		// offline.
		assertArrayEquals(served, intercepted(views.get(0), image));
		StubServer.setOffline(true);
		assertArrayEquals(served, intercepted(views.get(0), image));
	}

	/** What the page's WebView gets for the URL, read on a WebView thread as the page loads it. */
	private static byte[] intercepted(HtmlView page, String url) throws Exception {
		// Asks the page's WebViewClient for the URL, as the WebView itself would.
		final WebResourceResponse response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, url);
		FutureTask<byte[]> read = new FutureTask<byte[]>(() -> Utils.readDataFromStream(response.getData()));
		// The stream is read on another thread, while this thread idles the main looper in 10 ms
		// steps, so anything the read waits on there can run.
		new Thread(read).start();
		while (!read.isDone()) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		return read.get();
	}

	@Test
	public void nothingKeptGivesTheErrorStatus() {
		StubServer.setOffline(true);
		CacheResponse response = WebCache.getInstance().get("http://live.content.example/app/1.3/pages/second.json");
		assertEquals(599, response.getStatusCode());
	}

	@Test
	public void localstorageUrlsArePutReadAndDeleted() {
		String url = "http://localstorage/user/test.json";
		// Before any put, a localstorage URL reads as 404.
		assertEquals(404, WebCache.getInstance().get(url).getStatusCode());
		WebCache.put(url, new HashMap<String, String>(), "[1]".getBytes());
		CacheResponse kept = WebCache.getInstance().get(url);
		assertEquals(200, kept.getStatusCode());
		assertArrayEquals("[1]".getBytes(), kept.getData());
		WebCache.delete(url);
		assertEquals(404, WebCache.getInstance().get(url).getStatusCode());
	}
}
