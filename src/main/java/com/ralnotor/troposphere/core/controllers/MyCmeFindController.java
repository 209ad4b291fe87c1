/*
 * Drives a screen that lists CME courses from a downloaded JSON feed, either as one filtered
 * course list or as per-category counts for Specialties, Topics or Professions, with a search
 * panel and an optional menu and navigation bar. A jump reaches handleJump, which either reuses
 * the cached view or builds a new one and calls handleResources. That method picks downloads from
 * the URL fragment and queues them under names such as "courses" or "category_template". When they
 * finish, resourcesDownloaded renders each HTML pane from the named results. The parsed course
 * feed is cached by ETag across renders, and search runs on its own worker thread.
 */
package com.ralnotor.troposphere.core.controllers;

import android.support.annotation.Nullable;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.views.FindView;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class MyCmeFindController extends AsynchronousController<FindView> implements BackHandler {
    private HtmlView         menuHtml;
    private HtmlView         navigationHtml;
    private HtmlView         mainHtml;
    private HtmlView         searchHtml;
    private JSONObject       menuContext;
    /**
     * State carried by the jump response; it is stored in handleJump before the view is built, and
     * createView applies it to the new FindView.
     */
    private JSONObject       jumpState;
    /**
     * categoryLabel and categoryUrlSlice are set from the URL fragment in handleResources, for
     * example "Specialties" and "Specialty". title stays null on tablets, so renderNavbar falls
     * back to the browse label. requestUrl is the URL that filterData parses.
     */
    private String           categoryLabel, categoryUrlSlice, coursesEtag, title, requestUrl;
    /**
     * Processed course feed kept with coursesEtag; refresh clears both so the next render parses
     * the feed again.
     */
    private JSONObject       coursesJson;
    /**
     * Read from the "menu_mode" resource in createView. When true, no course or category content
     * is requested or rendered, and search results use the search template.
     */
    private boolean          menuMode;

    public MyCmeFindController(final NavigationManager navManager) {
        super(navManager, "application/x-troposphere-mycmefind+json");
    }

    /**
     * Starts with an empty menu context for the menu template, and binds the controller so its
     * NotificationMethod handlers receive their messages.
     */
    @Override
    public void init() throws Exception {
        menuContext = new JSONObject();
        NotificationCenter.bind(this);
    }

    /**
     * Builds the view and keeps references to its four HTML panes. The navigation pane is hidden
     * when the resources name no "navbar_template", which matches handleResources requesting no
     * navbar then.
     */
    @Override
    protected void createView() {
        view = new FindView(this);
        view.setState(jumpState);
        navigationHtml = view.getNavigationHtml();
        menuHtml = view.getMenuHtml();
        mainHtml = view.getMainHtml();
        mainHtml.showIndicator();
        menuMode = resources.optBoolean("menu_mode");
        view.setMenuMode(menuMode);
        searchHtml = view.getSearchHtml();
        cachedView = view;
        mainHtml.showIndicator();
        if (resources.optString("navbar_template", null) == null) navigationHtml.setVisibility(View.GONE);
    }

    /**
     * Drops the pane and view references so they are rebuilt by createView on the next jump that
     * cannot reuse the cached view.
     */
    @Override
    public void destroyResources() {
        super.destroyResources();
        searchHtml = null;
        mainHtml = null;
        menuHtml = null;
        navigationHtml = null;
        view = null;
    }

    /**
     * A reused cached view keeps its rendered content. Its overlay is cancelled at the front of
     * the UI queue, except in search mode, where the results stay visible. Otherwise the old view
     * is discarded and super.checkView is called explicitly, because this class overrides
     * checkView to do nothing. The downloads are queued before the view is set as main.
     */
    @Override
    public boolean handleJump(final CacheResponse response) {
        boolean result = checkLink(response);
        if(result) {
            TroposphereActivity.getActivity().setBackHandler(this);
            if (useCachedViewForResponse(response)) {
                if (!view.isSearch()) {
                    TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            view.cancelOverlay();
                        }
                    });
                }
                return true;
            }
            view = null;
            jumpState = response.state;
            super.checkView();
            handleResources();
            manager.getLayoutManager().setMainView(view);
        }
        return result;
    }

    /**
     * Course and category rendering each check for their own template, so only the one that
     * handleResources requested draws into the main pane.
     */
    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        if (!menuMode) {
            renderCourses();
            renderCategories();
        }
        AsyncState menuState = getAsyncState("menu");
        if (menuState != null){
            String html = renderTemplate((String)menuState.value, menuContext);
            menuHtml.loadDataWithBaseUrl(menuState.response.getLocation(), html);
        }
        renderNavbar();
        view.showContent();
    }
    
    /**
     * Renders at most once per view because of the navbar-rendered flag. The left button points at
     * the history-back URL, which processUrl also treats as leaving search mode.
     */
    public void renderNavbar() {
        AsyncState navbarState = getAsyncState("navbar");
        if(navbarState != null && !view.isNavbarRendered()) {
            view.setNavbarRendered(true);
            if (title == null) title = Config.getString(getAddress("lang.label.browse"));
            JSONObject navbarData = new JSONObject( "title", title, "left_button", new JSONObject("url", "http://troposphere/history/back", "label", Config.getString(getAddress("lang.label.back")), "style", "back"));
            String html = renderTemplate((String)navbarState.value, navbarData);
            navigationHtml.loadDataWithBaseUrl(navbarState.response.getLocation(), html);
        }
    }

    /**
     * Returns null when nothing was downloaded or the response is invalid, after passing the
     * invalid response to the error handler. When the ETag matches the cached one, a copy of the
     * cached feed is returned. A copy is needed because getCourses overwrites "CMEs", "hidden" and
     * "category" on what it gets. A feed without an ETag is returned directly and not cached.
     */
    private JSONObject getElements() {
        JSONObject elements = null;
        AsyncState courses = getAsyncState("courses");
        if (courses != null) {
            CacheResponse coursesResponse = courses.response;
            if (!coursesResponse.isValid()) {
                showInErrorHandler(coursesResponse);
            } else {
                String etag = coursesEtag;
                String dataEtag = coursesResponse.getHeader("etag");
                if (etag != null && etag.equals(dataEtag)) {
                    elements = Utils.deepCopy(coursesJson);
                }
                if (elements == null) {
                    elements = coursesResponse.getResources();
                    JSONArray CMEs = Utils.processMyCMECoursesList(elements.getJSONArray("CMEs"), true);
                    elements.put("CMEs", CMEs);
                    if (dataEtag != null) {
                        coursesEtag = dataEtag;
                        coursesJson = elements;
                        // callers get a copy so the cached list stays untouched
                        elements = Utils.deepCopy(elements);
                    }
                }
            }
        }
        return elements;
    }

    /**
     * requestUrl must end in a numeric id after its last slash when it holds a single-category
     * fragment. For example, "#Topic/7" keeps only courses whose Overview.Topics contains an entry
     * with Id 7. Without such a fragment, every course is kept.
     */
    private void filterData(JSONObject elements, JSONArray filtered_data) {
        int filter = 0;
        String jpath = null;
        String categoryLabel = null;
        if(requestUrl.contains("#Specialty/")) {
            jpath = "Overview.Specialties";
            categoryLabel = "Specialties";
            filter = Integer.parseInt(requestUrl.substring(requestUrl.lastIndexOf("/")+1));
        } else if(requestUrl.contains("#Topic/")) {
            jpath = "Overview.Topics";
            categoryLabel = "Topics";
            filter = Integer.parseInt(requestUrl.substring(requestUrl.lastIndexOf("/")+1));
        } else if(requestUrl.contains("#Profession/")) {
            jpath = "Overview.Professions";
            categoryLabel = "Professions";
            filter = Integer.parseInt(requestUrl.substring(requestUrl.lastIndexOf("/")+1));
        }
        JSONArray cmes = elements.getJSONArray("CMEs");
        for (Object cme :cmes){
            JSONObject element = (JSONObject) cme;
            // add is reassigned for each category and the loop breaks on the first match, so it
            // ends true only if some category id equals the filter. A course with no categories at
            // that path is dropped.
            if (jpath != null)
            {
                boolean add = false;
                JSONArray categories = (JSONArray)element.search(jpath);
                if(categories!=null){
                    int categoriesSize = categories.size();
                    for(int j = 0; j< categoriesSize; j++) {
                        JSONObject category = categories.getJSONObject(j);
                        int cid = category.optInt("Id",-1);
                        add = (filter == cid)?true:false;
                        if(add) {
                            if (!Utils.isTablet()) {
                                //put a new category into the element
                                String categoryName = (String) category.get("Name");
                                JSONObject currentCategory = new JSONObject("name", categoryLabel, "back_url", "tropo://module/#" + categoryLabel, "category_name", categoryName);
                                // now put it into the elements object for format
                                elements.put("category", currentCategory);
                            }
                            break;
                        }
                    }
                }
                if(add) filtered_data.add(element);
            }
            else {
                filtered_data.add(element);
            }
        }

    }

    /**
     * Returns the feed with "CMEs" replaced by the filtered list and "courses_count" set as a
     * string. Courses at index limit or later get hidden set true. With limit 10 and 25 matches,
     * the first 10 show and 15 are hidden; limit 0 hides all.
     */
    @Nullable
    private JSONObject getCourses(int limit) {
        JSONObject elements = getElements();
        if(elements == null) return elements;
        JSONArray filtered_data = new JSONArray();
        filterData(elements, filtered_data);
        String courses_count = Integer.toString(filtered_data.size());
        //replaces the CMEs with the filtered list if it is different
        elements.put("CMEs", filtered_data);
        elements.put("courses_count", courses_count);

        int size = filtered_data.size();
        for (int i = 0; i < size; i++) {
            JSONObject course = filtered_data.getJSONObject(i);
            course.put("hidden", i >= limit);
        }
        //replace the CMEs with modified data.
        elements.put("CMEs", filtered_data);
        return elements;
    }

    /**
     * The feed carries PublishDate and ExpirationDate in seconds, so they are multiplied by 1000
     * to get milliseconds before formatting.
     */
    private void renderCourses() {
        AsyncState coursesTemplate = getAsyncState("courses_template");
        if (coursesTemplate != null){
            JSONObject courses = getCourses(resources.getInt("courses_limit"));
            if(courses != null){
                JSONArray CMEs = courses.optJSONArray("CMEs");
                    if (CMEs != null) {
                        List<JSONObject> courseList = CMEs.toJSONList();
                        for (JSONObject course: courseList){
                            if (course.containsKey("PublishDate")) {
                                course.put("PublishDateFormatted", Utils.formatDate(((Number) course.get("PublishDate")).longValue() * 1000));
                            }
                            if (course.containsKey("ExpirationDate")) {
                                course.put("ExpirationDateFormatted", Utils.formatDate(((Number) course.get("ExpirationDate")).longValue() * 1000));
                            }
                        }
                    }
                String template = (String)coursesTemplate.value;
                String html = renderTemplate(template, courses);
                mainHtml.loadDataWithBaseUrl(baseUrl, html);
            }
        }
    }

    /**
     * Counts courses for each category name across the whole feed, then lists the categories in
     * the order given by the downloaded category data. For example, a name found in three courses
     * gets count 3 and label "Courses", and one found once gets "Course". A listed category with
     * no courses gets count 0 and no url.
     */
    private void renderCategories(){
        AsyncState categoryTemplate = getAsyncState("category_template"), categoryState = getAsyncState("category");
        if(categoryTemplate != null && categoryState != null){
            HashMap<String, Object> courses = getCourses(0);
            if(courses != null){
                String linkUrl;
                if (Utils.isTablet()){
                    linkUrl = "tropo://module";
                }else{
                    linkUrl = Utils.removeFragment(baseUrl);
                }
                HashMap<String, Object> categoriesByName = new HashMap<String, Object>();
                ArrayList<HashMap<String,Object>> cmes = (ArrayList<HashMap<String,Object>>)courses.get("CMEs");
                if (cmes != null) {
                    for (HashMap<String,Object> course : cmes) {
                        HashMap<String,Object> overView = (HashMap<String,Object>)course.get("Overview");
                        if(overView != null) {
                            ArrayList<HashMap<String, Object>> courseCategories = (ArrayList<HashMap<String, Object>>) overView.get(categoryLabel);
                            if(courseCategories != null) {
                                for (HashMap<String, Object> courseCategory : courseCategories) {
                                    String name = (String) courseCategory.get("Name");
                                    if (name != null){
                                        HashMap<String, Object> categoryData = (HashMap<String, Object>) categoriesByName.get(name);
                                        if (categoryData == null){
                                            int cid = (Integer) courseCategory.get("Id");
                                            // Builds a link such as "<link>#Specialty/12", which
                                            // filterData later parses back into a filter of 12.
                                            String url = String.format(Locale.ENGLISH, "%s#%s/%d", linkUrl, categoryUrlSlice, cid);
                                            categoryData = new HashMap<String, Object>();
                                            categoryData.put("name", name);
                                            categoryData.put("courses_count", 1);
                                            categoryData.put("url", url);
                                            categoriesByName.put(name, categoryData);
                                        }else{
                                            categoryData.put("courses_count", (Integer)categoryData.get("courses_count")+1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                JSONObject data = (JSONObject)categoryState.value;
                ArrayList<HashMap<String,Object>> categories = new ArrayList<HashMap<String, Object>>(categoriesByName.size());
                ArrayList<HashMap<String,Object>> categoryEntries = (ArrayList<HashMap<String,Object>>)data.get(categoryLabel);
                for (HashMap<String,Object> categoryEntry : categoryEntries){
                    String name = (String)categoryEntry.get("Name");
                    if (name != null){
                        HashMap<String, Object> category = (HashMap<String, Object>)categoriesByName.get(name);
                        if (category == null){
                            category = new HashMap<String, Object>();
                            category.put("name", name);
                            category.put("courses_count", 0);
                            category.put("count", 0);
                            category.put("count_label", "Courses");
                        }else{
                            int courseCount = (Integer)category.get("courses_count");
                            category.put("count_label", courseCount == 1 ? "Course" : "Courses");
                            category.put("count", courseCount);
                        }
                        categories.add(category);
                    }
                }
                HashMap<String,Object> context = new HashMap<String,Object>();
                context.put("categories", categories);
                String template = (String)categoryTemplate.value;
                String html = renderTemplate(template, context);
                mainHtml.loadDataWithBaseUrl(categoryState.response.getLocation(), html);
            }
        }
    }

    /**
     * Reloads using baseUrl as the request URL; processUrl calls the private overload with a
     * module URL on tablets instead.
     */
    public void handleResources() {
        handleResources(baseUrl);
    }

    /**
     * Calls the superclass cancel explicitly, because this class overrides
     * cancelDownloadingResources to do nothing. Template URLs are resolved against baseUrl, while
     * the fragment that chooses the content comes from url. Navbar and menu templates are only
     * fetched while the navbar has not been rendered.
     */
    private void handleResources(String url) {
        super.cancelDownloadingResources();
        categoryUrlSlice = null;
        categoryLabel = null;
        requestUrl = url;
        if (!view.isNavbarRendered()){
            String navbarTemplateUrl = Utils.realUrl(resources.optString("navbar_template",null), baseUrl);
            if(navbarTemplateUrl != null)addAsynchronousRequest(navbarTemplateUrl, "navbar");
            if(view.hasMenu()){
                String menuTemplateUrl = Utils.realUrl(resources.getString("menu_template"), baseUrl);
                addAsynchronousRequest(menuTemplateUrl, "menu");
            }
        }
        
        //search results are the same template for tablet and menu modes
        if(menuMode || Utils.isTablet()){
            String searchTemplateUrl = Utils.realUrl(resources.optString("search_results_template"), baseUrl);
            addAsynchronousRequest(searchTemplateUrl, "search_template");
        }

        // A "#Specialties", "#Topics" or "#Professions" fragment requests the category data, whose
        // resource key is derived from the label, for example "topics_url", and the category
        // template. Any other fragment, including "#Topic/7", requests the plain course list
        // template instead.
        title = null;
        if (!menuMode){
            if (url.contains("#Specialties")) {
                categoryLabel = "Specialties";
                categoryUrlSlice = "Specialty";
                if (!Utils.isTablet())
                    title = Config.getString(getAddress("lang.label.specialties"));
            }
            else if(url.contains("#Topics")){
                categoryLabel = "Topics";
                categoryUrlSlice = "Topic";
                if (!Utils.isTablet())
                    title = Config.getString(getAddress("lang.label.topics"));
            }
            else if(url.contains("#Professions")){
                categoryLabel = "Professions";
                categoryUrlSlice = "Profession";
                if (!Utils.isTablet())
                    title = "Professions";
            }
            String coursesUrl = Utils.realUrl(resources.getString("courses_url"), baseUrl);
            addAsynchronousRequest(coursesUrl, "courses");
            if (categoryLabel != null) {
                String categoryDataUrl = Utils.realUrl(resources.getString(String.format("%s_url", categoryLabel.toLowerCase())), baseUrl);
                String categoryTemplateUrl = Utils.realUrl(resources.getString("categories_template"), baseUrl);
                addAsynchronousRequest(categoryDataUrl, "category");
                addAsynchronousRequest(categoryTemplateUrl, "category_template");
            } else {
                String coursesTemplateUrl = Utils.realUrl(resources.getString("courses_template"), baseUrl);
                addAsynchronousRequest(coursesTemplateUrl, "courses_template");
            }
        }
        downloadAdditionalResources();
    }

    /**
     * Called from the search worker thread. Dates are formatted from seconds as in renderCourses.
     * The second pass hides each entry once the count of earlier non-heading entries reaches
     * courses_limit. With limit 2, the entries H, A, B, H, C leave A and B visible and hide the
     * second H and C. no_results is set only when the list, headings included, is empty.
     */
    public boolean renderSearchResult(CacheResponse response) {
        JSONObject courses = response.getResources();
        JSONArray CMEs = Utils.processMyCMECoursesList(courses.optJSONArray("CMEs"), true);
        int curCount = 0, courses_limit = resources.getInt("courses_limit");
        Iterator<JSONObject> iterator; 
        iterator = CMEs.toJSONList().iterator();
        while (iterator.hasNext()) {
            JSONObject course = iterator.next();
            if (course.containsKey("PublishDate")) {
                course.put("PublishDateFormatted", Utils.formatDate(((Number) course.get("PublishDate")).longValue() * 1000));
            }
            if (course.containsKey("ExpirationDate")) {
                course.put("ExpirationDateFormatted", Utils.formatDate(((Number) course.get("ExpirationDate")).longValue() * 1000));
            }
        }
        iterator = CMEs.toJSONList().iterator();
        while (iterator.hasNext()) {
            JSONObject course = iterator.next();
            course.put("hidden", curCount >= courses_limit);
            // headings don't count towards the visible limit
            if (course.get("Heading") == null) curCount++;
        }

		int searchCount = CMEs.size();
        if(searchCount == 0) courses.put("no_results",true);
        courses.put("courses_count", searchCount);
        courses.put("CMEs", CMEs);
        AsyncState search_template = getAsyncState("search_template");
        String template = (String)search_template.value;
        String html = renderTemplate(template, courses);
        searchHtml.loadDataWithBaseUrl(baseUrl, html);
        return true;
    }

    /**
     * Reset to 1 on app launch; searches before any launch message report starting from 0. The
     * value sent with each query is the count before it is incremented.
     */
    private int sessionSearchCount;
    @NotificationMethod(messages = {"app.launch", "app.launch_from_background"})
    public void onAppLaunch() {
        sessionSearchCount = 1;
    }

    /**
     * The network fetch runs off the UI thread after the results pane is cleared and shows its
     * indicator. The country code and URL-encoded search term are substituted into the
     * "search_url" template. On failure, the response URL is set to baseUrl before it goes to the
     * error handler.
     */
    public void search(final String text) {
        NotificationCenter.postNotification("mycme.find","search_query",text,"session_search_count",sessionSearchCount++);
        final MyCmeFindController me = this;
        clearData(searchHtml);
        searchHtml.showIndicator();
        new Thread() {
            public void run() {
                String searchUrl = Utils.realUrl(resources.getString("search_url"), baseUrl);
                searchUrl = searchUrl.replace("{{country_code}}", Utils.getUserCountryCode()).replace("{{search_term}}", Utils.encode(text));
                CacheResponse response = WebCache.getInstance().get(searchUrl);
                if (isErrorResponse(response) || response.getData() == null) {
                    // Blocked before the release is posted, so the release always comes after.
                    me.blockJump();
                    TroposphereActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the view was destroyed meanwhile, nothing is reset here and
                            // releaseJump is not called.
                            if(view != null){
                                view.cancelOverlay();
                                view.cancelSearchMode();
                                searchHtml.hideIndicator();
                                releaseJump();
                            }
                        }
                    });
                    response.setURL(baseUrl);
                    me.showInErrorHandler(response);
                } else {
                    renderSearchResult(response);
                }
            }
        }.start();
    }

    @Override
    public void processUrl(String url) {
        Logger.log(menuMode+"]processing: " + url);
        if (url.equals("http://troposphere/history/back") && view.isSearch()) {
            view.cancelSearchMode();
        } else if (url.startsWith("http://module/#CancelSearch")){
            view.cancelSearchMode();
        } else {
            if (url.startsWith("http://module")) {
                if (!menuMode && Utils.isTablet()){
                    mainHtml.clearView();
                    mainHtml.showIndicator();
                    handleResources(url);
                    return;
                }
                url = Utils.removeParams(Utils.removeFragment(baseUrl)) + url.substring(url.indexOf('#'));
            }
            manager.handleUrl(url);
        }
    }

    /**
     * Back first leaves search mode, and only a second press navigates back in history.
     */
    @Override
    public void backPressed() {
        if (view.isSearch())
            view.cancelSearchMode();
        else
            manager.handleUrl("http://troposphere/history/back");
    }

    /**
     * Account changes can change the course feed, so view caches and the ETag cache are dropped
     * and the next render parses a fresh download.
     */
    @NotificationMethod(messages = {"haymarket.login", "haymarket.logout", "haymarket.registration", "haymarket.user_data_change"})
    public void refresh() {
        invalidateViewCaches();
        coursesEtag = null;
        coursesJson = null;
    }
    
    /**
     * Left empty so the view is only built through the explicit super.checkView call in
     * handleJump.
     */
    protected void checkView() {
        //does nothing here
    }
    /**
     * Left empty so that only handleResources cancels downloads, through its explicit super call.
     */
    public synchronized void cancelDownloadingResources() {
        // do nothing, this controller handles itself
    }
}
