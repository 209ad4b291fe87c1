package com.ralnotor.troposphere.core;

import android.view.View;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.views.HtmlView;
import com.samskivert.mustache.Mustache;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.http_android.HttpResponse;
import org.jsonmap.JSONObject;

/**
 * Base of every controller: it handles the jumps whose content type is its own, owns the view it
 * shows, and reads its settings from its entry in the config's "controllers" list.
 */
public abstract class Controller<T extends View> implements ActionHandler {
	private static final Object RESOURCE_LOCK = new Object();

	public NavigationManager manager;
	protected final String TAG = getClass().getSimpleName();
	protected T view;
	protected View cachedView;
	protected JSONObject resources;
	protected String baseUrl;
	protected String baseLocation;
	protected long asyncToken;
	protected int finishedTasksCount;
	protected int totalTasksCount;
	protected List<Future<HttpResponse>> resourcesQueue;
	private final String mimeType;
	private String cachedViewUrl;
	private boolean jumpBlocked;
	private int index;

	public Controller(NavigationManager manager) {
		this(manager, null);
	}

	public Controller(NavigationManager manager, String mimeType) {
		this.manager = manager;
		this.mimeType = mimeType;
		try {
			NotificationCenter.addObserver(this, "app.invalidate_view_caches", "invalidateViewCaches");
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param index position in the config's "controllers", -1 for the error controller
	 */
	public void init(int index) throws Exception {
		this.index = index;
		init();
	}

	protected void init() throws Exception {
	}

	protected void createView() {
	}

	protected void checkView() {
		if (view == null) {
			createView();
		}
	}

	public abstract boolean handleJump(CacheResponse response);

	/**
	 * True when the response is of this controller's content type; the page then becomes this
	 * controller's.
	 */
	protected boolean checkLink(CacheResponse response) {
		if (mimeType == null || !mimeType.equals(response.getContentType())) {
			return false;
		}
		resources = response.getResources();
		baseUrl = response.getURL();
		baseLocation = response.getLocation();
		checkView();
		return true;
	}

	@Override
	public boolean handleAction(String action, JSONObject params) {
		return false;
	}

	public void processUrl(String url) {
		if (!jumpBlocked) {
			manager.handleUrl(url);
		}
	}

	public void cancelDownloadingResources() {
		if (resourcesQueue != null) {
			for (Future<HttpResponse> future : resourcesQueue) {
				if (future != null) {
					future.cancel(true);
				}
			}
			resourcesQueue = null;
		}
	}

	public void destroyResources() {
		cancelDownloadingResources();
		view = null;
		cachedView = null;
	}

	public boolean isVisible() {
		return view != null && view.isShown();
	}

	public String getBasePath() {
		return index < 0 ? "error_controller." : String.format("controllers[%d].", index);
	}

	public String getAddress(String key) {
		return getBasePath() + key;
	}

	public String renderTemplate(String template, Map ctx) {
		return Mustache.compiler().emptyStringIsFalse(true).escapeHTML(false).defaultValue("")
				.compile(template).execute(ctx == null ? new HashMap<String, Object>() : ctx);
	}

	public void showInErrorHandler(CacheResponse response) {
		ErrorHandler handler = manager.getErrorHandler();
		if (handler != null) {
			handler.showError(response);
		}
	}

	public boolean isErrorResponse(CacheResponse response) {
		return response == null || response.getStatusCode() != HttpURLConnection.HTTP_OK;
	}

	public String getErrorString(CacheResponse response) {
		return getErrorString(response, true);
	}

	/**
	 * The config's error_controller.template filled with the status, its title and the URL;
	 * fullPage tells whether it fills a page or a part of one.
	 */
	public String getErrorString(CacheResponse response, boolean fullPage) {
		String template = Config.getString("error_controller.template");
		String title = getErrorTitle(response.getStatusCode());
		if (template == null) {
			return title;
		}
		return renderTemplate(template, new JSONObject("title", title, "status_code", response.getStatusCode(),
				"url", response.getURL(), "full_page", fullPage));
	}

	public String getErrorBaseUrl() {
		return Config.getURL("error_controller.base_url");
	}

	public String getErrorTitle(int statusCode) {
		String title = Config.getString("error_controller.titles." + statusCode);
		return title != null ? title : Config.getString("error_controller.titles.default");
	}

	public void blockJump() {
		jumpBlocked = true;
	}

	public void releaseJump() {
		jumpBlocked = false;
	}

	public void clearData(HtmlView htmlView) {
		htmlView.clearView();
	}

	/**
	 * Shows the view kept for this URL again; false when there is none.
	 */
	protected boolean useCachedViewForResponse(CacheResponse response) {
		if (cachedView != null && response.getURL().equals(cachedViewUrl)) {
			manager.getLayoutManager().setMainView(cachedView);
			return true;
		}
		cachedViewUrl = response.getURL();
		return false;
	}

	public void invalidateViewCaches() {
		cachedView = null;
	}

	/**
	 * Reads the bytes kept under url (null when absent), lets the updater change them and keeps
	 * what it returns; null keeps nothing.
	 */
	protected void resourcePut(String url, ResourceUpdater updater) {
		synchronized (RESOURCE_LOCK) {
			CacheResponse response = WebCache.getInstance().get(url);
			byte[] data = updater.updateResource(response.getStatusCode() == HttpURLConnection.HTTP_OK ? response.getData() : null);
			if (data != null) {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json; charset=utf-8");
				WebCache.put(url, headers, data);
			}
		}
	}

	protected byte[] requestData(String url, CacheResponse response) {
		if (response == null) {
			response = WebCache.getInstance().get(url);
		}
		return response.getData();
	}

	protected void loadData(String base, HtmlView htmlView, String html) {
		htmlView.loadDataWithBaseUrl(base, html);
	}
}
