/*
 * Shows one course's overview page with a nav bar that carries a back button and the course
 * progress, and lets the user toggle the course in a bookmark list kept in local storage.
 * handleJump formats the course dates and builds overviewContext from resources, then downloads
 * the nav bar and overview templates and renders each one as it arrives. overviewContext is the
 * shared state: updateState refreshes it, render reuses the cached template, and #ToggleBookmark
 * links and login, registration or logout notifications rerender through it.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.BasicHtmlLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

@TroposphereController
public class MyCmeOverviewController extends
		AsynchronousController<BasicHtmlLayout> {

	/**
	 * Null when the config has no nav bar template; createView then hides the nav bar and
	 * handleResources skips its request.
	 */
	private String navBarTemplateURL;
	private String overviewTemplateURL;
	/**
	 * The template context for the overview page, kept across renders and cleared only by
	 * cancelDownloadingResources.
	 */
	private final JSONObject overviewContext = new JSONObject();

	public MyCmeOverviewController(NavigationManager nm) {
		super(nm, "application/x-troposphere-mycmeoverview+json");
	}

	@Override
	public void init() throws Exception {
		this.navBarTemplateURL = Config.getURL(getAddress("navbar_template"));
		this.overviewTemplateURL = Config.getURL(getAddress("overview_template"));
		NotificationCenter.bind(this);
	}

	@Override
	protected void createView() {
		this.view = new BasicHtmlLayout(TroposphereActivity.getActivity(),
				this);
		if (navBarTemplateURL == null) {
			view.getNavbarView().setVisibility(View.GONE);
		} else {
			view.setNavbarHeight(Config.getString(getAddress("navbar_height")));
		}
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

	public void handleResources() {
		prepareCourse();

		if (isListed("bookmarked"))
			NotificationCenter
					.postNotification("mycme_overview.bookmarked_location_visited");

		if (navBarTemplateURL != null)
			addAsynchronousRequest(navBarTemplateURL, "navbar");
		addAsynchronousRequest(overviewTemplateURL, "template");
		downloadAdditionalResources();
	}

	@Override
	protected synchronized void resourceDownloaded(CacheResponse response) {
		// Any response other than the nav bar template is treated as the overview template.
		if (response.getURL().equals(navBarTemplateURL)) {
			JSONObject navbarCtx = new JSONObject(
					"title",
					Config.getString(getAddress("lang.label.course_overview")),
					"left_button",
					new JSONObject("label", Config
							.getString(getAddress("lang.label.back")),
							"style", "back", "url",
							"http://troposphere/history/back"));

			// Progress is added only when it is known, so the template can leave out the progress
			// bar.
			Number progress = Utils.getMyCmeCourseProgress(resources
					.getInt("Id"));
			if (progress != null) {
				navbarCtx.put("Progress", new JSONObject("Amount", progress));
			}

			String template = response.getStringValue();
			String html = renderTemplate(template, navbarCtx);
			view.getNavbarView().loadDataWithBaseUrl(baseLocation, html);
		} else {
			String html = renderTemplate(response.getStringValue(), overviewContext);
			view.getHtmlView().loadDataWithBaseUrl(baseLocation, html);
		}
		super.resourceDownloaded(response);
	}

	/**
	 * Returns false while the overview template is still missing.
	 */
	private boolean render() {
		updateState();
		// Before the overview template is in, its arrival renders the page with this state.
		CacheResponse templateResponse = responseMap.get(overviewTemplateURL);
		if (templateResponse == null) {
			return false;
		}
		String overview = renderTemplate(templateResponse.getStringValue(), overviewContext);
		view.getHtmlView().loadDataWithBaseUrl(baseLocation, overview);		
		return true;
	}

	private void prepareCourse() {
		JSONObject overview = resources.getJSONObject("Overview");

		// The dates arrive in seconds, and the long literal makes the product a long, so
		// 2000000000 s becomes 2000000000000 ms instead of overflowing an int.
		long publishDate = overview.getInt("PublishDate") * 1000L;
		overview.put("PublishDateFormatted", Utils.formatDate(publishDate));

		long expirationDate = overview.getInt("ExpirationDate") * 1000L;
		overview.put("ExpirationDateFormatted", Utils.formatDate(expirationDate));
		
		updateState();
	}
	
	/**
	 * Runs on every render so that the login flag and the list flags follow the current user.
	 */
	private void updateState() {
		Utils.processMyCMECourse(this.resources);

		// putAll only adds or overwrites keys. Keys from an earlier course stay until
		// cancelDownloadingResources clears overviewContext.
		overviewContext.putAll(this.resources);
        
        overviewContext.put("is_bookmarked", isListed("bookmarked"));
        overviewContext.put("is_logged_in", Utils.getUserId() != null);
        overviewContext.put("is_in_progress", isListed("in_progress"));
	}

	/**
	 * Toggles this course in the bookmark list of the current user, or of the anonymous slot when
	 * logged out. Entries are matched by Id using equals, so the stored Id and the Id in resources
	 * must have the same type.
	 */
	private void updateBookmarked() {
		String userId = Utils.getUserId();
		String url = "http://localstorage/mycme/user/"
				+ (userId == null ? "anonymous" : userId) + "/bookmarked";
		resourcePut(url, new ResourceUpdater() {

			public byte[] updateResource(byte[] body) {
				ArrayList<Object> bookmarkedCourses;
				// A missing, empty or unparsable list starts empty, as isListed reads it. The toggle
				// removes the course if present, otherwise inserts it at the front.
				if (body == null || body.length == 0) {
					bookmarkedCourses = new ArrayList<Object>();
				} else {
					try {
						bookmarkedCourses = (ArrayList<Object>) new JSONArray(new String(body));
					} catch (JSONException e) {
						bookmarkedCourses = new ArrayList<Object>();
					}
				}
				boolean add = true;
				for (Object item : bookmarkedCourses) {
					if (((HashMap) item).get("Id").equals(
							resources.get("Id"))) {
						bookmarkedCourses.remove(item);
						add = false;
						break;
					}
				}
				if (add) {
					// The whole resources object is stored as the bookmark entry.
					bookmarkedCourses.add(0, resources);
				}

				return Utils.list2json(bookmarkedCourses).toString().getBytes();
			}
		});
	}

	/**
	 * True when an entry with this course's Id is in the named local-storage list for the current
	 * user, or in the anonymous list when logged out. A missing, empty or unparsable list counts
	 * as not listed.
	 */
	private boolean isListed(String list) {
		boolean listed = false;

		String userId = Utils.getUserId();
		String url = "http://localstorage/mycme/user/"
				+ (userId == null ? "anonymous" : userId) + "/" + list;
		byte[] data = Localstorage.get(url);
		if (data != null && data.length != 0) {
			ArrayList<Object> courses;
			try {
				courses = new JSONArray(new String(data));
			} catch (JSONException e) {
				return listed;
			}
			for (Object item : courses) {
				if (((HashMap) item).get("Id").equals(
						resources.get("Id"))) {
					listed = true;
					break;
				}
			}
		}
		return listed;
	}

	@Override
	public void processUrl(String url) {
		// The list is read again after the toggle, and the added notification is posted only when
		// the course ends up bookmarked.
		if (url.contains("#ToggleBookmark")) {
			updateBookmarked();
			
			boolean isBookmarked = isListed("bookmarked");
			overviewContext.put("is_bookmarked", isBookmarked);
			if(isBookmarked) {
				NotificationCenter.postNotification("mycme_overview.bookmark_added");
			}
			
			render();
		} else {
			super.processUrl(url);
		}
	}

    /**
     * The user id decides which lists and which login flag apply, so the page is rerendered
     * whenever a view exists.
     */
    @NotificationMethod(messages = {"haymarket.login","haymarket.registration","haymarket.logout"})
    public void onLogin() {
        if (this.view != null) {
            render();
        }
    } 

	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		this.view = null;
		// Clearing the context drops keys left from the previous course. resources is nulled as
		// well, so updateState and isListed need a new jump before they run again.
		this.overviewContext.clear();
		this.resources = null;
	}
}
