package com.ralnotor.troposphere;

import org.junit.After;
import org.junit.Test;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;

import java.util.HashMap;

import stubs.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CacheTest extends AppTest {
	@After
	public void online() {
		StubServer.setOffline(false);
	}

	@Test
	public void keptPagesShowWhenTheServerIsAway() throws Exception {
		String online = launch();
		StubServer.setOffline(true);
		assertEquals(online, relaunch());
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
		assertEquals(404, WebCache.getInstance().get(url).getStatusCode());
		WebCache.put(url, new HashMap<String, String>(), "[1]".getBytes());
		CacheResponse kept = WebCache.getInstance().get(url);
		assertEquals(200, kept.getStatusCode());
		assertArrayEquals("[1]".getBytes(), kept.getData());
		WebCache.delete(url);
		assertEquals(404, WebCache.getInstance().get(url).getStatusCode());
	}
}
