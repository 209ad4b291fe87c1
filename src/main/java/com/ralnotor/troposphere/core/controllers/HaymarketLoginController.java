/*
 * Takes part in no page display: handleJump always declines, so it acts only through the messages
 * bound in init. Both sign-in paths share signIn, and saveAccount writes both the per-id account
 * file and the Environment entry, so sign-in and reload keep the two in step. The account file is
 * keyed by the stored user id, so logout and reload both need that id to find it.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.NotificationCenter.AppMessage;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Joins the sign-in of RALNOTORLoginController to what the MyCME pages read: on general.login and
 * general.registration the account in the message ("account", the login service's answer) is kept
 * at Utils.USER_DATA_LOCATION ({"id"}) and haymarket/&lt;id&gt;/account_details.json, its paid
 * activities in Environment "haymarket_login", and haymarket.login / haymarket.registration are
 * posted; general.logout removes them and posts haymarket.logout. haymarket.reload_account_data
 * fetches the account again from account_ws and posts haymarket.user_data_change.
 */
public class HaymarketLoginController extends Controller<View> {

	public HaymarketLoginController(NavigationManager manager) {
		super(manager);
	}

	@Override
	protected void init() throws Exception {
		// Registers the annotated methods, so messages reach them only after init.
		NotificationCenter.bind(this);
		// A user kept from an earlier run gets the paid activities of the stored account.
		JSONObject account = Utils.getUserLicense();
		if (account != null) {
			setPaidActivities(account);
		}
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		// Never claims a jump; the controller works only through notifications.
		return false;
	}

	@NotificationMethod(messages = "general.login")
	public void onLogin(AppMessage message) {
		signIn(message, "haymarket.login");
	}

	@NotificationMethod(messages = "general.registration")
	public void onRegistration(AppMessage message) {
		signIn(message, "haymarket.registration");
	}

	private void signIn(AppMessage message, String notification) {
		JSONObject account = message.extra.optJSONObject("account");
		// A message without an account or an id stores nothing and posts nothing.
		if (account == null || account.get("id") == null) {
			return;
		}
		// valueOf turns a numeric id such as 42 into "42" for the stored record and the file path.
		String id = String.valueOf(account.get("id"));
		// This record holds only the id; the full account goes to the per-id file.
		Localstorage.put(Utils.USER_DATA_LOCATION, new JSONObject("id", id).toString().getBytes());
		saveAccount(id, account);
		NotificationCenter.postNotification(notification);
	}

	@NotificationMethod(messages = "general.logout")
	public void onLogout() {
		String id = Utils.getUserId(false);
		// With no stored id there is nothing to remove, and no haymarket.logout is posted.
		if (id == null) {
			return;
		}
		Localstorage.remove(accountUrl(id));
		Localstorage.remove(Utils.USER_DATA_LOCATION);
		Environment.getInstance().remove("haymarket_login");
		NotificationCenter.postNotification("haymarket.logout");
	}

	@NotificationMethod(messages = "haymarket.reload_account_data")
	public void reloadAccount() {
		final String id = Utils.getUserId(false);
		if (id == null) {
			return;
		}
		// The account_ws template is filled with the encoded id as user_id.
		final String url = renderTemplate(Config.getString(getAddress("account_ws")),
				new JSONObject("user_id", Utils.encode(id)));
		// Fetched on a new thread, so the notification is posted from that thread.
		new Thread() {
			@Override
			public void run() {
				CacheResponse response = WebCache.getInstance().get(url);
				// A failed or empty answer leaves the stored account as it was and posts nothing.
				if (response.isValid() && response.getResources() != null) {
					saveAccount(id, response.getResources());
					NotificationCenter.postNotification("haymarket.user_data_change");
				}
			}
		}.start();
	}

	private static String accountUrl(String id) {
		// reloadAccount and logout build the path the same way, so logout removes exactly the file
		// a sign-in saved.
		return String.format("http://localstorage/haymarket/%s/account_details.json", Utils.encode(id));
	}

	private static void saveAccount(String id, JSONObject account) {
		Localstorage.put(accountUrl(id), account.toString().getBytes());
		setPaidActivities(account);
	}

	private static void setPaidActivities(JSONObject account) {
		// The entry holds the paid activities and their ids, both derived from the same list.
		JSONArray paid = Utils.getPaidActivities(account);
		Environment.getInstance().put("haymarket_login",
				new JSONObject("paid_activities", paid, "paid_activity_ids", Utils.activitiesToIds(paid)));
	}
}
