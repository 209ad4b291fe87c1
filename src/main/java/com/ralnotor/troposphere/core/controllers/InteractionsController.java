/*
 * Shows drug interaction screens, picked by the URL fragment: a drug list, search results for the
 * chosen drugs, or one interaction's details. handleJump stores the response's resources, location
 * and URL, picks the view type, and queues downloads whose set depends on that type.
 * resourcesDownloaded then reads those downloads by their keys and renders an HTML template into
 * the view. The viewType, drugs, location and baseUrl fields carry state from a jump into later
 * rendering and URL handling. cancelDownloadingResources saves the view state and drops the view,
 * and after that resourcesDownloaded returns early.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.proto.InxSearch;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.InteractionsView;

import java.util.HashMap;

import org.jsonmap.JSONObject;

public class InteractionsController extends AsynchronousController {

	/**
	 * DRUGS is the default when the fragment is missing or matches neither prefix.
	 */
	public enum InteractionViewType {
		DRUGS, SEARCH, RESULTS
	}

	private InteractionViewType viewType;
	/**
	 * Both fragment constants are matched with startsWith, so "SearchInteractions?names=a" still
	 * selects SEARCH.
	 */
	public final static String FRAGMENT_SEARCH_INTERACTIONS = "SearchInteractions";
	public final static String FRAGMENT_VIEW_INTERACTIONS = "ViewInteraction";
	private InteractionsView interactionsView;
	private String location;
	private String baseUrl;
	/**
	 * Set only for SEARCH jumps, from the "names" URL parameter; it is null when that parameter is
	 * absent.
	 */
	private String[] drugs;

	public InteractionsController(NavigationManager manager) {
		super(manager, "application/x-interactions+json");
	}

	@Override
	protected void createView() {
		interactionsView = new InteractionsView(this);
		view = interactionsView.getView();
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		boolean result = false;
		// A response rejected by checkLink returns false and queues nothing.
		if (checkLink(response)) {
			result = true;
			resources = response.getResources();
			location = response.getLocation();
			baseUrl = response.getURL();
			
			// restoreState and setViewType both dereference interactionsView, so it must already
			// exist here.
			restoreState(response);
			
			setViewType(response);
			
			// The data link is fetched for every view type under "data_url", and
			// resourcesDownloaded hands it to the view whatever the type.
			String url = Utils.realUrl(resources.getString("data_link"),
					location);
			addAsynchronousRequest(url, "data_url", null);

			if (viewType == InteractionViewType.SEARCH) {
				// Without a names parameter drugs is null, and the SEARCH branch of
				// resourcesDownloaded then ends in its catch block and reports status 599.
				drugs = getDrugsFromUrl(baseUrl);
				String searchResultUrl = Utils.realUrl(
						resources.getString("search_result_single_template"),
						location);

				// Both the single and the cross templates are fetched; resourcesDownloaded picks
				// one by drug count once both are in.
				addAsynchronousRequest(searchResultUrl, "single", null);

				searchResultUrl = Utils.realUrl(
						resources.getString("search_result_cross_template"),
						location);

				addAsynchronousRequest(searchResultUrl, "cross", null);

			} else if (viewType == InteractionViewType.RESULTS) {
				String detailsUrl = Utils.realUrl(
						resources.getString("interaction_template"), location);

				addAsynchronousRequest(detailsUrl, "interaction", null);

				// The interaction JSON is named after the "id" URL parameter and resolved against
				// the data URL with its fragment removed, so id=42 fetches "42.data.json" beside
				// the data file.
				HashMap<String, String> params = Utils.parseParameters(baseUrl);
				detailsUrl = Utils.realUrl(params.get("id") + ".data.json",
						Utils.removeFragment(url));
				addAsynchronousRequest(detailsUrl, "interaction_json", null);
			} else {
				// The drug list view fetches only the delete and result icons, whose addresses
				// come from Config.
				url = Utils.getAlternativeResourceUrl(Utils.getFromMap(
						getAddress("find_interactions_view.delete_icon"), Config.getAsMap()), null);
				addAsynchronousRequest(url, "deleteIcon", null);

				url = Utils.getAlternativeResourceUrl(Utils.getFromMap(
						getAddress("find_interactions_view.result_icon"), Config.getAsMap()), null);
				addAsynchronousRequest(url, "resultIcon", null);
			}
			downloadAdditionalResources();
			manager.getLayoutManager().setMainView(view);
			resources = null;
		}

		return result;
	}

	private static String[] getDrugsFromUrl(String url) {
		String names = Utils.decodeParamFromUrl(url, "names");

		if (names == null)
			return null;
		return names.split("[|]");

	}

	private void setViewType(CacheResponse response) {

		String url = response.getURL();

		String fragment = Utils.getFragment(url);

		viewType = InteractionViewType.DRUGS;
		if (fragment != null) {
			if (fragment.startsWith(FRAGMENT_SEARCH_INTERACTIONS)) {
				viewType = InteractionViewType.SEARCH;
			} else if (fragment.startsWith(FRAGMENT_VIEW_INTERACTIONS)) {
				viewType = InteractionViewType.RESULTS;
			}
		}
		if (Utils.isLoggingEnabled()) {
			Logger.logf(TAG, "viewType: %s", viewType);
		}
		interactionsView.setViewType(viewType);
		interactionsView.setResponse(response);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		// Once a cancel has nulled the view, late completions stop here.
		if (interactionsView == null) {
			if (Utils.isLoggingEnabled()) {
				Logger.logf(TAG, "rD: view is null");
			}
			return;
		}

		CacheResponse dataResponse = getAsyncState("data_url").response;

		interactionsView.setData(dataResponse);

		switch (viewType) {
		case SEARCH:
			InxSearch inxSearch = interactionsView.getInxSearch();

			try {
				HashMap<String, Object> data = inxSearch
						.getInteractions(drugs);
				String keyTemplate = "single";
				// One drug uses the single template; two or more use the cross template.
				if (drugs.length > 1) {
					keyTemplate = "cross";
				}
				String template = (String) getAsyncState(keyTemplate).value;
				String html = renderTemplate(template, data);
				html = html.replace("\"#View", "\"tropo://#View");
				interactionsView.getHtmlView().loadDataWithBaseUrl(location,
						html);

				if (Utils.isLoggingEnabled()) {
					Logger.logf(TAG, "rD: search rendered");
				}
			} catch (Exception e) {
				ErrorHandler eh = manager.getErrorHandler();
				if (eh != null) {
					eh.showError(new CacheResponse(location, null, 599));
				}
				if (Utils.isLoggingEnabled()) {
					Logger.logf(TAG, "rD: error found");
				}

			}
			break;
		case RESULTS:
			JSONObject data = (JSONObject) getAsyncState("interaction_json").value;

			// URL parameters are merged into the interaction JSON so the template can read them
			// next to the data.
			data.putAll(Utils.parseParameters(baseUrl));
			
			// The value of "class" becomes a key set to true; for example, a class of "major" adds
			// major: true, which a template can test.
			data.put(data.getString("class"), true);
			
			String template = (String) getAsyncState("interaction").value;
			
			String html = renderTemplate(template, data);
			// The HTML is based at the interaction template's location, not at the data location.
			String interactionLocation = getAsyncState("interaction").response.getLocation();
			interactionsView.getHtmlView().loadDataWithBaseUrl(interactionLocation,
					html);

			if (Utils.isLoggingEnabled()) {
				Logger.logf(TAG, "rD: results rendered");
			}

			break;
		default:
			break;
		}

	}

	@Override
	public void processUrl(String url) {

		if (url.contains("#" + FRAGMENT_VIEW_INTERACTIONS)) {
			String refurl = Utils.removeFragment(baseUrl);
			url = refurl + url.substring(url.indexOf('#'));
		}

		if (Utils.isLoggingEnabled()) {
			Logger.logf(TAG, "processing: %s", url);
		}

		super.processUrl(url);
	}

	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		// The state is saved before the view is dropped, and the null check turns a second cancel
		// into a no-op for the view.
		if (interactionsView != null) {
			interactionsView.saveState();
			interactionsView = null;
			view = null;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void restoreState(CacheResponse response) {
		// The scroll position is read from the response's "html_scroll" state, and restoring it is
		// posted to the main handler.
		final Integer scrollPosition = (Integer)response.state.get("html_scroll");
		if (scrollPosition != null) {
			final HtmlView htmlView = interactionsView.getHtmlView();
			TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					htmlView.setScrollToRestore(scrollPosition);
				}
				
			});
		}
	}

}
