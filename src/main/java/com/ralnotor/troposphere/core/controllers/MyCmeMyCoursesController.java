package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController
public class MyCmeMyCoursesController extends
		AsynchronousController<IndicatorContainer> {

	/**
	 * Picks which saved list the listing shows, which menu flag is set, and whether the nav bar
	 * gets an Edit button.
	 */
	enum VIEW_MODE {
		IN_PROGRESS, PAID, BOOKMARKED
	};

	/**
	 * When true, the listing is rendered with edit_mode set, and module links are first tried as
	 * deletions; #Edit and #StopEdit links toggle it.
	 */
	private boolean editMode;
	private HtmlView mainView;
	private HtmlView menuView;
	private HtmlView navbarView;
	/**
	 * The current tab, read by renderNavBar, renderMenu and processUrl and changed only by
	 * setMode.
	 */
	private VIEW_MODE mode;

	public MyCmeMyCoursesController(NavigationManager nm) {
		super(nm, "application/x-mycme-mycourses+json");
	}

	@Override
	public void init() throws Exception {
		NotificationCenter.bind(this);
	}

	@Override
	protected void createView() {
		view = (IndicatorContainer) TroposphereActivity.getActivity()
				.getLayoutInflater().inflate(R.layout.courses, null);

		mainView = (HtmlView) view.findViewById(R.id.html);
		mainView.setController(this).setHasIndicator(true);

		menuView = (HtmlView) view.findViewById(R.id.menu);
		menuView.setController(this).setScrollEnabled(false);

		navbarView = (HtmlView) view.findViewById(R.id.navbar);
		navbarView.setController(this).setScrollEnabled(false);
		// Hidden when the resources name no nav bar template.
		if (resources.search("nav_bar.template") == null) {
			navbarView.setVisibility(View.GONE);
		}

		view.showIndicator();

		// Starts on the in-progress tab, but a #Bookmarked or #Paid fragment on the base URL
		// overrides this before the first render.
		this.editMode = false;
		this.mode = VIEW_MODE.IN_PROGRESS;
		setMode(baseUrl);
	}

	@Override
	public void destroyResources() {
		super.destroyResources();
		this.view = null;
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		if (!checkLink(response)) {
			return false;
		}
		handleResources();
		manager.getLayoutManager().setMainView(view);
		return true;
	}

	/**
	 * Each request is registered under a friendly name so that resourceDownloaded and
	 * getAsyncState can find it. The user_data request is added only for a known user, so
	 * getPaidActivities has to cope with it being absent.
	 */
	public void handleResources() {

		String navbarTemplateUrl = Utils.realUrl(
				resources.searchString("nav_bar.template"), baseUrl);
		String courseListingTemplateUrl = Utils.realUrl(
				resources.searchString("course_listing.template"), baseUrl);
		String menuTemplateUrl = Utils.realUrl(
				resources.searchString("menu.template"), baseUrl);

		if (navbarTemplateUrl != null)
			addAsynchronousRequest(navbarTemplateUrl, "navbar");
		addAsynchronousRequest(menuTemplateUrl, "menu");
		addAsynchronousRequest(courseListingTemplateUrl, "listing");

		String userId = Utils.getUserId(true);
		if (userId != null) {
			String accountUpdateWs = resources.searchString("account_update_ws");
			// The account web service URL is a template filled in with user_id.
			accountUpdateWs = renderTemplate(accountUpdateWs, new JSONObject(
					"user_id", userId));
			addAsynchronousRequest(accountUpdateWs, "user_data");
		}

		downloadAdditionalResources();
	}

	@Override
	protected synchronized void resourceDownloaded(CacheResponse response) {
		super.resourceDownloaded(response);

		// The listing is not rendered here; resourcesDownloaded renders it only once its template
		// and the optional user_data are both in.
		if (isFriendlyNameOfUrl("navbar", response.getURL()))
			renderNavBar();
		else if (isFriendlyNameOfUrl("menu", response.getURL()))
			renderMenu();
	}

	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		renderViewPart(this.mode);
	}

	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		this.view = null;
		this.navbarView = null;
		this.menuView = null;
		this.mainView = null;
	}

	@Override
	public void processUrl(String url) {

		// Module links change local state (tab, edit mode, deletions) and rerender off the calling
		// thread; every other link is course navigation.
		if (url.startsWith("http://module")) {
			// spawn new thread to handle rendering
			new RenderThread(url).start();

		} else {

			// The notification carries the course id parsed from the link, and paid-tab opens post
			// nothing.
			switch (mode) {
			case BOOKMARKED:
				NotificationCenter.postNotification(
						"mycme_my_courses.my_queue_open", "activity_id",
						getCourseId(url));
				break;

			case IN_PROGRESS:
				NotificationCenter.postNotification(
						"mycme_my_courses.in_progress_open", "activity_id",
						getCourseId(url));
				break;

			default:
				break;
			}

			super.processUrl(url);
		}

	}

	private String getCourseId(String url) {
		Pattern pattern = Pattern.compile(".*?(\\d+).json");
		Matcher matcher = pattern.matcher(url);

		return matcher.matches() ? matcher.group(1) : null;
	}

	private void renderNavBar() {

		HashMap<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("title",
				Config.getString(getAddress("lang.label.my_courses")));

		// no edit button if paid courses
		if (mode != VIEW_MODE.PAID) {
			HashMap<String, Object> rightButton = new HashMap<String, Object>();
			rightButton.put("label", Config
					.getString(getAddress(editMode ? "lang.label.done"
							: "lang.label.edit")));
			// The button flips edit mode: it links to #Edit while browsing and to #StopEdit while
			// editing, with the labels Edit and Done to match.
			rightButton.put("url", "tropo://module/"
					+ (editMode ? "#StopEdit" : "#Edit"));
			ctx.put("right_button", rightButton);
		}

		// Reads the template stored under the navbar name, so this must only run after that
		// download.
		String template = (String) getAsyncState("navbar").value;
		String html = renderTemplate(template, ctx);

		navbarView.loadDataWithBaseUrl(baseLocation, html);
	}

	private void renderMenu() {
		HashMap<String, Object> ctx = new HashMap<String, Object>();

		// Exactly one listing flag is set, marking the current tab for the menu template.
		switch (mode) {
		case IN_PROGRESS:
			ctx.put("in_progress_listing", true);
			break;

		case PAID:
			ctx.put("paid_listing", true);
			break;

		case BOOKMARKED:
			ctx.put("bookmarked_listing", true);
			break;
		}

		String template = (String) getAsyncState("menu").value;
		String html = renderTemplate(template, ctx);
		menuView.loadDataWithBaseUrl(baseLocation, html);
	}

	/**
	 * Handles links such as .../#DeleteFromBookmarked/42, where the last path segment is the
	 * course id; that course is removed from the matching local-storage list and the list is
	 * written back. Returns the list deleted from, or null when the link is not a deletion, so the
	 * caller can fall through to a normal mode change.
	 */
	private VIEW_MODE deleteFrom(String url) {

		VIEW_MODE deletedFrom = null;

		if (url.contains("#DeleteFrom")) {
			String courses_url_part = null;

			// deletedFrom contains the deleted element type
			if (url.contains("DeleteFromBookmarked")) {
				deletedFrom = VIEW_MODE.BOOKMARKED;
				courses_url_part = "bookmarked";
			} else if (url.contains("DeleteFromPaid")) {
				deletedFrom = VIEW_MODE.PAID;
				courses_url_part = "paid";
			} else if (url.contains("DeleteFromInProgress")) {
				deletedFrom = VIEW_MODE.IN_PROGRESS;
				courses_url_part = "in_progress";
			}

			try {

				String user_id = Utils.getUserId();
				String dataUrl = "http://localstorage/mycme/user/"
						+ (user_id == null ? "anonymous" : user_id) + "/"
						+ courses_url_part;

				CacheResponse dataResponse = WebCache.getInstance().get(dataUrl);

				// A failed read is shown in the error handler and nothing is deleted.
				if (dataResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
					// The text after the last slash must be an integer such as 42; otherwise
					// parsing throws and the catch block reports the failure.
					int cid = Integer.parseInt(url.substring(url
							.lastIndexOf('/') + 1));
					ArrayList<Object> courses = Utils.json2list(dataResponse
							.getStringValue());

					for (Object course : courses) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> courseMap = (HashMap<String, Object>) course;
						// Ids are compared as ints, and only the first match is removed. The loop
						// breaks right after the removal, so iteration never continues over the
						// changed list.
						if (((Integer) courseMap.get("Id")).intValue() == cid) {
							courses.remove(course);
							byte[] data = Utils.list2json(courses).toString()
									.getBytes();
							HashMap<String, String> headers = new HashMap<String, String>(
									1);
							headers.put("Content-Type", "application/json");
							WebCache.put(dataUrl, headers, data);
							break;
						}
					}
				} else
					showInErrorHandler(dataResponse);

			} catch (Exception e) {
				// Any failure, such as a non-integer id or an Id field that is not an Integer, is
				// shown as status 599 for the clicked URL.
				showInErrorHandler(new CacheResponse(url, null, 599));
			}
		}

		return deletedFrom;
	}

	/**
	 * The fragments are checked in this order, and a URL with none of them leaves the current mode
	 * unchanged.
	 */
	private void setMode(String url) {
		if (url.contains("#InProgress")) {
			mode = VIEW_MODE.IN_PROGRESS;
		} else if (url.contains("#Bookmarked")) {
			mode = VIEW_MODE.BOOKMARKED;
		} else if (url.contains("#Paid")) {
			mode = VIEW_MODE.PAID;
		}
	}

	/**
	 * A URL with neither fragment leaves editMode as it is; #StopEdit does not contain #Edit, so
	 * the two checks never overlap.
	 */
	private void setEditMode(String url) {
		if (url.contains("#Edit")) {
			editMode = true;
		} else if (url.contains("#StopEdit")) {
			editMode = false;
		}
	}

	/**
	 * Renders the listing for the given tab, which can differ from mode when a deletion rerenders
	 * the list it changed. The in-progress and bookmarked lists come from local storage and pass
	 * through processMyCMECoursesList into CMEs, while the paid tab uses user_data instead. A
	 * failed storage read leaves CMEs unset, and the method always returns true.
	 */
	private boolean renderViewPart(VIEW_MODE mode) {
		HashMap<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("edit_mode", editMode);

		String courses_url_part = null;

		switch (mode) {
		case IN_PROGRESS:
			ctx.put("in_progress_listing", true);
			courses_url_part = "in_progress";
			NotificationCenter
					.postNotification("mycme_my_courses.in_progress_view");
			break;

		case PAID:
			ctx.put("paid_listing", true);
			ctx.put("paid_activities", getPaidActivities());
			break;

		case BOOKMARKED:
			ctx.put("bookmarked_listing", true);
			courses_url_part = "bookmarked";
			NotificationCenter
					.postNotification("mycme_my_courses.my_queue_view");
			break;
		}

		String user_id = Utils.getUserId();
		if (courses_url_part != null) {
			String dataUrl = "http://localstorage/mycme/user/"
					+ (user_id == null ? "anonymous" : user_id) + "/"
					+ courses_url_part;
			CacheResponse dataResponse = WebCache.getInstance().get(dataUrl);

			if (dataResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
				JSONArray courses = Utils.json2list(dataResponse
						.getStringValue());

				courses = Utils.processMyCMECoursesList(courses, false, false);

				ctx.put("CMEs", courses);
			}
		}

		String template = (String) getAsyncState("listing").value;
		String html = renderTemplate(template, ctx);
		mainView.loadDataWithBaseUrl(baseLocation, html);
		return true;
	}

	/**
	 * Runs one module link off the calling thread; the constructor shows the indicator before the
	 * thread starts.
	 */
	private final class RenderThread extends Thread {
		private final String url;

		public RenderThread(String url) {
			this.url = url;
			view.showIndicator();
		}

		@Override
		public void run() {
			try {
				// In edit mode, a deletion link only rerenders the list it changed and keeps the
				// tab, edit mode and nav bar as they are.
				if (editMode) { // we are in edit mode
					VIEW_MODE deleted = deleteFrom(url);
					if (deleted != null) {
						renderViewPart(deleted);
						return;
					}
				}

				// Edit mode is updated before renderNavBar so that the button label follows the
				// new state.
				setEditMode(url);
				setMode(url);

				renderViewPart(mode);
				renderNavBar();
			} catch (Exception e) {
				Logger.error("Unable to render view", e);
			}
		}
	}

	/**
	 * Returns null when user_data was never requested (no user id) or has not arrived.
	 */
	private JSONArray getPaidActivities() {
		AsyncState state = getAsyncState("user_data");
		if (state == null || state.value == null) {
			return null;
		}

		JSONObject userData = (JSONObject) state.value;
		return Utils.getPaidActivities(userData);
	}

	/**
	 * After login or registration, each of the three lists is moved from the anonymous slot to the
	 * user's slot.
	 */
	@NotificationMethod(messages = { "haymarket.login", "haymarket.registration" })
	public void copyCourses() {
		String userId = Utils.getUserId();
		String[] urlParts = new String[] { "paid", "bookmarked", "in_progress" };

		for (String urlPart : urlParts) {
			copyCourse(userId, urlPart);
		}
	}

	/**
	 * The anonymous list is copied only when the user has no list yet (404) and the anonymous read
	 * returns OK, so an existing user list is not overwritten. The finally block deletes the
	 * anonymous list in every case, including the early return.
	 */
	private void copyCourse(String userId, String urlPart) {
		WebCache cache = WebCache.getInstance();
		String userDataUrl = "http://localstorage/mycme/user/" + userId + "/"
				+ urlPart;
		String anonymousDataUrl = "http://localstorage/mycme/user/anonymous/"
				+ urlPart;
		try {
			CacheResponse userDataResponse = cache.get(userDataUrl);
			if (userDataResponse.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND) {
				return;
			}
			CacheResponse anonymousDataResponse = cache.get(anonymousDataUrl);
			if (anonymousDataResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
				WebCache.put(userDataUrl, new HashMap(),
						anonymousDataResponse.getData());
			}
		} finally {
			cache.delete(anonymousDataUrl);
		}
	}
}
