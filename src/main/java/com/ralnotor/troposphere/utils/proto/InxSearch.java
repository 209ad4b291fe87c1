package com.ralnotor.troposphere.utils.proto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Searches the interactions data: {"drugs": [names], "interactions": [{"id", "drugs": [a, b],
 * "class", "title"}]}.
 */
public class InxSearch {
	private final JSONObject data;

	public InxSearch(JSONObject data) {
		this.data = data;
	}

	/**
	 * One name gives every interaction of that drug, each with "with" naming the other drug; more
	 * names give the interactions between them, "with" naming both. The template context holds
	 * "drugs" (the names) and "interactions" (id, class, title, with).
	 */
	public HashMap<String, Object> getInteractions(String[] drugNames) {
		List<String> names = Arrays.asList(drugNames);
		JSONArray found = new JSONArray();
		for (JSONObject inx : data.getJSONArray("interactions").toJSONList()) {
			JSONArray pair = inx.getJSONArray("drugs");
			String a = pair.getString(0);
			String b = pair.getString(1);
			String with = null;
			if (names.size() == 1) {
				if (a.equals(drugNames[0])) {
					with = b;
				} else if (b.equals(drugNames[0])) {
					with = a;
				}
			} else if (names.contains(a) && names.contains(b)) {
				with = a + " + " + b;
			}
			if (with != null) {
				found.put(new JSONObject("id", inx.get("id"), "class", inx.getString("class"),
						"title", inx.getString("title"), "with", with));
			}
		}
		JSONArray drugs = new JSONArray();
		for (String name : drugNames) {
			drugs.put(name);
		}
		return new JSONObject("drugs", drugs, "interactions", found);
	}
}
