package com.ralnotor.troposphere.core;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The pages shown, in order. Each jump gets its state here: the URL to fetch and the transition
 * to run. A link asks for a modal with the query parameter transition=modal.
 */
public class History {
	public static final String BACK_URL = "http://troposphere/history/back";
	private static final String RECENTLY_VIEWED = "http://localstorage/user/history/recently_viewed.json";

	private final ArrayList<JSONObject> states = new ArrayList<JSONObject>();
	private String channel;

	public synchronized boolean isEmpty() {
		return states.isEmpty();
	}

	/**
	 * @return the state of a jump to realUrl, or null when there is nothing to jump to (back with
	 *         no earlier page, or back from a modal, which only closes it)
	 */
	public synchronized JSONObject getJumpState(String realUrl) {
		if (BACK_URL.equals(realUrl)) {
			if (states.size() < 2 || TroposphereActivity.getActivity().getNavigationManager().getLayoutManager().isModalMode()) {
				return null;
			}
			states.remove(states.size() - 1);
			JSONObject previous = states.remove(states.size() - 1);
			JSONObject state = Utils.deepCopy(previous);
			state.put("transition", transition(LayoutManager.TRANSITION_TYPE.NORMAL, LayoutManager.TRANSITION_ANIMATION.PUSH,
					LayoutManager.TRANSITION_DIRECTION.LEFT));
			return state;
		}
		JSONObject transition;
		if ("modal".equals(Utils.parseParameters(Utils.removeFragment(realUrl)).get("transition"))) {
			transition = transition(LayoutManager.TRANSITION_TYPE.MODAL, LayoutManager.TRANSITION_ANIMATION.COVER,
					LayoutManager.TRANSITION_DIRECTION.TOP);
			transition.put("in", transition(LayoutManager.TRANSITION_TYPE.MODAL, LayoutManager.TRANSITION_ANIMATION.COVER,
					LayoutManager.TRANSITION_DIRECTION.BOTTOM));
		} else {
			transition = transition(LayoutManager.TRANSITION_TYPE.NORMAL,
					states.isEmpty() ? LayoutManager.TRANSITION_ANIMATION.FADE : LayoutManager.TRANSITION_ANIMATION.PUSH,
					LayoutManager.TRANSITION_DIRECTION.RIGHT);
		}
		return new JSONObject("url", realUrl, "transition", transition);
	}

	private static JSONObject transition(LayoutManager.TRANSITION_TYPE type, LayoutManager.TRANSITION_ANIMATION animation,
			LayoutManager.TRANSITION_DIRECTION direction) {
		return new JSONObject("type", type, "animation", animation, "direction", direction, "navbar_visible", true);
	}

	/**
	 * Records a shown page (modals are not pages of the history), its title among the recently
	 * viewed pages, and the drawer channel it belongs to.
	 */
	public void add(CacheResponse response) {
		JSONObject state = response.state;
		if (state == null || LayoutManager.isTransitionModal(state)) {
			return;
		}
		synchronized (this) {
			states.add(state);
		}
		String url = (String) state.get("url");
		String title = response.isValid() ? response.getMetadata().optString("title") : null;
		if (title != null) {
			addRecentlyViewed(title, url);
		}
		String pageChannel = getChannel(url);
		if (pageChannel != null && !pageChannel.equals(channel)) {
			channel = pageChannel;
			NotificationCenter.postNotification("history.channel_changed", "channel", channel);
		}
	}

	private static void addRecentlyViewed(String title, String url) {
		CacheResponse kept = WebCache.getInstance().get(RECENTLY_VIEWED);
		JSONArray list = kept.getStatusCode() == HttpURLConnection.HTTP_OK ? new JSONArray(kept.getStringValue()) : new JSONArray();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (url.equals(list.getJSONObject(i).optString("url"))) {
				list.remove(i);
			}
		}
		list.add(0, new JSONObject("title", title, "url", url));
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		WebCache.put(RECENTLY_VIEWED, headers, list.toString().getBytes());
	}

	/**
	 * The name of the drawer item whose jump_url is this page, if any.
	 */
	private static String getChannel(String url) {
		JSONArray items = Config.getArray("basement_menu.items");
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				if (url.equals(Utils.realUrl(Utils.getAlternativeResourceUrl(item.get("jump_url"))))) {
					return item.optString("name");
				}
			}
		}
		return null;
	}
}
