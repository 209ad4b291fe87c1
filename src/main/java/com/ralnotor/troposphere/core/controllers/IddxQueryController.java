/*
 * Drives a screen that queries a downloaded database. On a jump it reads the response's resources,
 * shows the view, and queues asynchronous downloads of the database file. When the view asks for
 * them, it also queues the bar, navbar, tablet pane, search-criteria and results images. When
 * every queued download has finished, resourcesDownloaded writes the database to the old-database
 * directory, or reuses the copy whose etag matches the one kept in shared preferences, and opens
 * it as the query model for the view. If the database download fails and a copy already exists on
 * disk, requestFailed opens that copy and completes the task count itself.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.BaseAdapter;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.models.IddxQueryModel;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IddxQueryView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class IddxQueryController extends AsynchronousController<View> {
    private static final String PREFERENCE_NAME = "iddx.preferences";
    /**
     * Replaced, not mutated, each time a database is opened; its adapter carries over to the new
     * model so the view keeps the same list.
     */
    private IddxQueryModel model;
    private String baseUrl;
    private IddxQueryView iddxQueryView;
    /**
     * Format string that jumpToDisease fills with a disease id; it is read from resources on each
     * jump, so jumpToDisease needs a handled jump first.
     */
    private String diseaseUrlTemplate;

    public IddxQueryController(NavigationManager manager) {
        super(manager, "application/x-iddx-query+json");
    }

    @Override
    protected void createView() {
        iddxQueryView = new IddxQueryView(this);
        this.view = iddxQueryView.getView();
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        if(!checkLink(response)) {
            return false;
        }
        resources = response.getResources();
        diseaseUrlTemplate = (String) resources.get("disease_url_template");
        iddxQueryView.processUrl(response.getURL());

        NotificationCenter.postNotification("nav_bar.set_title", "title", iddxQueryView.getTitle());

        baseUrl = response.getLocation();
        // The database URL may be relative and is resolved against the response location.
        String databaseUrl = Utils.realUrl((String) resources.get("database_url"), response.getLocation());
        // Posted at the front of the UI queue so the criteria names are applied ahead of other
        // queued UI work.
        TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (IddxQueryController.this.iddxQueryView != null) {
                    IddxQueryController.this.iddxQueryView.setCriteriaNames(IddxQueryController.this.resources);
                }
            }
        });
        manager.getLayoutManager().setMainView(iddxQueryView.getView());

        // Always request the database; the stored etag is compared once it arrives.
        addAsynchronousRequest(databaseUrl, "db_url", Utils.mapFromArray("no_process", Boolean.valueOf(true)));

        // When the view doesn't need images, only the database is fetched and the loading
        // indicator is hidden at once.
        if(iddxQueryView.shouldLoadResources()) {
            gatherUrls(response.getLocation());
        } else {
            iddxQueryView.getView().hideIndicator();
        }
        // Runs after all requests for this jump have been queued.
        downloadAdditionalResources();

        return true;
    }

    @Override
    public void destroyResources() {
    }

    /**
     * Queues one image request per resource. Each request is tagged with a dotted friendly name
     * such as search_criteria.disclosure_icon and a params object giving its fill mode: ninepatch
     * by default, tile for the table list and results backgrounds, none for the selection and
     * disclosure icons.
     */
    private void gatherUrls(String baseUrl) {
        JSONObject barResources = resources.getJSONObject("bar");
        Iterator<String> it = barResources.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            JSONArray alternatives = barResources.getJSONArray(key);
            String url = Utils.getAlternativeResourceUrl(alternatives, baseUrl);
            addAsynchronousRequest(url, key, barResources);
        }
        // The fill mode is added to the bar object only after its requests were queued with that
        // same object as params.
        barResources.put("fill_mode", "ninepatch");

        // Tablet layouts also need the two pane backgrounds and the navbar background and back
        // images, all stretched as nine-patches.
        if (Utils.isTablet()) {
            JSONObject tabletBackground = resources.getJSONObject("tablet_pane_background");
            tabletBackground.put("fill_mode", "ninepatch");
            String url = Utils.getAlternativeResourceUrl(tabletBackground.getJSONArray("left"), baseUrl);
            addAsynchronousRequest(url, "tablet_pane_background.left", tabletBackground);
            url = Utils.getAlternativeResourceUrl(tabletBackground.getJSONArray("right"), baseUrl);
            addAsynchronousRequest(url, "tablet_pane_background.right", tabletBackground);

            JSONObject navbar = resources.getJSONObject("navbar");
            navbar.put("fill_mode", "ninepatch");
            url = Utils.getAlternativeResourceUrl(navbar.getJSONArray("background"), baseUrl);
            addAsynchronousRequest(url, "navbar.background", navbar);
            url = Utils.getAlternativeResourceUrl(navbar.getJSONArray("back"), baseUrl);
            addAsynchronousRequest(url, "navbar.back", navbar);
        }

        String searchCriteriaFriendlyName = "search_criteria";
        JSONObject searchCriteria = resources.getJSONObject(searchCriteriaFriendlyName);
        it = searchCriteria.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            Object value = searchCriteria.get(key);
            // Non-array entries in search_criteria are skipped; only arrays of alternative URLs
            // lead to a download.
            if (value instanceof JSONArray) {
                JSONArray array = searchCriteria.getJSONArray(key);
                String url = Utils.getAlternativeResourceUrl(array, baseUrl);
                JSONObject params = new JSONObject();
                params.put(key, array);

                String fillMode = "ninepatch";
                if (key.equals("table_list_background")) {
                    fillMode = "tile";
                } else if (key.equals("criteria_selected_icon") || key.equals("disclosure_icon")) {
                    fillMode = "none";
                }
                params.put("fill_mode", fillMode);
                addAsynchronousRequest(url, String.format("%s.%s", searchCriteriaFriendlyName, key), params);
            }
        }

        String resultsFriendlyName = "results";
        JSONObject results = resources.getJSONObject(resultsFriendlyName);
        it = results.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            Object value = results.get(key);
            // String entries in results are skipped; every other value is read as an array of
            // alternative URLs.
            if (value instanceof String) {
                continue;
            }
            JSONArray array = results.getJSONArray(key);
            String url = Utils.getAlternativeResourceUrl(array, baseUrl);
            JSONObject params = new JSONObject();
            params.put(key, array);

            String fillMode = "tile";
            if (key.equals("disclosure")) {
                fillMode = "none";
            }
            params.put("fill_mode", fillMode);
            addAsynchronousRequest(url, String.format("%s.%s", resultsFriendlyName, key), params);
        }
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // A failure from a cancelled or superseded download is dropped, as super drops it.
        if (response.getAsyncToken() != asyncToken) {
            return;
        }
        String url = response.getURL();
        // Only the first friendly name registered for the URL is checked. If the database download
        // fails but a copy from an earlier run exists, that copy is opened and the task counts as
        // finished without reporting failure.
        if (urlToFriendlyNames.get(url).get(0).equals("db_url")) {
            // Takes the last path segment as the file name, e.g. .../data/iddx.db gives iddx.db,
            // so a fallback copy is found only under that same name in the old-database directory.
            String dbName = url.substring(url.lastIndexOf('/') + 1);
            File db = new File(Utils.getOldDatabaseDir() + dbName);
            if (db.exists()) {
                openDB(db.getAbsolutePath());
                // Counts the failed download as done so the batch can still complete; when it is
                // the last one, resourcesDownloaded is called here rather than through super.
                finishedTasksCount++;
                if (finishedTasksCount == totalTasksCount) {
                    resourcesDownloaded();
                }
                return;
            }
        }
        super.requestFailed(response);
    }

    private void saveDB(CacheResponse response) {
        // Nothing is saved when the response is missing or its status isn't HTTP 200, so any model
        // opened earlier stays in place.
        if (response == null || response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            return;
        }
        try {
            String url = response.getURL();
            String dbName = url.substring(url.lastIndexOf('/') + 1);
            File db = new File(Utils.getOldDatabaseDir() + dbName);
            // Stays empty unless a copy already exists and the response carries an etag; this is
            // the value saveEtag stores.
            String etag = "";
            if (db.exists()) {
                String responseEtag = response.getHeader("etag");
                if (responseEtag != null) {
                    etag = responseEtag;
                    // A matching etag means the file on disk is current, so it is reopened without
                    // being rewritten and the etag is not stored again.
                    if (etag.equals(getEtag())) {
                        openDB(db.getAbsolutePath());
                        return;
                    }
                }
            }
            // An older file is replaced in full by the new response body.
            if (db.exists()) {
                db.delete();
            }
            db.createNewFile();
            FileOutputStream out = new FileOutputStream(db);
            try {
                byte data[] = response.getData();
                out.write(data);
                out.flush();
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            openDB(db.getAbsolutePath());
            // The etag is stored only after the new file has been written and opened.
            saveEtag(etag);
        } catch (IOException e1) {
            // A file error is reported through the error handler as a response built with status
            // 599.
            manager.getErrorHandler().showError(new CacheResponse(null, null, 599));
        }
    }

    private void saveEtag(String etag) {
        // A single etag key in a private preferences file, used for whichever database URL this
        // controller loads.
        SharedPreferences prefs = TroposphereActivity.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("etag", etag).apply();
    }

    private String getEtag() {
        SharedPreferences prefs = TroposphereActivity.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getString("etag", "");
    }

    /**
     * The first call builds the model. Later calls close the old model, pass its adapter to the
     * new one, and post notifyDataSetInvalidated to the UI handler so lists bound to that adapter
     * redraw from the new database.
     */
    private void openDB(String path) {
        if (model == null) {
            model = new IddxQueryModel(path);
        } else {
            final BaseAdapter adapter = model.getAdapter();
            model.close();
            model = new IddxQueryModel(path, adapter);
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    model.getAdapter().notifyDataSetInvalidated();
                }
            });
        }
        if (iddxQueryView != null) {
            iddxQueryView.setQueryModel(model);
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();

        // Captured so the posted runnable uses the view present at this moment.
        final IddxQueryView iddxView = iddxQueryView;
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (iddxView != null && iddxView.shouldLoadResources()) {
                    iddxView.resourcesDownloaded();
                }
            }
        });

        // The database is written and opened only after every download, images included, has
        // finished.
        saveDB(getAsyncState("db_url").response);
        if (iddxView != null) {
            iddxView.getView().hideIndicator();
        }
    }

    public void jumpToDisease(int diseaseId) {
        // e.g. a template disease/%d with id 42 gives disease/42, which is then resolved against
        // the location of the last jump.
        String url = String.format(diseaseUrlTemplate, diseaseId);
        processUrl(Utils.realUrl(url, baseUrl));
    }
}
