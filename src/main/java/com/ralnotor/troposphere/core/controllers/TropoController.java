/*
 * Every jump rebuilds the TropoView in showPage: it parses the page, starts the column downloads
 * when there are asynchronous states, and hands the view to the layout manager. Downloads finish
 * on other threads and reach the view through callUi and onUi: one parameter renders a column, two
 * show its error. Failures carrying an older async token are dropped, so a previous page's results
 * do not land on the new one.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.TropoView;

import org.jsonmap.JSONObject;

/**
 * Shows pages of rows and columns (TropoView): each column's template, data and html are
 * downloaded and rendered into its HtmlView. As the error controller it shows the error page.
 */
public class TropoController extends AsynchronousController<TropoView> {
	private boolean errorController;

	public TropoController(NavigationManager manager) {
		super(manager, "application/x-tropo+json");
	}

	public TropoController(NavigationManager manager, String mimeType) {
		super(manager, mimeType);
	}

	@Override
	public void init(int index) throws Exception {
		// A negative index marks the error controller.
		errorController = index < 0;
		super.init(index);
	}

	@Override
	protected void createView() {
		view = new TropoView(TroposphereActivity.getActivity(), this);
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		if (errorController) {
			// The error page is a single row with the error html and no activity indicator.
			showPage(new JSONObject("subviews", new JSONObject("rows", rows(getErrorString(response)))),
					getErrorBaseUrl(), response.state);
			return true;
		}
		// Order: check the link, reuse a cached view if one fits, and only then cancel the old
		// downloads and build the new page.
		if (!checkLink(response)) {
			return false;
		}
		if (useCachedViewForResponse(response)) {
			return true;
		}
		cancelDownloadingResources();
		showPage(resources, baseLocation, response.state);
		if (isCacheable(resources)) {
			// isCacheable is true for every page here; subclasses can override it.
			cachedView = view;
		}
		return true;
	}

	private static org.jsonmap.JSONArray rows(String html) {
		org.jsonmap.JSONArray rows = new org.jsonmap.JSONArray();
		rows.put(new JSONObject("html", html, "activity_indicator", false));
		return rows;
	}

	private void showPage(JSONObject page, String base, JSONObject state) {
		// onUi skips a null view.
		view = null;
		createView();
		view.setHistoryState(state);
		JSONObject ad = (JSONObject) Utils.getFromMap("meta.ad", page);
		// A page without meta.ad gets an empty object.
		view.setAdMetadata(ad != null ? ad : new JSONObject());
		view.parse(page, base);
		// Downloads start only after parse and only when asynchronous states exist.
		if (getAsyncStates() != null) {
			downloadAdditionalResources();
		}
		showView();
	}

	protected void showView() {
		manager.getLayoutManager().setMainView(view);
	}

	protected boolean isCacheable(JSONObject resources) {
		return true;
	}

	@Override
	protected synchronized void resourceDownloaded(CacheResponse response) {
		super.resourceDownloaded(response);
		// One parameter, the URL, tells onUi to render that column.
		callUi(response.getURL());
	}

	@Override
	public void requestFailed(CacheResponse response) {
		synchronized (this) {
			// A failure from a superseded request is ignored and not counted.
			if (response.getAsyncToken() != asyncToken) {
				return;
			}
			processResponse(response);
			// A failed task counts as finished, as a downloaded one does.
			finishedTasksCount++;
		}
		// Posted outside the lock; two parameters make onUi show the error.
		callUi(response.getURL(), response);
	}

	@Override
	protected void onUi(Object... params) {
		if (view == null) {
			return;
		}
		if (params.length > 1) {
			view.setError((String) params[0], (CacheResponse) params[1]);
		} else {
			view.render((String) params[0]);
		}
	}
}
