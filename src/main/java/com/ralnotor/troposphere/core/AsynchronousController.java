/*
 * Base for view controllers that fetch several resources through WebCache and collect the results
 * before acting on them. A download is started either from a plain list of urls, or by first
 * registering url and friendly-name pairs with addAsynchronousRequest and then calling the
 * no-argument downloadAdditionalResources. Each download stamps a time-based asyncToken, and any
 * response or queued UI call carrying another token is ignored. cancelDownloadingResources sets
 * the token to -1 and clears the shared maps. Finished responses are attached to every AsyncState
 * registered for their url, stored in responseMap and counted, and resourcesDownloaded runs when
 * the count reaches the total.
 */
package com.ralnotor.troposphere.core;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * AsynchronousController
 * <p>
 * Controller that downloads additional resources asynchronously.
 * <p>
 * Methods
 * <ul>
 * <li>AsynchronousController - Constructor with paramaters (navManager -
 * NavigationManager instance);
 * <li>downloadAdditionalResources;
 * <li>addAsynchronousRequest;
 * <li>requestFinished;
 * <li>requestFailed;
 * <li>cancelDownloadingResources;
 * <li>processResponse;
 * </ul>
 */
public abstract class AsynchronousController<T extends View> extends Controller<T> implements
        WebCache.AsyncRequestListener{
    /**
     * asyncStates
     * <p>
     * type HashMap<String, AsyncState>
     */
    protected HashMap<String, AsyncState> asyncStates;
    /**
     * Responses of the current download keyed by url, filled by resourceDownloaded; recreated on
     * every download and set to null by a cancel.
     */
    protected HashMap<String, CacheResponse> responseMap;

    /**
     * urlToFriendlyNames
     * <p>
     * type HashMap<String, ArrayList<String>>
     */
    protected HashMap<String, ArrayList<String>> urlToFriendlyNames;

    /**
     * AsynchronousController
     * 
     * @param navManager
     * 
     *            Constructor with paramaters
     */
    public AsynchronousController(NavigationManager navManager) {
        super(navManager);

    }

    /**
     * Same as the other constructor, but also passes the mime type this controller supports up to
     * Controller.
     */
    public AsynchronousController(NavigationManager navManager,
            String supportedMimeType) {
        super(navManager, supportedMimeType);
    }

    /**
     * downloadAdditionalResources Download additional resources
     * <p>
     * resourceList - urls of the resources to download
     */
    protected void downloadAdditionalResources(List<String> resourceList) {
        // List form with no per-url parameters.
        downloadAdditionalResources(resourceList, null);
    }

    protected synchronized void downloadAdditionalResources(
            List<String> resourceList, HashMap<String, Object> params) {
        // The list form refuses to run while requests are registered by friendly name, so the two
        // ways of starting a download cannot be mixed without a cancel in between.
        if(asyncStates!=null){
            throw new IllegalStateException("Unable to start download because asyncStates map is not null");
        }
        asyncToken = System.currentTimeMillis();
        finishedTasksCount = 0;
        responseMap = new HashMap<String, CacheResponse>();
        // The total counts list entries, duplicates included; with an empty list no response
        // arrives, so requestFinished never reaches resourcesDownloaded.
        totalTasksCount = resourceList.size();
        ArrayList<AsyncRequest> asyncRequests = new ArrayList<AsyncRequest>(
                resourceList.size());
        resourcesQueue=new ArrayList<>(resourceList.size());
        WebCache cache = WebCache.getInstance();

        for (String resourceUrl : resourceList) {
            AsyncRequest asyncRequest = new AsyncRequest(resourceUrl, this,
                    asyncToken);
            asyncRequests.add(asyncRequest);
        }
        // Parameters are looked up by url for each request by index; a url with no entry gets a
        // null parameter.
        if (params != null) {
            for (int i = 0; i < asyncRequests.size(); i++) {
                asyncRequests.get(i).setParameter(params.get(resourceList.get(i)));
            }
        }
        // All requests are built before any is handed to the cache, and whatever WebCache.get
        // returns is kept in resourcesQueue.
        for (AsyncRequest asyncRequest : asyncRequests) {
            resourcesQueue.add(cache.get(asyncRequest));
        }
    }
    
    protected synchronized void downloadAdditionalResources() {
        // This form needs requests registered by addAsynchronousRequest first; otherwise there is
        // nothing to download.
        if(asyncStates==null){
            throw new IllegalStateException("Unable to start download because asyncStates map is null");
        }
        asyncToken = System.currentTimeMillis();
        finishedTasksCount = 0;
        responseMap = new HashMap<String, CacheResponse>();
        // One request is made per distinct url, not per friendly name: names "bg" and "icon" on
        // url A plus "logo" on url B give two requests and a total of 2.
        totalTasksCount = urlToFriendlyNames.size();
        ArrayList<AsyncRequest> asyncRequests = new ArrayList<AsyncRequest>(
                totalTasksCount);
        resourcesQueue=new ArrayList<>(totalTasksCount);
        WebCache cache = WebCache.getInstance();
        
        for (String url : urlToFriendlyNames.keySet()) {
            // The requests go through the createAsyncRequest hook, and they follow registration
            // order because urlToFriendlyNames is a LinkedHashMap.
            AsyncRequest asyncRequest = createAsyncRequest(url, this);
            asyncRequests.add(asyncRequest);
        }
        
        for (AsyncRequest asyncRequest : asyncRequests) {
            resourcesQueue.add(cache.get(asyncRequest));
        }
    }

    /**
     * The default request carries the current asyncToken, so it must be built after the token has
     * been set, as both download methods do.
     */
    protected AsyncRequest createAsyncRequest(String resourceUrl,
            WebCache.AsyncRequestListener requestListener) {
        return new AsyncRequest(resourceUrl, requestListener, asyncToken);
    }

    public void addAsynchronousRequest(String url, String friendlyName)
            throws IllegalArgumentException {
        addAsynchronousRequest(url, friendlyName, null);
    }
    
    public void addRelativeAsynchronousRequest(String url, String friendlyName)
            throws IllegalArgumentException {
        // Resolves a relative url against baseUrl before registering it.
        addAsynchronousRequest(Utils.realUrl(url, baseUrl), friendlyName, null);
    }

    public void addAsynchronousRequest(String url, String friendlyName,
            HashMap<String, Object> params) throws IllegalArgumentException {
        // Both arguments must be non-null.
        if (url == null || friendlyName == null) {
            throw new IllegalArgumentException(
                    "Url and friendlyName cannot be null");
        }
        // The two maps are created together, so after a cancel has nulled them the next
        // registration starts a fresh set.
        if (urlToFriendlyNames == null || asyncStates == null) {
            urlToFriendlyNames = new LinkedHashMap<String, ArrayList<String>>();
            asyncStates = new HashMap<String, AsyncState>();
        }
        AsyncState responseDetails = new AsyncState();
        responseDetails.params = params;
        // Registering a friendly name again replaces its AsyncState, but the name is still added
        // to the url's list a second time.
        asyncStates.put(friendlyName, responseDetails);
        ArrayList<String> namesList = urlToFriendlyNames.get(url);
        if (namesList == null) {
            namesList = new ArrayList<String>();
            urlToFriendlyNames.put(url, namesList);
        }
        namesList.add(friendlyName);
    }

    /**
     * Cancellations need no handling here.
     */
    @Override
    public void requestCancelled() {

    }

    /**
     * requestFinished
     * <p>
     * response - finished response; ignored if it belongs to an older download
     */

    @Override
    public synchronized void requestFinished(CacheResponse response) {
        // Only responses from the current download count; stale or cancelled ones carry another
        // token.
        if (response.getAsyncToken() == asyncToken) {
            // States are filled before the counter moves, so they are complete when
            // resourcesDownloaded runs.
            processResponse(response);
            finishedTasksCount++;
            resourceDownloaded(response);
            // Runs once per download, when the last expected response has arrived.
            if(finishedTasksCount==totalTasksCount){
                resourcesDownloaded();
            }
        }
    }

    protected synchronized void resourceDownloaded(CacheResponse response) {
        // A matching token implies a running download, so responseMap is non-null here.
        responseMap.put(response.getURL(), response);
    }
    
    protected void resourcesDownloaded(){
        // Completion hook; the base version only drops the queue of pending cache results.
        resourcesQueue=null;
    }

    /**
     * requestFailed Call when async request failure completed
     * <p>
     * response - failed response
     */
    @Override
    public void requestFailed(CacheResponse response) {
        // Failures from a cancelled or superseded download carry a different token and are
        // dropped.
        if (response.getAsyncToken() != asyncToken) {
            return;
        }
        if (Utils.isLoggingEnabled()) {
            String url = response.getURL();
            int statusCode = response.getStatusCode();
            String friendlyName = String
                    .format("%s", urlToFriendlyNames == null ? null
                            : urlToFriendlyNames.get(url));
            final String logString = String
                    .format("Subrequest Failed [statusCode: %d, friendlyName(s): %s, url: %s]",
                            statusCode, friendlyName, url);
            Logger.log(logString, "jump");
        }
        // Cancelling sets asyncToken to -1, so responses still in flight are ignored.
        cancelDownloadingResources();
        // The response is re-addressed to the controller's baseUrl before the error handler shows
        // it.
        response.setURL(baseUrl);
        showInErrorHandler(response);
    }

    /**
     * cancelDownloadingResources cancel current task
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        // Nulling the maps and setting the token to -1 makes late responses fail the token check.
        // It also lets the list form of downloadAdditionalResources run again.
        super.cancelDownloadingResources();
        this.responseMap = null;
        this.urlToFriendlyNames = null;
        this.asyncStates = null;
        this.asyncToken = -1;
    }

    /**
     * processResponse
     * <p>
     * Stores the response in every AsyncState registered for its url
     */
    public void processResponse(CacheResponse response) {
        // Nothing happens for list-based downloads, where no AsyncState exists.
        if (asyncStates != null) {
            ArrayList<String> friendlyNames = urlToFriendlyNames.get(response.getURL());
            if (friendlyNames != null) {
                // One response can serve several friendly names, and each of their states receives
                // it.
                for (String friendlyName : friendlyNames) {
                    AsyncState state = asyncStates
                            .get(friendlyName);
                    if (state != null) {
                        state.response = response;
                        Utils.processResponse(state);
                    }
                }
            }
        }
    }

    /**
     * getAsyncState
     * <p>
     * Returns the AsyncState registered under the friendly name
     */
    public AsyncState getAsyncState(String friendlyName) {
        // Throws NullPointerException if no request has been registered, because asyncStates is
        // still null.
        return asyncStates.get(friendlyName);
    }

    /**
     * isFriendlyNameOfUrl
     * 
     * @param friendlyName
     * @param url
     */
    public boolean isFriendlyNameOfUrl(String friendlyName, String url) {
        // True only when the name was registered for exactly this url; like getAsyncState it needs
        // registered requests.
        ArrayList<String> names = urlToFriendlyNames.get(url);
        return names != null && names.contains(friendlyName);
    }

    public HashMap<String, AsyncState> getAsyncStates() {
        return asyncStates;
    }

    protected boolean createDrawableRequest(String backgroundImageConfigPath,
            String friendlyName, String urlAttribute) {
        // Reads a JSON object from the config at the address derived from the given path.
        JSONObject imageConfig = (JSONObject) Config
                .opt(getAddress(backgroundImageConfigPath));
        boolean result = false;
        if (imageConfig != null) {
            // The url is chosen by Utils.getAlternativeResourceUrl from the value of the named
            // attribute.
            String backgroundImageUrl = Utils.getAlternativeResourceUrl(
                    imageConfig.opt(urlAttribute), null);
            if (backgroundImageUrl != null) {
                result = true;
                // The whole JSON config object is passed as the request's parameter map.
                addAsynchronousRequest(backgroundImageUrl, friendlyName,
                        imageConfig);
            }
        }
        // True only when a request was registered; a missing config or url gives false.
        return result;
    }

    protected boolean createDrawableRequest(String backgroundImageConfigPath,
            String friendlyName) {
        // Uses the "image" attribute by default.
        return createDrawableRequest(backgroundImageConfigPath, friendlyName,
                "image");
    }

    protected void createDrawableRequestFromArray(
            String backgroundImageConfigPath, String friendlyName,
            String fileMode) {
        JSONArray backgroundImages = (JSONArray) Config
                .opt(getAddress(backgroundImageConfigPath));
        if (backgroundImages != null) {
            // Here the url is chosen from the whole config array, and the only parameter is a
            // "file_mode" entry holding fileMode.
            String backgroundImageUrl = Utils.getAlternativeResourceUrl(
                    backgroundImages, null);
            if (backgroundImageUrl != null) {
                addAsynchronousRequest(
                        backgroundImageUrl,
                        friendlyName,
                        Utils.mapFromArray("file_mode",
                                fileMode));
            }
        }
    }

    public Drawable getDrawable(String friendlyName) {
        Drawable drawable = null;
        AsyncState state = getAsyncState(friendlyName);
        // Returns null when no request exists under this name.
        if (state == null) {
            drawable = null;
        } else {
            Object value = state.value;
            // Only a Drawable value is returned.
            if (value instanceof Drawable) {
                drawable = (Drawable) value;
            } else {
                CacheResponse response = state.response;
                if (response != null) {
                    // Any other value makes it delete the cached response for that url from
                    // WebCache before returning null.
                    WebCache.getInstance().delete(response.getURL());
                }
                drawable = null;
            }
        }
        return drawable;
    }
    
    

    protected void callUi(final Object ...params) {
        // The token is captured when the call is posted, not when it runs.
        final long token = asyncToken;
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI handler and checks the captured token again under the
                // controller's lock.
                testUiToken(token, params);
            }
        });
    }
    
    private synchronized void testUiToken(final long token,final Object ...params){
        // If a new download or a cancel happened in between, the token differs and the call is
        // dropped. For example, a call posted with token 1000 is skipped once a cancel has set the
        // token to -1.
        if(token==asyncToken){
            onUi(params);
        }
    }
    
    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onUi(Object ...params){
        
    }

    /**
     * AsyncState
     * <p>
     * Class - wrapper
     * <p>
     * Fields
     * <ul>
     * <li>value
     * <li>params
     * <li>response
     * </ul>
     * <p>
     * Methods
     * <ul>
     * <li>toString
     * </ul>
     * 
     */
    public static final class AsyncState {

        /**
         * value
         * <p>
         * type - Object
         */
        public Object value;

        /**
         * params
         * <p>
         * type - HashMap<String, Object>
         */
        public HashMap<String, Object> params;

        /**
         * response
         * <p>
         * type - CacheResponse
         */
        public CacheResponse response;

        /**
         * toString
         * <p>
         * Returns concatinations of initializied variables
         */
        @Override
        public String toString() {
            // Shows only the simple class name of value, together with params and the response
            // content type.
            return "{ \n   value:"
                    + (value == null ? "null" : value.getClass()
                            .getSimpleName()) + "\n   params:" + this.params
                    + "\n   contentType:"
                    + (response == null ? "null" : response.getContentType())
                    + "}\n";
        }
    }

}
