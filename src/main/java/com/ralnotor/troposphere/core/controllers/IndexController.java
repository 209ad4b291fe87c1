/*
 * Drives a searchable index screen. A jump reads the response's resources, shows the view and
 * queues asynchronous downloads of the index data, an optional HTML block, one icon per item type
 * and optional row, background and header images. When all of them finish, resourcesDownloaded
 * gives the data and item-type icons to the view and attaches a recently-viewed list read from
 * local storage. It also restores the last search typed for this index unless it has expired.
 * Search text is remembered per base URL with an expiry time, and tapping an item posts a
 * notification and navigates to the item's URL.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IndexView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class IndexController extends AsynchronousController<IndexView> implements AdapterView.OnItemClickListener {
    private String dataUrl;
    private int defaultType;
    private String indexTitle;
    /**
     * Expiry times in milliseconds since the epoch, keyed by index base URL and always written
     * together with urlToSearch in saveSearchText.
     */
    private HashMap<String, Long> urlToLifetime;
    private HashMap<String, String> urlToSearch;
    /**
     * Search lifetime in milliseconds.
     */
    private long maxLifeTime;

    public IndexController(NavigationManager navigationManager) {
        super(navigationManager, "application/x-index+json");
    }

    @Override
    protected void init() throws Exception {
        super.init();
        urlToLifetime = new HashMap<String, Long>();
        urlToSearch = new HashMap<String, String>();
        // The config value is in seconds, e.g. 300 becomes 300000 ms; the long literal keeps the
        // product in long arithmetic.
        maxLifeTime = Config.getInt(getAddress("user_input_lifetime")) * 1000l;

    }

    @Override
    protected void createView() {
        this.view = new IndexView(this);
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        if(!checkLink(response)) {
            return false;
        }
        indexTitle = response.getMetadata().optString("title", null);
        handleResources();
        manager.getLayoutManager().setMainView(view);
        Utils.fadeInView(view);
        return true;
    }

    private void handleResources() {
        // A base URL containing #NoKeyboard turns off showing the keyboard when the view attaches.
        view.setShowKeyboardOnAttach(!baseUrl.contains("#NoKeyboard"));

        // Falls back to type 0 when resources set no default item type; the value is passed to the
        // view together with the data.
        defaultType = resources.containsKey("default_item_type") ? ((Integer)resources.get("default_item_type")).intValue() : 0;

        String htmlUrl = resources.optString("html_url", null);
        if (htmlUrl != null) {
            htmlUrl = Utils.realUrl(htmlUrl, baseUrl);
            // The HTML request is queued only when html_url is set, and the view is flagged so
            // resourcesDownloaded knows to read it.
            this.addAsynchronousRequest(htmlUrl, "html");
            this.view.setHasHtml(true);
            this.view.getHtmlView().setController(this);
            
        }
        this.dataUrl = Utils.realUrl((String)resources.get("data_url"), this.baseUrl);        
        this.addAsynchronousRequest(this.dataUrl, "data_url", null);

        // Each item_types key becomes a request named item_types.<key>; resourcesDownloaded later
        // parses that suffix as the integer type.
        HashMap<String, Object> itemTypes = (HashMap<String, Object>) resources.get("item_types");
        if (itemTypes != null) {
            Iterator<String> typeIter = itemTypes.keySet().iterator();
            while (typeIter.hasNext()) {
                String key = typeIter.next();
                ArrayList<String> alternatives = (ArrayList<String>) itemTypes.get(key);
                String url = Utils.getAlternativeResourceUrl(alternatives, this.baseUrl);
                this.addAsynchronousRequest(url, "item_types." + key, null);
            }
        }

        // Each optional image is requested only when its entry exists and yields a URL.
        JSONObject rowJSON = (JSONObject) Utils.getFromMap("row.background.image", resources);
        if (rowJSON != null) {
            String url = Utils.getAlternativeResourceUrl(rowJSON, "url", this.baseUrl);
            if(url != null) {
                this.addAsynchronousRequest(url, "row.background.image", rowJSON);
            }
        }
        JSONObject backgroundJSON = (JSONObject) Utils.getFromMap("background.image", resources);
        if (backgroundJSON != null) {
            String url = Utils.getAlternativeResourceUrl(backgroundJSON, "url", this.baseUrl);
            if(url != null) {
                this.addAsynchronousRequest(url, "background.image", backgroundJSON);
            }
        }
        JSONObject headerJSON = (JSONObject) Utils.getFromMap("header.background.image", resources);
        if (headerJSON != null) {
            String url = Utils.getAlternativeResourceUrl(headerJSON, "url", this.baseUrl);
            if(url != null) {
                this.addAsynchronousRequest(url, "header.background.image", headerJSON);
            }
        }

        downloadAdditionalResources();
    }

    @Override
    protected void resourcesDownloaded() {
        // A cancelled controller has a null view, so a late completion does nothing.
        if (this.view == null) {
            return;
        }
        final IndexView indexView = view;
        if (view.hasHtml()) {
            AsyncState htmlAsyncState = getAsyncState("html");
            String html = (String) htmlAsyncState.value;
            indexView.getHtmlView().loadDataWithBaseUrl(htmlAsyncState.response.getURL(), html);
        }
        final HashMap<String, Object> rowData = indexView.resourcesDownloaded(resources, this);

        CacheResponse data = responseMap.get(this.dataUrl);
        // Sets the initial capacity only; the array is filled from the item_types states below.
        SparseArray<Drawable> itemTypes = new SparseArray<Drawable>(responseMap.size() - 1);
        final Iterator<String> keys = asyncStates.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith("item_types.")) {
                AsyncState state =  asyncStates.get(key);
                // e.g. item_types.3 maps to type 3; a non-numeric suffix makes Integer.parseInt
                // throw NumberFormatException.
                Integer type = Integer.parseInt(key.substring("item_types.".length()));
                itemTypes.put(type, (Drawable)state.value);
            }
        }

        indexView.setData(data, itemTypes, defaultType);
        // On the UI handler, restores the saved search only if one exists for this base URL and
        // the current time is before its expiry. Both maps are written together, so the Long is
        // non-null whenever the text is.
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                indexView.setLastViewed(new LastViewedModel(rowData));
                String searchText = urlToSearch.get(baseUrl);
                Long searchExpirationTime = urlToLifetime.get(baseUrl);
                Logger.log(String.format("%s - %s [%s]", searchText, baseUrl, urlToSearch));
                if(searchText != null && System.currentTimeMillis() < searchExpirationTime) {
                    indexView.search(searchText);
                }
            }
        });
        indexView.getView().hideIndicator();
        TroposphereActivity.handler.post(new Runnable() {
            public void run() {
                if (IndexController.this.view != null) {
                    Utils.fadeInView(indexView.items);
                }
            }
        });
        // super is called last, after the view has been filled and the indicator hidden.
        super.resourcesDownloaded();
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        if(this.view != null) {
            this.view.cancel();
            this.view = null;
            this.resources = null;
            super.cancelDownloadingResources();
        }
    }

    public void noResults() {
        NotificationCenter.postNotification("index.no_result",
                "index_url", this.baseUrl,
                "index_title", this.indexTitle,
                "search_field_value", this.view.getSearchText()
                );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        if (this.view == null) {
            return;
        }

        // Rows are JSON objects; the target URL is read from url, falling back to u.
        JSONObject clicked = (JSONObject) parent.getItemAtPosition(position);
        String url = clicked.optString("url", null);
        if (url == null) {
            url = clicked.optString("u", null);
        }
        // The tap notification is posted even when the item has no URL, in which case no
        // navigation follows.
        NotificationCenter.postNotification("index.item_tap",
                "index_url", this.baseUrl,
                "index_title", this.indexTitle,
                "search_field_value", this.view.getSearchText()
                );
        if (url != null) {
            processUrl(Utils.realUrl(url, baseUrl));
        }
    }

    public void saveSearchText(String text) {
        String searchText = urlToSearch.get(baseUrl);
        // The expiry is reset only when the text changes. e.g. text saved at time T with a 300000
        // ms lifetime lapses at T+300000, and saving the same text again keeps that deadline.
        if(searchText == null || !text.equals(searchText)) {
            urlToSearch.put(baseUrl, text);
            urlToLifetime.put(baseUrl, System.currentTimeMillis() + maxLifeTime);
        }
    }

    /**
     * Adapter over the recently viewed history JSON in local storage, styled with the row data the
     * view built.
     */
    private class LastViewedModel extends BaseAdapter {
        private JSONArray items;
        private int count;
        private final HashMap<String, Object> rowData;

        public LastViewedModel(HashMap<String, Object> rowData) {
            this.rowData = rowData;
            reload();
        }

        public void reload() {
            String path = "http://localstorage/user/history/recently_viewed.json";
            CacheResponse response = WebCache.getInstance().get(path);
            count = 0;
            // Any status but HTTP 200 leaves count at 0 and items unchanged.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                items = Utils.json2list(response.getStringValue());
                count = items.size();
            }
            // Notifies observers so an attached list refreshes after a reload.
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView)convertView;
            // Styling is applied only when a new TextView is created; recycled views keep it and
            // only get new text.
            if (view == null) {
                view = new TextView(TroposphereActivity.getActivity());
                view.setPadding(Utils.dp2px(10), 0, 0, 0);
                view.setTextColor(((Integer)rowData.get("color")).intValue());
                Utils.setBackground(view, (Drawable)rowData.get("background"));
                view.setTypeface((Typeface)rowData.get("typeface"));
                view.setGravity(Gravity.CENTER_VERTICAL);
                // The text size is taken in pixels from the row height entry.
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((Integer)rowData.get("height")).intValue());
                view.setMinHeight(Utils.dp2px(44));
            }
            // Titles may contain HTML markup, rendered with Html.fromHtml; a missing title shows
            // as empty.
            String title = items.getJSONObject(position).optString("title", "");
            view.setText(Html.fromHtml(title));
            return view;
        }
    }
}
