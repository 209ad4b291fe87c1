/*
 * Shows a modal for the "application/x-gating-modal+json" type and enforces gating rules. A page's
 * metadata lists gater keys; each names a config entry gaters.<key> whose criteria are checked
 * against the environment, and the first failing gater's fail_url is opened on the UI handler.
 * Checks run on each valid jump and on the "gater.check" notification. When a link passes
 * checkLink, the modal template is downloaded, rendered into the HtmlView and shown as a modal,
 * which the Cancel and Back fragments and the back key close.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class GatingController extends AsynchronousController 
	implements BackHandler {
	
	private String baseUrl;
	private HtmlView htmlView;
	private JSONObject metadata;		
	
	public GatingController(NavigationManager manager) {
		super(manager, "application/x-gating-modal+json");
	}
	
	@Override
	protected void init() throws Exception {
		// The observer is looked up by the name "onGaterCheck" with no parameters, so that method
		// must keep its name and empty signature.
		NotificationCenter.addObserver(this, "gater.check", "onGaterCheck", NotificationCenter.EMPTY_PARAM);
	}
	
	@Override
	protected void createView() {		
		view =
			TroposphereActivity.getActivity().getLayoutInflater().
				inflate(R.layout.gating, null);		
		ModalLayout layout = (ModalLayout)view;
		layout.setPercentageHeight(90);
		layout.setPercentageWidth(90);
		htmlView = (HtmlView)view.findViewById(R.id.html);
		htmlView.setHasIndicator(true);	
		htmlView.setController(this);
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		boolean handled = false;
		
		if (response.isValid()) {
			
			// Metadata is kept only from non-modal transitions, so later gater checks use the last
			// full page's gating list.
			if (!LayoutManager.isTransitionModal(response.state)) {				
				metadata = response.getMetadata();	
			}
			
			// The fail URL comes from the stored metadata, which after a modal transition can
			// belong to an earlier page, not this response.
			Object gating = response.getMetadata().get("gating");
			if (gating != null) {			
				final String url = getFailUrl();			
				if (url != null) {
					TroposphereActivity.handler.post(
							new Runnable() {								
								@Override
								public void run() {
									manager.handleUrl(url, true);		
								}
							});
				}
			}
				
			if (checkLink(response)) {
				baseUrl = response.getLocation();				 					
				downloadTemplate();		
				TroposphereActivity.getActivity().setModalBackHandler(this);						
				// Posted at the front of the queue, so the modal is set before runnables already
				// waiting, including a fail redirect posted above.
				TroposphereActivity.handler.postAtFrontOfQueue(
						new Runnable() {		
							@Override
							public void run() {
								manager.getLayoutManager().setModal(view, GatingController.this);							
							}
						});
				handled = true;
			}				
		}
		return  handled;
	} 
	
	private void downloadTemplate() {
		String templateUrl = resources.optString("template_url");				
		if (templateUrl != null) {
			// The superclass method is called directly to drop earlier downloads without the
			// override here, which would null view and htmlView.
			super.cancelDownloadingResources();
			templateUrl = Utils.realUrl(templateUrl, baseUrl);
			// The "main" state key is read back in resourcesDownloaded.
			addAsynchronousRequest(templateUrl, "main", null);
			downloadAdditionalResources();						
		}
	}
	
	/**
	 * Returns the fail_url of the first gater whose criteria are not met, skipping keys with no
	 * config entry. With gating ["age", "login"], where only login fails, login's fail_url is
	 * returned; when none fail, or there is no list, the result is null.
	 */
	private String getFailUrl() {

		String failUrl = null;
		
		JSONArray gating = 
				(JSONArray)Utils.getFromMap("gating", metadata);
    	if (gating != null) {
    		Environment env = Environment.getInstance();
    		for (int i = 0; i < gating.size(); i++) {
    			String key = gating.getString(i);	

    			JSONObject gater = Config.getJSONObject(
    					getAddress(String.format("gaters.%s", key)));	
    			if (gater != null) {
    				JSONObject criteria = gater.getJSONObject("criteria");

    				if (!env.criteriaMet(criteria)) {
    					return gater.getString("fail_url");
    				}

    			}
    		}
    	}
		
		return failUrl;
	}
	
	@Override
	public void resourcesDownloaded() {
		String template = (String)getAsyncState("main").value;				
		// The template is rendered without a context.
		htmlView.loadDataWithBaseUrl(baseUrl, renderTemplate(template, null));		
	}
	
    @Override
    public void processUrl(String url) {
        String fragment = Utils.getFragment(url);
        if (fragment != null) {
            // "Cancel" removes the modal; "Back" clears it and then goes back in history; any
            // other URL goes to the superclass.
            if (fragment.startsWith("Cancel")) {
            	manager.getLayoutManager().removeModal(); 
            	return;
            } else if (fragment.startsWith("Back")) { 
            	manager.getLayoutManager().clearModal();
            	manager.handleUrl("http://troposphere/history/back");
            	return;
            }
        }
        super.processUrl(url);
    }
	
	public void onGaterCheck() {
		final String url = getFailUrl();			
		if (url != null) {
			TroposphereActivity.handler.post(
					new Runnable() {								
						@Override
						public void run() {
							manager.handleUrl(url, true);		
						}
					});
		}
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		view = null;
		htmlView = null;
	}

	@Override
	public void backPressed() {
		manager.getLayoutManager().clearModal();
		manager.handleUrl("http://troposphere/history/back", true);			
	}	
}
