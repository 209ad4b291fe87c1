/*
 * Shows the font settings page for the "application/x-font-settings+json" type and stores the
 * user's font choice. On a jump it parses the page description into resources and collects the nav
 * bar template, settings template and optional data URLs, which download asynchronously. The nav
 * bar is rendered as soon as its template arrives, the main view once all have arrived. A chosen
 * font is written to a local-storage URL in WebCache and copied into the environment's "settings"
 * object for templates, and cancelling clears the view and URL fields the download callbacks use.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.FontSettingsView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONObject;

@TroposphereController
public class FontSettingsController extends AsynchronousController<View> {
    
    private String dataUrl;
	protected FontSettingsView mainView;
	private String navbarTemplateUrl;
    private String mainTemplateUrl;
    
    protected String baseUrl;
    /**
     * Names the subviews entry that holds the settings template and data URLs.
     */
    private final String dataLocation = "settings";
    
    public FontSettingsController(NavigationManager navManager) {
        super(navManager, "application/x-font-settings+json");
    }
    @Override
    protected void createView() {
        mainView = new FontSettingsView(this);
        view = mainView.getView();
        mainView.getView().showIndicator();
    }
    @Override
    public void destroyResources() {
        mainView = null;
        super.destroyResources();
    }
    @Override
    public boolean handleJump(CacheResponse response) {
        boolean result = true;
        if (!checkLink(response)) {
            result = false;
        } else {
            // A reused cached view skips parsing and downloading.
            if (!useCachedViewForResponse(response)) {
                resources = Utils.jsonString2map(new String (response.getData()));
                // baseUrl must be set before getResourceList, which resolves every relative URL
                // against it.
                baseUrl = response.getLocation();
                downloadAdditionalResources(getResourceList());
                manager.getLayoutManager().setMainView(view);
            }
        }
        return result;
    }
    /**
     * Returns the nav bar template URL when one is given, then the main template URL, then the
     * data URL when one is given.
     */
    private ArrayList<String> getResourceList() {
        ArrayList<String> resourceList = new ArrayList<String>(3);
		navbarTemplateUrl = (String)Utils.getFromMap(
            "subviews.nav_bar.template_url", resources);
		// Without a nav bar template the bar is hidden and only its height is applied, converted
		// from a dp string to pixels.
		if (navbarTemplateUrl == null) {
			mainView.hideNavbar();
			String navbarHeight = (String)Utils.getFromMap(
                "subviews.nav_bar.height", resources);
			final int height = Utils.dpxString2px(navbarHeight);
			// Taken now: a cancel before the runnable runs clears mainView.
			final View navbar = mainView.getNavbar();
			TroposphereActivity.handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Layout parameters are changed through the handler so the height is set
                        // on the UI thread.
                        navbar.getLayoutParams().height = height;
                    }
                }
            );
		} else {
			navbarTemplateUrl = Utils.realUrl(navbarTemplateUrl, baseUrl);
			resourceList.add(navbarTemplateUrl);
		}
		
		mainTemplateUrl = (String)Utils.getFromMap(
            String.format("subviews.%s.template_url", dataLocation), resources);
		// The main template URL is resolved unconditionally, so the settings subview is expected
		// to name one.
		mainTemplateUrl = Utils.realUrl(mainTemplateUrl, baseUrl);        
        resourceList.add(mainTemplateUrl);
        
        dataUrl = (String)Utils.getFromMap(
            String.format("subviews.%s.data_url", dataLocation), resources);
        if (dataUrl != null) {
        	dataUrl = Utils.realUrl(dataUrl, baseUrl);
        	resourceList.add(dataUrl);
        }
        
        return resourceList;
    }
    protected void renderNavigationBar(CacheResponse response) {
        String navbar_template = response.getStringValue();
        // The context comes from a device-type-specific key, subviews.nav_bar.<device type>.data.
        HashMap<String, Object> ctx = (HashMap<String, Object>)Utils.getFromMap(
            String.format("subviews.nav_bar.%s.data", Utils.getDeviceType()),
            resources);
        String html = renderTemplate(navbar_template, ctx);
        loadData(navbarTemplateUrl, mainView.getNavbar(), html);
    }
    @Override
    protected synchronized void resourceDownloaded(CacheResponse response) {
        super.resourceDownloaded(response);
        // When no nav bar template was given navbarTemplateUrl is null and nothing matches.
        if (response.getURL().equals(navbarTemplateUrl)) {
            renderNavigationBar(response);
        }
    }
    @Override
    protected synchronized void resourcesDownloaded() {
        super.resourcesDownloaded();
        // responseMap is keyed by URL, so the main template is fetched by the URL resolved in
        // getResourceList.
        renderMainView(responseMap.get(mainTemplateUrl));
    }
    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        mainView = null;
        view = null;
        resources = null;
        navbarTemplateUrl = null;
        mainTemplateUrl = null;
        dataUrl = null;
    }
    @Override
    public void init() throws Exception {
        // The stored font is in the environment before any page renders.
        updateEnvironment();
    }
    protected void renderMainView(CacheResponse response) {
        String templateUrl = (String)Utils.getFromMap(
            "subviews.settings.template_url", resources);
        byte[] templateData = requestData(Utils.realUrl(templateUrl, baseUrl),
                                          response);
        if (!isErrorResponse(response)) {
            // The template is filled from the data URL's answer when the page names one.
            HashMap<String, Object> data = dataUrl == null ? null : responseMap.get(dataUrl).getResources();
            String html = renderTemplate(new String(templateData), data);
            loadData(baseUrl, mainView.getHtml(), html);
        }
    }
    /**
     * Reads the stored font from local storage, falling back to the configured default_settings
     * wrapped as {"font": ...} when there is no OK response or no resources. The result is merged
     * into the environment's "settings" object, replacing its "font" key and keeping the other
     * keys.
     */
    private void updateEnvironment() {
    	JSONObject font = null;
    	CacheResponse response =
            WebCache.getInstance().get("http://localstorage/clinad/settings/font");
    	if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
    		font = response.getResources();
    	} 
    	if (font == null) {
    		JSONObject default_settings = (JSONObject) Utils.getFromMap(
    	                getAddress("default_settings"), Config.getAsMap());
    		font = new JSONObject();
            font.put("font", default_settings);
    	}
        JSONObject settings = (JSONObject)Environment.getInstance().get("settings");
        if (settings == null) {
            settings = new JSONObject();
        }
        settings.putAll(font);
        Environment.getInstance().put("settings", settings);
    }
    @Override
    public void processUrl(String url) {
        if (url.contains("#SetFont")) {
            // Parameters are parsed from the last '#' onward.
            HashMap<String, String> params = Utils.parseParameters(
                url.substring(url.lastIndexOf('#')));
            if (!params.isEmpty()) {
            	boolean isSerif = false;
            	// The comparison is exact: "true" gives true, while "True" or "1" gives false;
            	// other parameters stay strings.
            	if (params.containsKey("is_serif") && params.get("is_serif").equals("true")) {
            		isSerif = true;
            	} 
            	JSONObject font = new JSONObject(params);
            	font.put("is_serif", isSerif);
                JSONObject settings = new JSONObject();
                settings.put("font", font);
                byte[] data = settings.toString().getBytes();
                HashMap<String, String> headers = new HashMap<String, String>(1);
                headers.put("Content-Type", "application/json; charset=utf-8");
                // Stored at the URL updateEnvironment reads, so the write has to come before
                // updateEnvironment, and the notification goes out last, when the environment
                // already holds the new font.
                WebCache.put("http://localstorage/clinad/settings/font", headers, data);
                updateEnvironment();
                NotificationCenter.postNotification("app.invalidate_view_caches", settings);
            }
        } else {
            super.processUrl(url);
        }
    }
}
