/*
 * Keeps the user's bookmark list in local storage at one fixed key, and renders it as an HTML page
 * in a BookmarksView, either as the main view or as a modal with a styled nav bar. Every change to
 * the list goes through resourcePut with a ResourceUpdater that reads the stored JSON bytes and
 * returns the new ones; the parsed list is cached in the bookmarks field and reset to null after
 * each change. handleJump queues downloads for the list page, and resourcesDownloaded then leads
 * through callUi and onUi to renderHtml. Pages that pass through handleJump without being this
 * list update currentUrl and currentTitle, which notifications and actions use to add, delete or
 * toggle a bookmark. On launch, stored bookmark URLs are rewritten through a remote conversion map
 * when the saved version differs from the project version.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.BookmarksView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController
public class BookmarksController extends AsynchronousController<BookmarksView> {

    /**
     * Name of the SharedPreferences file that stores, under PREFERENCES_KEY, the project version
     * the stored bookmarks were last converted to.
     */
    private static final String PREFERENCES_NAME = "bookmarks";
    private static final String PREFERENCES_KEY = "bookmarks_version";
    /**
     * When true, each change to the stored list is also sent to DeviceDataManager as a "bookmarks"
     * entry.
     */
    private boolean sendToDeviceData;
    /**
     * Title and URL of the page last seen by update(); they are the defaults for add, delete and
     * toggle. currentUrl has bookmarksBaseUrl stripped from it.
     */
    private String currentTitle;
    private String currentUrl;
    private String defaultTitle;
    /**
     * Cached parsed list with absolute URLs, built lazily by getBookmarks; null means it must be
     * re-read from local storage.
     */
    private JSONArray bookmarks;
    private String bookmarksBaseUrl;

    public BookmarksController(NavigationManager navManager) {
        super(navManager, "application/x-bookmarks-list+json");
    }

    @Override
    protected void init() throws Exception {
        // Both settings are read before NotificationCenter.bind, so notification handlers find
        // them set.
        sendToDeviceData = Config.opt(getAddress("send_to_device_data"), false);
        defaultTitle = Config.getString(getAddress("lang.unnamed_bookmark_title"));

        NotificationCenter.bind(this);

        bookmarksBaseUrl = Config.getURL(getAddress("base_url"));
        if (sendToDeviceData) {
            // Sends a null "bookmarked_urls" entry before the current list is sent.
            DeviceDataManager.getInstance().send(new JSONObject("bookmarked_urls", null));
            updateDeviceDataManager(null);
        }
    }

    @Override
    protected void createView() {
        view = new BookmarksView(TroposphereActivity.getActivity());
        view.setController(this);
        // The nav bar is shown only for the modal presentation; renderHtml styles it once its
        // images are in.
        if (manager.getLayoutManager().isModalMode()) {
            // The nav bar is hidden outside modal mode; in modal mode renderHtml later hands the
            // resources to the view to style it.
            view.findViewById(R.id.navbar).setVisibility(View.VISIBLE);
            manager.getLayoutManager().setModal(view, this, true);
        } else {
            manager.getLayoutManager().setMainView(view);
            view.findViewById(R.id.navbar).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        boolean result;
        // checkLink decides whether this response is the bookmarks list itself; any other response
        // is a page the user may bookmark.
        if (checkLink(response)) {
            if (useCachedViewForResponse(response)) {
                result = true;
            } else {
                // download remote data
                JSONArray bookmarks = getBookmarks();
                for (int i = 0; i < bookmarks.size(); i++) {
                    JSONObject bookmark = bookmarks.getJSONObject(i);
                    // Each bookmark with a data_url gets its own request, keyed by the absolute
                    // URL so renderHtml can find the result under the same key.
                    String dataUrl = bookmark.optString("data_url", null);
                    if (dataUrl != null) {
                        dataUrl = Utils.realUrl(dataUrl, baseUrl);
                        addAsynchronousRequest(dataUrl, String.format("bookmark_data_%s", dataUrl));
                    }
                }
                // This local baseUrl is declared only here, so the per-bookmark loop above
                // resolves data_url without it.
                String baseUrl = response.getLocation();
                resources = response.getResources();
                boolean isModal = Utils.getFromMap("transition.type", response.state) == LayoutManager.TRANSITION_TYPE.MODAL;
                String templateUrl = Utils.realUrl((String) Utils.getFromMap("subviews.list_view.template_url", resources), baseUrl);
                // The list template is always fetched; the three nav bar images below are only
                // fetched for a modal transition, and each is skipped when no URL can be resolved
                // for it.
                addAsynchronousRequest(templateUrl, "template", null);
                if (isModal) {
                    JSONObject backgroundImage = (JSONObject) Utils.getFromMap("subviews.nav_bar.background_image", resources);
                    String backgroundImageUrl = Utils.getAlternativeResourceUrl(backgroundImage, "url", baseUrl);
                    if (backgroundImageUrl != null) {
                        addAsynchronousRequest(backgroundImageUrl, "subviews.nav_bar.background_image", backgroundImage);

                    }
                    JSONObject doneNormal = (JSONObject) Utils.getFromMap("subviews.nav_bar.done_button_image_normal", resources);
                    String doneNormalUrl = Utils.getAlternativeResourceUrl(doneNormal, "url", baseUrl);
                    if (doneNormalUrl != null) {
                        addAsynchronousRequest(doneNormalUrl, "subviews.nav_bar.done_button_image_normal", doneNormal);

                    }
                    JSONObject donePressed = (JSONObject) Utils.getFromMap("subviews.nav_bar.done_button_image_pressed", resources);
                    String donePressedUrl = Utils.getAlternativeResourceUrl(donePressed, "url", baseUrl);
                    if (donePressedUrl != null) {
                        addAsynchronousRequest(donePressedUrl, "subviews.nav_bar.done_button_image_pressed", donePressed);

                    }
                }

                // Starts the queued requests; once they finish, resourcesDownloaded calls callUi,
                // which reaches renderHtml through onUi.
                downloadAdditionalResources();
                result = true;
            }
        } else {
            // A page reached by a modal transition leaves currentUrl and currentTitle as they
            // were.
            if (!LayoutManager.isTransitionModal(response.state)) {
                JSONObject metadata = response.getMetadata();
                String url = response.getURL();
                update(url, metadata);
            }
            // Returning false tells the caller this controller did not take over the response.
            result = false;
        }
        return result;
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        callUi();
    }

    @Override
    protected void onUi(Object... params) {
        renderHtml();
    }

    /**
     * Does nothing once cancelDownloadingResources has cleared the view.
     */
    private void renderHtml() {
        if (view != null) {
            AsyncState asyncState = getAsyncState("template");
            String template = (String) asyncState.value;
            JSONArray bookmarks = getBookmarks();
            int size = bookmarks.size();
            for (int i = 0; i < size; i++) {
                JSONObject bookmark = bookmarks.getJSONObject(i);
                String dataUrl = bookmark.optString("data_url", null);
                if (dataUrl != null) {
                    dataUrl = Utils.realUrl(dataUrl, baseUrl);
                    AsyncState state = getAsyncState(String.format("bookmark_data_%s", dataUrl));
                     // Downloaded data is merged with putAll into the cached bookmark objects, so
                     // its keys overwrite stored ones and stay until the cache is reset.
                     if (state != null && state.value instanceof JSONObject) {
                         JSONObject data = (JSONObject)state.value;
                         bookmark.putAll(data);
                     }
                }
            }
            // The template receives a single key, "bookmarks", holding the merged list.
            String html = renderTemplate(template, new JSONObject("bookmarks", bookmarks));
            // The template response URL serves as the page's base URL, so relative links in the
            // template resolve against it.
            view.getHtmlView().loadDataWithBaseUrl(asyncState.response.getURL(), html);
            if (manager.getLayoutManager().isModalMode()) {
                view.setResources(resources, this);
            }
        }
    }

    @NotificationMethod(messages = "bookmark.add")
    public void addBookmark() {
        addBookmark(currentUrl, currentTitle, null);
    }

    /**
     * action holds extra fields from a handleAction call: they are copied into the new bookmark,
     * and its "silent" flag suppresses the JavaScript callback, notification and HUD.
     */
    private void addBookmark(final String url, final String title, final JSONObject action) {

        ResourceUpdater upd = new ResourceUpdater() {
            @Override
            public byte[] updateResource(byte[] resource) {
                final JSONArray lst;
                // No stored resource means no bookmarks yet, so the update starts from an empty
                // list.
                if (resource == null) {
                    lst = new JSONArray();
                } else {
                    lst = Utils.json2list(new String(resource));
                }

                // Stored URLs are relative: if bookmarksBaseUrl is B and url resolves to B +
                // "news/1", the entry stores "news/1".
                final String bookmarkUrl = Utils.realUrl(url, bookmarksBaseUrl).replace(bookmarksBaseUrl, "");

                // check if equal bookmark already exists
                boolean needSave = true;
                // The duplicate check compares stored relative URLs with the new relative one; a
                // match leaves the list unchanged but still returns it.
                for (JSONObject bookmark : lst.toJSONList()) {
                    String burl = bookmark.optString("url", null);
                    if (burl != null && burl.equals(bookmarkUrl)) {
                        needSave = false;
                        break;
                    }
                }

                if (needSave == true) {
                    JSONObject newBookmark;
                    boolean silent =  false;
                    if (action == null) {
                        newBookmark = new JSONObject();
                    } else {
                        newBookmark = new JSONObject(action);
                        silent = newBookmark.optBoolean("silent", false);
                        // "source" and "silent" are control fields for this call and are not
                        // persisted with the bookmark.
                        newBookmark.remove("source");
                        newBookmark.remove("silent");
                    }
                    newBookmark.put("url", bookmarkUrl);
                    newBookmark.put("title", title);
                    newBookmark.put("version", Utils.getProjectVersion());
                    // New bookmarks go to index 0, so the list runs from newest to oldest.
                    lst.add(0, newBookmark);
                    Environment.getInstance().put("is_bookmarked", true);
                    if (!silent) {
                        JSONObject params;
                        if (action == null) {
                            params = new JSONObject();
                        } else {
                            params = new JSONObject(action);
                        }
                        params.put("url", url);
                        params.put("title", title);

                        // The page callback is only run when the view exists and the code is on
                        // the UI thread.
                        if (view != null && Utils.isUiThread()) {
                            view.getHtmlView()
                                    .loadUrl(String.format("javascript:bookmark_added(%s)", params.toString()));
                        }
                        NotificationCenter.postNotification("bookmark.added", params);

                        // show HUD
                        String hudUrl = Utils.createActionUrl("hud", "show", new JSONObject(
                                "text",
                                Config.getString(getAddress("lang.label.bookmark_added_message")),
                                "image",
                                "add_bookmark"
                        ));

                        manager.handleUrl(hudUrl);
                    }

                    // Cached views and the parsed list are reset so the next render reads the
                    // stored list again.
                    invalidateViewCaches();
                    bookmarks = null;
                }
                // Called whether or not a bookmark was added, so device data gets the list either
                // way.
                updateDeviceDataManager(lst);
                return lst.toString().getBytes();
            }
        };
        resourcePut("http://localstorage/user/bookmarks", upd);

        // Rebuilds the cache and republishes it to the Environment after the update.
        getBookmarks();
    }

    /**
     * With a null list, the stored list is read from local storage; an empty list is sent as null,
     * so device data gets null rather than an empty array.
     */
    private void updateDeviceDataManager(JSONArray lst) {
        if (sendToDeviceData) {
            byte[] storedBookmarks = Localstorage.get("http://localstorage/user/bookmarks");
            if (lst == null) {
                if (storedBookmarks != null && storedBookmarks.length > 0) {
                    lst = new JSONArray(new String(storedBookmarks));
                }
            } else {
                if (lst.length() == 0) {
                    lst = null;
                }
            }
            DeviceDataManager.getInstance().send(new JSONObject("bookmarks", lst));
        }
    }

    @NotificationMethod(messages = "bookmark.delete")
    public void deleteBookmark() {
        deleteBookmark(currentUrl, true, false);
    }

    /**
     * reload re-renders the list page afterwards; silent skips the page callback, the notification
     * and the HUD.
     */
    public void deleteBookmark(final String bookmarkUrl, final boolean reload, final boolean silent) {

        // Filled inside the updater with the removed entry; it stays empty when no entry matched,
        // and is posted in that state.
        final JSONObject deletedBookmark = new JSONObject();

        ResourceUpdater upd = new ResourceUpdater() {
            @Override
            public byte[] updateResource(byte[] resource) {
                // A missing stored resource makes the updater return null.
                byte[] result = null;

                if (resource != null) {
                    JSONArray lst = Utils.json2list(new String(resource));

                    // find bookmark
                    String compareUrl = Utils.realUrl(bookmarkUrl, bookmarksBaseUrl);
                    for (int i = 0; i < lst.length(); i++) {
                        JSONObject entry = lst.getJSONObject(i);
                        String url = Utils.realUrl(entry.getString("url"), bookmarksBaseUrl);
                        if (url != null && url.equals(compareUrl)) {
                            deletedBookmark.putAll(entry);
                            // Only the first matching entry is removed, because of the break
                            // below.
                            lst.remove(entry);

                            if (!silent && view != null && Utils.isUiThread()) {
                                view.getHtmlView().loadUrl(String.format("javascript:bookmark_deleted(%s)", deletedBookmark.toString()));
                            }
                            break;
                        }
                    }

                    // The cached list already holds absolute URLs, so it is compared with
                    // compareUrl directly.
                    JSONArray list = getBookmarks();
                    for (JSONObject d : list.toJSONList()) {
                        if (d.optString("url").equals(compareUrl)) {
                            list.remove(d);
                        }
                    }

                    updateDeviceDataManager(lst);
                    bookmarks = null;
                    result = lst.toString().getBytes();
                }
                return result;
            }
        };
        resourcePut("http://localstorage/user/bookmarks", upd);

        // Recomputed for the current page, which may be a different page from the one just
        // deleted.
        Environment.getInstance().put("is_bookmarked", isBookmarked());
        if (!silent) {
            NotificationCenter.postNotification("bookmark.deleted", deletedBookmark);

            // show HUD
            String hudUrl = Utils.createActionUrl("hud", "show", new JSONObject(
                    "text",
                    Config.getString(getAddress("lang.label.bookmark_deleted_message")),
                    "image",
                    "delete_bookmark"
                    ));

            manager.handleUrl(hudUrl);
        }

        if (reload) {
            renderHtml();
        }

        invalidateViewCaches();
        getBookmarks();
    }

    /**
     * Compares the absolute current URL with the cached list, whose URLs getBookmarks has made
     * absolute.
     */
    private boolean isBookmarked() {
        boolean result = false;

        JSONArray bookmarks = getBookmarks();
        if (bookmarks != null) {
            String url = Utils.realUrl(currentUrl, bookmarksBaseUrl);
            for (JSONObject bookmark : bookmarks.toJSONList()) {
                String bookmarkUrl = bookmark.optString("url", null);
                if (bookmarkUrl != null && bookmarkUrl.equals(url)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    @NotificationMethod(messages = {"app.launch", "app.launch_from_background"})
    public void convertBookmarks() {
        // The saved version defaults to "0.0", so on a first run conversion is attempted whenever
        // the project version differs from it.
        if (!getCurrentVersion().equals(Utils.getProjectVersion())) {
            String convertMapUrl = (String)Config.opt(getAddress("conversion_map_url"));
            if (convertMapUrl != null) {
                AsyncRequest request = new AsyncRequest(convertMapUrl, new WebCache.AsyncRequestAdapter() {
                    @Override
                    public void requestFinished(CacheResponse response) {
                        convertBookmarks(response);
                    }
                });
                // The conversion map is fetched asynchronously; the stored list is rewritten only
                // after the request finishes.
                WebCache.getInstance().get(request);
            }
        }
    }

    private void convertBookmarks(final CacheResponse conversionResponse) {
        ResourceUpdater upd = new ResourceUpdater() {
            @Override
            public byte[] updateResource(byte[] resource) {
                byte[] result = null;
                // The version is saved only when a stored list exists, so with no bookmarks the
                // check and request repeat on every launch.
                if (resource != null) {
                    String projectVersion = Utils.getProjectVersion();
                    JSONArray bookmarks = Utils.json2list(new String(resource));
                    // The map is keyed by "major.minor" version; each value maps old bookmark URLs
                    // to new ones.
                    JSONObject map = conversionResponse.getResources();
                    for (int i = 0; i < bookmarks.length(); i++) {
                        JSONObject bookmark = bookmarks.getJSONObject(i);

                        String url = bookmark.optString("url");
                        if (url != null) {
                            // Bookmarks without a version are treated as "0.0". Every bookmark
                            // with a URL is stamped with the project version even when no map
                            // applies.
                            String version = bookmark.optString("version", "0.0");
                            JSONObject conversionMap = getConversionMap(version, map);
                            bookmark.put("version", projectVersion);
                            if (conversionMap != null) {
                                // The old URL is looked up in the chosen map; a result of null
                                // keeps the old URL.
                                url = conversionMap.optString(url);
                                if (url != null) {
                                    bookmark.put("url", url);
                                }
                            }
                        }
                    }

                    saveCurrentVersion(projectVersion);
                    result = bookmarks.toString().getBytes();
                }
                return result;
            }

            // An exact version key wins. Otherwise the smallest key above the bookmark's version
            // is used. For bookmark version 1.2 and keys 1.0, 1.5 and 2.0: 1.0 is lower, 1.5
            // becomes best, and 2.0 does not replace it. With no key at or above the version, null
            // is returned.
            private JSONObject getConversionMap(String version, JSONObject map) {
                MajorMinor currentVersion = new MajorMinor(version);
                String bestFit = null;
                MajorMinor bestVersion = null;
                for (String v : map.keySet()) {
                    final MajorMinor candidate = new MajorMinor(v);
                    if (candidate.isEqual(currentVersion)) {
                        bestFit = v;
                        break;
                    }

                    if (candidate.isGreater(currentVersion)) {
                        if (bestVersion == null || bestVersion.isGreater(candidate)) {
                            // new best version
                            bestFit = v;
                            bestVersion = candidate;
                        }
                    }
                }

                return bestFit == null ? null : map.getJSONObject(bestFit);
            }

            // Parses exactly two dot-separated integers; "1.2.3", "1" or "a.b" throw
            // IllegalStateException, which escapes the updater.
            class MajorMinor {
                private int major;
                private int minor;

                public MajorMinor(String majorMinor) {
                    String[] parsed = majorMinor.split("\\.");
                    if (parsed.length != 2) {
                        throw new IllegalStateException("Incorrect version: " + majorMinor);
                    }
                    try {
                        major = Integer.parseInt(parsed[0]);
                        minor = Integer.parseInt(parsed[1]);
                    } catch (NumberFormatException ex) {
                        throw new IllegalStateException("Incorrect version: " + majorMinor);
                    }
                }

                public boolean isGreater(MajorMinor other) {
                    // Compares major first, then minor: 2.0 is greater than 1.9, and 1.10 is
                    // greater than 1.9.
                    return major > other.major || (major == other.major && minor > other.minor);
                }

                public boolean isEqual(MajorMinor other) {
                    return major == other.major && minor == other.minor;
                }
            }
        };

        resourcePut("http://localstorage/user/bookmarks", upd);
    }

    private String getCurrentVersion() {
        return prefs().getString(PREFERENCES_KEY, "0.0");
    }

    private static void saveCurrentVersion(String version)
    {
        prefs().edit().putString(PREFERENCES_KEY, version).apply();
    }

    private static SharedPreferences prefs()
    {
        return TroposphereActivity.getActivity().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Missing or empty storage yields an empty list. The result is also published in the
     * Environment under bookmarks.list, so any change to it shows there too.
     */
    private JSONArray getBookmarks() {
        if (bookmarks != null) {
            return bookmarks;
        }

        byte[] resource = Localstorage.get("http://localstorage/user/bookmarks");
        if (resource != null && resource.length > 0) {
            bookmarks = new JSONArray(new String(resource));
            // make absolute url
            int size = bookmarks.length();
            for (int i = 0; i < size; i++) {
                JSONObject bookmark = bookmarks.getJSONObject(i);
                // URLs are stored relative and turned absolute only in this cached copy.
                String url = bookmark.optString("url", "");
                url = Utils.realUrl(url, bookmarksBaseUrl);
                bookmark.put("url", url);
            }
        } else {
            bookmarks = new JSONArray();
        }

        JSONObject bookmarksEnvironment = Environment.getInstance().optJSONObject("bookmarks");
        if (bookmarksEnvironment == null) {
            bookmarksEnvironment = new JSONObject();
            Environment.getInstance().put("bookmarks", bookmarksEnvironment);
        }
        bookmarksEnvironment.put("list", bookmarks);

        return bookmarks;
    }

    @Override
    public void processUrl(String url) {
        // Links from the list page carrying "#RemoveBookmark" and a url parameter delete that
        // bookmark and re-render; all other URLs go to the base controller.
        if (url.contains("#RemoveBookmark")) {
            String bookmarkUrl = Utils.decodeParamFromUrl(url, "url");
            if (bookmarkUrl != null) {
                deleteBookmark(bookmarkUrl, true, false);
                return;
            }
        }

        super.processUrl(url);
    }

    /**
     * Drops the view and the cache, so a later renderHtml does nothing and the next getBookmarks
     * re-reads storage.
     */
    @Override
    public synchronized void cancelDownloadingResources() {
        view = null;
        bookmarks = null;
    }

    private void update(String url, JSONObject meta) {
        // url must not be null. The base URL is stripped so currentUrl has the same relative form
        // as stored bookmarks.
        currentUrl = url.replace(bookmarksBaseUrl, "");
        Environment.getInstance().put("is_bookmarked", isBookmarked());

        currentTitle = null;

        // The title falls back from bookmark_name to title and then to the configured unnamed
        // title.
        currentTitle = meta.optString("bookmark_name", null);
        if (currentTitle == null) {
            currentTitle = meta.optString("title", null);
        }
        if (currentTitle == null) {
            currentTitle = defaultTitle;
        }
    }

    @NotificationMethod(messages = "bookmark.change_url")
    public void onChangeUrl(NotificationCenter.AppMessage msg) {
        // The message extra must hold "bookmark_url" as a String and "meta" as a JSONObject, since
        // update dereferences both.
        String url = (String) msg.extra.get("bookmark_url");
        JSONObject meta = (JSONObject) msg.extra.get("meta");
        update(url, meta);
    }

    @Override
    public boolean handleAction(String action, JSONObject params) {
        boolean result = true;
        switch (action) {
            case "add": {
                // url and title in params override the current page's values; the whole params
                // object is passed on as the action.
                String url = params.optString("url", currentUrl);
                String title = params.optString("title", currentTitle);
                addBookmark(url, title, params);
                break;
            }
            case "delete": {
                String url = params.optString("url", currentUrl);
                // Deleting through an action never re-renders the list; "silent" is read from
                // params.
                deleteBookmark(url, false, params.optBoolean("silent", false));
                break;
            }
            case "toggle": {
                // Toggle always acts on the current page, not on any URL in params.
                if (isBookmarked()) {
                    deleteBookmark(currentUrl, false, false);
                } else {
                    addBookmark();
                }
                break;
            }
            default: {
                // Unknown actions return false so the caller knows they were not handled.
                result = false;
                break;
            }
        }
        return result;
    }
}
