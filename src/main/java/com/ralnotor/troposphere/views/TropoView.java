/*
 * Builds a grid of rows and columns from a JSON layout, where each column is normally a web view
 * whose HTML is inline, fetched from a URL, or made by filling a template with data. parse clears
 * the grid and creates one TropoCol per column entry. Once every column exists, it has each column
 * request its URLs through the AsynchronousController and try to render; render(String) and
 * setError are then called by friendly name as responses arrive, and each column draws only once.
 * onMeasure and onLayout turn percent, dpx or unspecified sizes into pixels, placing columns left
 * to right within rows stacked top to bottom. A shared history state keeps each named column's
 * scroll position and last URL for the next parse, and columns with a target reload another named
 * column on link clicks through a background loader guarded by tokens.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

/**
 * Grid of rows and columns, each column usually holding an HtmlView.
 */
@SuppressLint("InlinedApi") public class TropoView extends ViewGroup {

    /**
     * One grid cell: its parsed width and computed pixel width, its view, its configuration map,
     * and the friendly names under which the controller tracks its data and HTML requests. The
     * token marks the current load, and target loads compare it before touching the view, so an
     * older load is dropped once a newer one starts.
     */
    public static final class TropoCol {
        private final UNIT unit;
        private final int width;
        private int px;
        private final String name;
        private final View view;
        private String historyUrl;
        private long token;
        private final HashMap<String, Object> map;
        private final String baseUrl;
        private String currentUrl;
        private final AsynchronousController controller;
        private final String friendlyNameData, friendlyNameHtml;
        public String dataUrl, htmlUrl;
        /**
         * Set once content or an error has been loaded; render and renderError then do nothing, so
         * only the first arrival is drawn.
         */
        private boolean rendered;
        private HtmlView htmlView;

        public TropoCol(String name, View view, HashMap<String, Object> map, long token, String baseUrl,
                AsynchronousController controller, String friendlyName) {
            this.name = name;
            this.view = view;
            this.token = token;
            this.map = map;
            this.baseUrl = baseUrl;
            this.currentUrl = baseUrl;
            this.controller = controller;
            // The suffixes keep the two requests apart under one column prefix, e.g.
            // tropo[0][1]_data and tropo[0][1]_html.
            this.friendlyNameData = friendlyName + "_data";
            this.friendlyNameHtml = friendlyName + "_html";
            // "30%" gives PERCENT 30 and "120dpx" gives DPX 120; a missing value or any other
            // suffix leaves the width unspecified, so the column shares the leftover space. A
            // non-numeric prefix such as "abc%" makes parseInt throw NumberFormatException.
            String widthStr = (String)map.get("width");
            if (widthStr == null) {
                unit = UNIT.UNSPECIFIED;
                width = 0;
            } else {
                if (widthStr.endsWith("%")) {
                    unit = UNIT.PERCENT;
                    width = Integer.parseInt(widthStr.substring(0, widthStr.length()-1));
                } else if (widthStr.endsWith("dpx")) {
                    unit = UNIT.DPX;
                    width = Integer.parseInt(widthStr.substring(0, widthStr.length()-3));
                } else {
                    unit = UNIT.UNSPECIFIED;
                    width = 0;
                }
            }
        }

        public void setHistoryUrl(String historyUrl) {
            this.historyUrl = historyUrl;
        }

        /**
         * Maps both the request URL and the friendly name to this column, so a response can be
         * routed back by either key. The URLs are computed here rather than in the constructor so
         * that a history URL set in createColumn is taken into account. dataUrl and htmlUrl stay
         * null when nothing is to be fetched, and render reads that as nothing to wait for.
         */
        private void requestUrls(HashMap<String, TropoCol> fnToCol) {
            dataUrl = getDataUrl();
            if (dataUrl != null) {
                fnToCol.put(dataUrl, this);
                controller.addAsynchronousRequest(dataUrl, friendlyNameData, null);
                fnToCol.put(friendlyNameData, this);
            }
            htmlUrl = getHtmlUrl();
            if (htmlUrl != null) {
                fnToCol.put(htmlUrl, this);
                controller.addAsynchronousRequest(htmlUrl, friendlyNameHtml, null);
                fnToCol.put(friendlyNameHtml, this);
            }
        }

        /*
         * The algorithm to get the HTML URL is as follows:
         * 
         *      DEFINED         HISTORY URL
         * A    TEMPLATE_URL    -           Return TEMPLATE_URL
         * B    HTML_URL        NO          Return HTML_URL
         * C    HTML/HTML_URL   YES         Return HISTORY URL
         */
        private String getHtmlUrl() {
            // Also sets currentUrl, which render passes as the base URL: a template keeps the
            // page's base URL, while fetched HTML uses its own address. A history URL with only an
            // inline template matches no branch, so the result is null and the template is read
            // from the map.
            String url = null;
            if (map.containsKey("template_url")) {
                currentUrl = baseUrl;
                url = (String)map.get("template_url");
            } else if (historyUrl == null) {
                if (map.containsKey("html_url")) {
                    url = (String)map.get("html_url");
                    currentUrl = Utils.realUrl(url, baseUrl);
                }
            } else if (map.containsKey("html") || map.containsKey("html_url")){
                url = historyUrl;
                currentUrl = Utils.realUrl(url, baseUrl);
            }
            if (url != null) url = Utils.realUrl(url, baseUrl);
            return url;
        }

        /*
         * Only templated columns have a data URL: the history URL if there is one and
         * data or data_url is defined, otherwise DATA_URL.
         */
        private String getDataUrl() {
            // Example: a column with template_url, data_url and a history URL takes its data from
            // the history URL; without history it uses data_url; inline data alone never yields a
            // URL, so getData reads it from the map.
            String url = null;
            if (map.containsKey("template") || map.containsKey("template_url")) {
                if (historyUrl == null) {
                    if (map.containsKey("data_url")) {
                        url = (String)map.get("data_url");
                    }
                } else if (map.containsKey("data") || map.containsKey("data_url")){
                    url = historyUrl;
                }
            }
            if (url != null) url = Utils.realUrl(url, baseUrl);
            return url;
        }

        @SuppressWarnings("unchecked")
        public void render() {
            // if already rendered or either data or HTML hasn't arrived return
            if (rendered) return;
            // A request counts as pending while its state has no response. render is called again
            // by friendly name as each request lands, so drawing happens only after both have
            // arrived.
            if (dataUrl != null && controller.getAsyncState(friendlyNameData).response == null) return;
            if (htmlUrl != null && controller.getAsyncState(friendlyNameHtml).response == null) return;

            // getData and getHtml read the async states only for URLs that were requested, so the
            // pending checks above must come first.
            HashMap<String, Object> data = getData();
            String html = getHtml();
            // With no HTML at all, nothing is loaded and rendered stays false, so a later call can
            // try again.
            if (html != null) {
                if (map.containsKey("template") || map.containsKey("template_url")) {
                    // Only templated columns are filled with the data map; an html or html_url
                    // column is shown as is.
                    html = controller.renderTemplate(html, data);
                }
                htmlView.loadDataWithBaseUrl(currentUrl, html);
                rendered = true;
            }
        }

        /**
         * Shows the controller's error page only if content hasn't been drawn yet. The column is
         * then marked rendered, so a late successful response won't replace the error.
         */
        public void renderError(CacheResponse response) {
            if (!rendered) {
                String err = controller.getErrorString(response, false);
                htmlView.loadDataWithBaseUrl(controller.getErrorBaseUrl(), err);
                rendered = true;
            }
        }

        @SuppressWarnings("unchecked")
        public HashMap<String, Object> getData() {
            // A value already stored in the async state is used before parsing the raw response.
            // Without a data URL the inline "data" entry is used, which may be null.
            HashMap<String, Object> data;
            if (dataUrl != null) {
                AsynchronousController.AsyncState state = controller.getAsyncState(friendlyNameData);
                if (state.value != null) {
                    data = (HashMap<String, Object>)state.value;
                } else
                    data = state.response.getResources();
            } else
                data = (HashMap<String, Object>)map.get("data");
            return data;
        }

        public String getHtml() {
            // Same lookup for HTML: a fetched value or response first, then inline html, then
            // inline template.
            String html;
            if (htmlUrl != null) {
                AsynchronousController.AsyncState state = controller.getAsyncState(friendlyNameHtml);
                if (state.value != null)
                    html = (String) state.value;
                else
                    html = state.response.getStringValue();

            } else {
                if (map.containsKey("html"))
                    html = (String)map.get("html");
                else if (map.containsKey("template"))
                    html = (String)map.get("template");
                else
                    html = null;
            }
            return html;
        }

        public View getView() {
            return view;
        }

        public int getWidth() {
            return width;
        }

        public UNIT getUnit() {
            return unit;
        }

        public int getPx() {
            return px;
        }

        public void setPx(int px) {
            this.px = px;
        }

        /**
         * The token accessors are synchronized because TargetHtmlLoader reads the token on its own
         * thread while the jump handler writes it on the UI thread.
         */
        public 
        synchronized 
        long getToken() {
            return token;
        }

        public 
        synchronized 
        void setToken(long token) {
            this.token = token;
        }

        public 
        synchronized 
        boolean isTokenValid(long token) {
            return this.token == token;
        }

        public void setHtmlView(HtmlView htmlView) {
            this.htmlView = htmlView;
        }

        public HtmlView getHtmlView() {
            return htmlView;
        }

        public HashMap<String, Object> getMap() {
            return map;
        }

        /**
         * Subscribes onMessage, found by reflection with the parameter types NotificationCenter
         * supports, to every name listed under app_message.names. It needs a callback, names and
         * an HtmlView to call back into. A reflection failure is swallowed and leaves the column
         * unsubscribed. This runs from onAttachedToWindow, so it repeats on each attach.
         */
        public void registerEvents() {
            HashMap<String, Object> app_message = (HashMap<String, Object>)map.get("app_message");
            if (app_message != null && htmlView!=null) {
                String callback = (String)app_message.get("callback");
                ArrayList<Object> names = (ArrayList<Object>)app_message.get("names");
                if (callback != null && names != null) {
                    try {
                        Method onMessage = getClass().getDeclaredMethod("onMessage", NotificationCenter.SUPPORTED_PARAM_TYPES);
                        for (Object name : names) {
                            NotificationCenter.addObserver(this, onMessage, (String)name);
                        }
                    } catch (SecurityException e) {
                    } catch (NoSuchMethodException e) {
                    }
                }
            }
        }

        public void onMessage(NotificationCenter.AppMessage appMessage) {
            String callback = (String)Utils.getFromMap("app_message.callback", map);
            String jsUrl = "javascript:%s('%s'%s)";
            String messageName = escapeJsString(String.valueOf(appMessage.name));
            if (appMessage.extra == null)
                jsUrl = String.format(jsUrl, callback, messageName, "");
            else {
                try {
                    String extraJson = Utils.map2json(appMessage.extra).toString();
                    extraJson = extraJson.replace("%", "\\u0025").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                    extraJson = String.format(",%s", extraJson);
                    jsUrl = String.format(jsUrl, callback, messageName, extraJson);
                } catch (JSONException e) {
                    jsUrl = String.format(jsUrl, callback, messageName, "");
                }
            }
            final String finalJsUrl = jsUrl;
            // WebView calls must run on the main thread, so calls from any other thread are posted
            // to the activity's handler.
            if (Thread.currentThread() == Looper.getMainLooper().getThread())
                htmlView.loadUrl(finalJsUrl);
            else
                TroposphereActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        htmlView.loadUrl(finalJsUrl);
                    }
                });
        }

        /**
         * Removes every observer registered for this column, but only for columns that declare
         * app_message.
         */
        public void unregisterEvents() {
            if (map.containsKey("app_message")) {
                NotificationCenter.removeObserver(this);
            }
        }

        private static String escapeJsString(String s) {
            StringBuilder sb = new StringBuilder(s.length() + 16);
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch < 0x20 || ch == '\'' || ch == '"' || ch == '\\' || ch == '%' || ch == '<' || ch == '>'
                        || ch == '&' || ch == 0x2028 || ch == 0x2029) {
                    sb.append(String.format("\\u%04x", (int) ch));
                } else {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }
    }

    /**
     * The row height is parsed the same way as a column width. px holds the pixel height set by
     * calculatePXHeight in the latest measure or layout pass.
     */
    private static final class TropoRow {
        private final UNIT unit;
        private final int height;
        private int px;
        private final ArrayList<TropoCol> columns;
        public TropoRow(String h) {
            if (h == null) {
                unit = UNIT.UNSPECIFIED;
                height = 0;
            } else {
                if (h.endsWith("%")) {
                    unit = UNIT.PERCENT;
                    height = Integer.parseInt(h.substring(0, h.length()-1));
                } else if (h.endsWith("dpx")) {
                    unit = UNIT.DPX;
                    height = Integer.parseInt(h.substring(0, h.length()-3));
                }
                else {
                    unit = UNIT.UNSPECIFIED;
                    height = 0;
                }
            }
            columns = new ArrayList<TropoCol>();
        }

        public void addColumn(TropoCol col) {
            columns.add(col);
        }
        
        public ArrayList<TropoCol> getColumns() {
            return columns;
        }

        public int getHeight() {
            return height;
        }

        public UNIT getUnit() {
            return unit;
        }

        public int getPx() {
            return px;
        }

        public void setPx(int px) {
            this.px = px;
        }
    }

    /**
     * DPX values go through Utils.dp2px, PERCENT is a share of the space left after padding, and
     * UNSPECIFIED shares the leftover space evenly.
     */
    private enum UNIT {
        DPX,
        PERCENT,
        UNSPECIFIED
    }

    private final ArrayList<TropoRow> rows = new ArrayList<TropoRow>();
    /**
     * Keys are both friendly names and request URLs. parse does not clear this map the way it
     * clears targets, so entries from earlier layouts remain.
     */
    private final HashMap<String, TropoCol> friendlyNameToCol;
    /**
     * Named columns of the current layout, looked up when a column's link targets another column
     * by name.
     */
    private final HashMap<String, TropoCol> targets;
    private String paddingLeft, paddingTop, paddingRight, paddingBottom;
    private AsynchronousController controller;
    private boolean error;
    /**
     * Stamp of the current parse, copied into each new column. showError reports a failure only
     * from a column whose token still matches, and the error flag limits that to one report per
     * parse.
     */
    private long token;
    /**
     * History state keyed by column name, each entry holding last_url and scroll_position. It is
     * read while creating columns and written by saveState, saveLocation and target jumps.
     */
    private JSONObject state;
    private HashMap<String, Object> adMetadata;
    /**
     * When set, unregisterEvents(false) keeps the app-message subscriptions.
     */
    private boolean listenMessagesWhenCached;

    // pull to refresh stuff
    private SwipeRefreshLayout swipeRefreshLayout;

    // keyboard stuff
    private boolean hasKeyboard;
    /**
     * Largest share of the tallest known height that may stay above the grid while the keyboard is
     * shown.
     */
    private float TOP_PADDING = 0.05f;
    /**
     * Tallest height seen for each width; a shorter height at the same width is read as the
     * keyboard being open. Keying on width keeps the two orientations apart.
     */
    private SparseArray<Integer> maxHeight = new SparseArray<Integer>(2);
    private Rect visibleFrame = new Rect();

    public TropoView(Context context) {
        super(context);
        targets = new HashMap<String, TropoCol>();
        friendlyNameToCol = new HashMap<String, TropoCol>();
    }

    public TropoView(Context context, AsynchronousController controller) {
        super(context);
        this.controller = controller;
        targets = new HashMap<String, TropoCol>();
        friendlyNameToCol = new HashMap<String, TropoCol>();
    }

    public void setController(AsynchronousController controller) {
        this.controller = controller;
    }

    @SuppressWarnings("unchecked")
    public void parse(JSONObject map, String baseUrl) {
        this.listenMessagesWhenCached = map.optBoolean("listen_messages_when_cached");
        targets.clear();
        error = false;
        // A new token makes showError ignore failures from columns of an earlier layout.
        token = System.currentTimeMillis();
        rows.clear();
        removeAllViews();
        JSONObject subviews = map.optJSONObject("subviews");
        if (subviews != null) {
            JSONArray rowArray = subviews.optJSONArray("rows");
            if (rowArray != null) {
                // Paddings use the same % or dpx forms as sizes and are turned into pixels on each
                // measure and layout.
                paddingLeft = map.searchString("paddings.left");
                paddingTop = map.searchString("paddings.top");
                paddingRight = map.searchString("paddings.right");
                paddingBottom = map.searchString("paddings.bottom");

                TroposphereActivity context = TroposphereActivity.getActivity();
                int rowId = 0;
                for (int r = 0, rl = rowArray.length(); r < rl; r ++) {
                    JSONObject row = rowArray.optJSONObject(r);
                    if (row != null) {
                        TropoRow tropoRow = new TropoRow(row.optString("height"));
                        int colId = 0;
                        JSONArray colsList = row.optJSONArray("cols");
                        if (colsList != null) {
                            for (int c = 0, cl = colsList.length(); c < cl; c ++) {
                                JSONObject col = colsList.optJSONObject(c);
                                if (col != null) {
                                    // colId counts only entries that are objects, so friendly
                                    // names stay contiguous when an entry is skipped.
                                    createColumn(tropoRow, rowId, colId, col, context, baseUrl);
                                    colId ++;
                                }
                            }
                        } else
                            // just one column only
                            createColumn(tropoRow, rowId, colId, row, context, baseUrl);
                        rows.add(tropoRow);
                        rowId ++;
                    }
                }
                // URLs are requested only after every column exists. The immediate render draws
                // inline html or template columns at once, while fetched ones wait for
                // render(String).
                for (TropoRow tropoRow : rows) {
                    for (TropoCol tropoCol : tropoRow.getColumns()) {
                        tropoCol.requestUrls(friendlyNameToCol);
                        tropoCol.render();
                    }
                }
            }
        }
    }

    public void setHistoryState(JSONObject state) {
        this.state = state;
    }

    @SuppressWarnings("unchecked")
    private void createColumn(TropoRow row, int rowIndex, int colIndex, JSONObject col, TroposphereActivity context,
            final String baseUrl) {
        HtmlView htmlView = null;
        View colView = null;
        // A missing type or "webview" creates an HtmlView; any other type creates no view, and the
        // column is skipped entirely.
        String type = (String)col.get("type");
        boolean scrollable = col.optBoolean("scrollable", true);
        final String name = (String)col.get("name");
        final String historyUrl = (String)Utils.getFromMap(name + ".last_url", this.state);
        final Integer scrollPos = (Integer)Utils.getFromMap(name + ".scroll_position", this.state);
        if (type == null || type.equals("webview")) {
            final JSONObject ad = col.optJSONObject("ad");
            // Pull to refresh wraps the HtmlView in a SwipeRefreshLayout only when template_url
            // and data_url are both present; such a column gets no indicator container. The field
            // keeps only the last such layout.
            if (col.optBoolean("pull_to_refresh") && col.optString("template_url", null) != null && col.optString("data_url", null) != null) {
                swipeRefreshLayout = new SwipeRefreshLayout(context);
                colView = swipeRefreshLayout;
                htmlView = new HtmlView(context);
                swipeRefreshLayout.addView(htmlView);
            }
            if (htmlView == null) htmlView = new HtmlView(context);
            htmlView.setController(controller);
            // exposes saveLocation to the page so that saveState can record the current URL
            htmlView.addJavascriptInterface(this, "locationSaver");
            // Ads are added only to scrollable columns. adMetadata is merged into the ad settings
            // before the container is built, so setAdMetadata must be called before parse to take
            // effect.
            if (scrollable) {
                if (ad != null) {
                    String adPosition = (String)Utils.getFromMap("position", ad);
                    Utils.merge(ad, adMetadata);
                    htmlView.addAd(new AdContainer(context, controller.manager.getAdHandler(), ad), adPosition);
                }
            } else
                htmlView.setScrollEnabled(false);
            if (colView == null) {

                if (col.optBoolean("activity_indicator", true)) {
                    IndicatorContainer container = new IndicatorContainer(context);
                    container.showIndicator();
                    colView = container;
                    container.addView(htmlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    htmlView.setHasIndicator(true);
                } else {
                    colView = htmlView;
                }
            }
            // Restores the scroll offset saved in history; zero needs no restoring.
            if (scrollPos != null && scrollPos > 0) {
                htmlView.setScrollToRestore(scrollPos);
            }
        }
        if (colView != null) {
            // if border is set, draw a border around colView
            Integer borderWidth = (Integer)col.get("border_width");
            addBorder(colView, borderWidth);

            // The friendly name encodes the grid position, e.g. the second valid column of the
            // first row is tropo[0][1].
            TropoCol tropoCol = new TropoCol(name, colView, col, token, baseUrl, controller,
                    String.format("tropo[%d][%d]", rowIndex, colIndex));

            // The column is stored as the tag so code holding the refresh layout can find its
            // column.
            if (colView instanceof SwipeRefreshLayout)
                colView.setTag(tropoCol);

            if (htmlView != null) {
                tropoCol.setHtmlView(htmlView);
                final String target = (String)col.get("target");
                if (target != null) {
                    // A link click in this column reloads the named target column instead. The URL
                    // is stored as the target's last_url, and a fresh token makes any earlier load
                    // for that target stale before a TargetHtmlLoader fetches and shows the new
                    // one. Returning false leaves the navigation to the view.
                    htmlView.setJumpTarget(new HtmlView.JumpTarget() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public boolean jumpToUrl(String url) {
                            // Troposphere-type navigations are not handled by the target
                            if (url.startsWith("http://troposphere")) return false;
                            // The lookup happens at click time, so a target declared in a later
                            // row is found too.
                            final TropoCol targetCol = targets.get(target);
                            if (targetCol != null) {
                                // A missing entry is created so that the last URL and later saves
                                // have somewhere to go.
                                HashMap<String, Object> map = (HashMap<String, Object>)TropoView.this.state.get(target);
                                if (map == null) {
                                    map = new HashMap<>();
                                    TropoView.this.state.put(target, map);
                                }
                                map.put("last_url", url);
                                final long token = System.currentTimeMillis();
                                targetCol.setToken(token);
                                targetCol.getHtmlView().clearView();
                                new TargetHtmlLoader(targetCol, baseUrl, url, token).start();
                                return true;
                            }
                            return false;
                        }
                    });
                }
                // A history URL equal to the page's base URL, ignoring fragments, is not used, so
                // the column loads its configured content.
                if (historyUrl != null && !Utils.removeFragment(historyUrl).equals(Utils.removeFragment(baseUrl))) {
                    tropoCol.setHistoryUrl(historyUrl);
                }
            }

            row.addColumn(tropoCol);
            addView(colView);
            // Unnamed columns can't be jump targets.
            if (name != null)
                targets.put(name, tropoCol);
        }
    }

    /**
     * Draws a black border around the view and pads it by the border width.
     */
    private void addBorder(View view, Integer border) {
        // A border width of zero or none draws no border. The width is in dp: 2 becomes the pixel
        // size of 2 dp, used for the stroke and for the padding on every side, so content sits
        // inside the line.
        if (border != null && border != 0) {
            border = Utils.dp2px(border);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.TRANSPARENT);
            drawable.setStroke(border, Color.BLACK);
            Utils.setBackground(view, drawable);
            view.setPadding(border, border, border, border);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Left and right percentages are taken of the width, top and bottom of the height.
        int paddingL = getPaddingPx(paddingLeft, width);
        int paddingT = getPaddingPx(paddingTop, height);
        int paddingR = getPaddingPx(paddingRight, width);
        int paddingB = getPaddingPx(paddingBottom, height);

        int availableWidth = width - paddingL - paddingR;
        int availableHeight = height - paddingT - paddingB;

        // determine if the keyboard is showing
        hasKeyboard = false;
        // Keyboard detection runs only when there is top or bottom padding, since only then is
        // there padding to give back.
        if (paddingT > 0 || paddingB > 0) {
            View decorView = TroposphereActivity.getActivity().getWindow().getDecorView();
            decorView.getWindowVisibleDisplayFrame(visibleFrame);
            // max size is the max between the visible window frame, the current height and the measured height
            int localMaxHeight = Math.max(visibleFrame.height(), Math.max(getHeight(), height));
            Integer previousMaxHeight = maxHeight.get(width);
            if (previousMaxHeight == null || localMaxHeight > previousMaxHeight)
                maxHeight.put(width, previousMaxHeight = localMaxHeight);
            hasKeyboard = height < maxHeight.get(width);
            // if keyboard, then we must use the real estate up to the keyboard, leave at most TOP_PADDING on top
            if (hasKeyboard) {
                // Example: tallest 1000, paddingT 100 and TOP_PADDING 0.05 give padding 50 and
                // layoutHeight 900; with a height of 600, 950 exceeds 600, so availableHeight
                // becomes 550 and the bottom padding is ignored.
                int padding = Math.min(paddingT, (int)(previousMaxHeight * TOP_PADDING));
                int layoutHeight = previousMaxHeight - padding - padding;
                if (padding + layoutHeight > height)
                    availableHeight = height - padding;
            }
        }

        // Row heights are computed first because each row's pixel height goes into its columns'
        // measure specs.
        calculatePXHeight(availableHeight);

        int maxArea = 0;
        HtmlView maxHtmlView = null;

        for (TropoRow row : rows) {
            calculatePXWidth(row, availableWidth);
            int rowHeight = row.getPx();

            for (TropoCol col : row.getColumns()) {
                int px = col.getPx();

                ViewGroup.LayoutParams layoutParams = col.getView().getLayoutParams();
                // Layout params are rewritten only when they change, which avoids a new layout
                // request on every pass.
                if (layoutParams.height != rowHeight || layoutParams.width != px) {
                    layoutParams.height = rowHeight;
                    layoutParams.width = px;
                    col.getView().setLayoutParams(layoutParams);
                }

                View colView = col.getView();
                int widthSpec = MeasureSpec.makeMeasureSpec(px, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
                colView.measure(widthSpec, heightSpec);
                HtmlView htmlView = col.getHtmlView();
                if (htmlView != null) {
                    // Every HtmlView is first set to a software layer while the loop tracks the
                    // largest by area; that one has its layer cleared below.
                    htmlView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    int area = rowHeight * px;
                    if (area > maxArea) {
                        maxArea = area;
                        maxHtmlView = htmlView;
                    }
                }
            }
        }
        
        // every HtmlView uses a software layer except the biggest one
        if (maxHtmlView != null)
            maxHtmlView.setLayerType(View.LAYER_TYPE_NONE);

        // The grid always takes the full given size, whatever the mode of the specs.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int y = 0;

        int paddingT = getPaddingPx(paddingTop, height);
        int paddingL = getPaddingPx(paddingLeft, width);
        int paddingR = getPaddingPx(paddingRight, width);
        int paddingB = getPaddingPx(paddingBottom, height);

        // with the keyboard showing, leave at most TOP_PADDING on top and center the layout if it fits
        if (hasKeyboard && paddingB > 0) {
            int currentMaxHeight = maxHeight.get(width);
            y = Math.min(paddingT, (int)(currentMaxHeight * TOP_PADDING));
            int layoutHeight = currentMaxHeight - y - y;
            if (y + layoutHeight > height) {
                height -= y;
            } else {
                y = (height - layoutHeight) >> 1;
                height = layoutHeight;
            }
        } else {
            height -= paddingT + paddingB;
            y += paddingT;
        }
        width -= paddingL + paddingR;
        int x = paddingL;

        // Heights are recalculated from the layout's own size, which can differ from the one used
        // in onMeasure.
        calculatePXHeight(height);

        for (TropoRow row : rows) {
            int left = x;
            int rowHeight = row.getPx();

            for (TropoCol col : row.getColumns()) {
                // calculatePXWidth sets every column of the row, so repeating it for each column
                // gives the same values.
                calculatePXWidth(row, width);
                View v = col.getView();
                int colWidth = col.getPx();
                // Columns are placed left to right from the left padding. Fixed widths that add up
                // to more than the space run past the right edge.
                v.layout(left, y, left + colWidth, y + rowHeight);
                left += colWidth;
            }
            y += rowHeight;
        }
    }

    /**
     * Missing, empty or unsuffixed padding counts as zero; e.g. "5%" of 1080 is 54 px.
     */
    private int getPaddingPx(String padding, int sizeAvailable) {
        if (TextUtils.isEmpty(padding))
            return 0;
        UNIT unit;
        int value;
        if (padding.endsWith("%")) {
            unit = UNIT.PERCENT;
            value = Integer.parseInt(padding.substring(0, padding.length()-1));
        } else if (padding.endsWith("dpx")) {
            unit = UNIT.DPX;
            value = Integer.parseInt(padding.substring(0, padding.length()-3));
        } else return 0;
        return getDimension(value, unit, sizeAvailable);
    }

    /**
     * Fixed-height rows are subtracted first, and the rest is split among unspecified rows. Each
     * row gets the remainder divided by the rows still to fill, so any rounding leftover goes to
     * the last one. Example: 1000 px with rows 30%, unspecified, unspecified gives 300, then 700/2
     * = 350 and 350/1 = 350. If the fixed rows exceed the height, the unspecified rows get 0.
     */
    private void calculatePXHeight(int height) {
        int defaultRows = 0;
        int availableHeight = height;

        for (TropoRow row : rows) {
            int px = getDimension(row.getHeight(), row.getUnit(), height);
            row.setPx(px);
            if (px == -1) {
                defaultRows ++;
                continue;
            }
            availableHeight -= px;
        }
        if (availableHeight < 0) availableHeight = 0;
        // even distribute remaining height among rows without a height
        if (defaultRows > 0) {
            for (TropoRow row : rows) {
                if (row.getPx() < 0) {
                    row.setPx(availableHeight / defaultRows);
                    availableHeight -= row.getPx();
                    defaultRows --;
                }
            }
        }
    }

    /**
     * Same split across one row's columns, e.g. 1080 px with 25% and two unspecified columns gives
     * 270, then 405 and 405.
     */
    private void calculatePXWidth(TropoRow row, int width) {
        int defaultColumns = 0;
        int availableWidth = width;

        for (TropoCol col : row.getColumns()) {
            int px = getDimension(col.getWidth(), col.getUnit(), width);
            col.setPx(px);
            if (px < 0) {
                defaultColumns ++;
                continue;
            }
            availableWidth -= px;
        }
        if (availableWidth < 0) availableWidth = 0;
        // even distribute remaining width among columns without a width
        if (defaultColumns > 0) {
            for (TropoCol col : row.getColumns()) {
                if (col.getPx() < 0) {
                    col.setPx(availableWidth / defaultColumns);
                    availableWidth -= col.getPx();
                    defaultColumns --;
                }
            }
        }
    }

    /**
     * Returns -1 for UNSPECIFIED, a marker that callers replace with a share of the leftover
     * space. Percent rounds down, e.g. 33% of 1000 is 330.
     */
    private int getDimension(int value, UNIT unit, int totalSize) {
        int px;
        switch (unit) {

        case DPX :
            px = Utils.dp2px(value);
            break;

        case PERCENT :
            px = (int)((float)totalSize * value / 100f);
            break;

        default :
            px = -1;
            break;
        }
        return px;
    }

    @SuppressWarnings("unchecked")
    public synchronized void showError(CacheResponse response, TropoCol failedCol) {
        long failToken = failedCol.getToken();
        if (!error && failToken == this.token) {
            this.error = true;
            ErrorHandler handler = controller.manager.getErrorHandler();
            if (handler != null) {
                handler.showError(response);
            }
        }
    }

    /**
     * For each named HtmlView column, stores the scroll offset at once and asks the page to report
     * its URL. The URL arrives later through saveLocation, so last_url may still be unchanged when
     * this returns. With no history state nothing is saved.
     */
    public void saveState() {
        if (state == null) return;
        final HashMap<String, Object> historyState = state;
        for (TropoRow row : rows) {
            for (TropoCol col : row.columns) {
                final String name = col.name;
                HtmlView htmlView = col.getHtmlView();
                // columns without a name or an HtmlView are not saved
                if (name == null || htmlView == null) continue;
                @SuppressWarnings("unchecked")
                HashMap<String, Object> previousState = (HashMap<String, Object>)historyState.get(name);
                if (previousState == null) {
                    previousState = new HashMap<String, Object>();
                    historyState.put(name, previousState);
                }
                previousState.put("scroll_position", htmlView.getScrollY());
                // the page calls back saveLocation with its current URL, only if the URL has a hash
                String saveLocationJs = "javascript:if(window.location.hash)window.locationSaver.saveLocation(window.location.href, '%s')";
                htmlView.loadUrl(String.format(saveLocationJs, name));
            }
        }
    }
    
    // called from JavaScript through the locationSaver interface, do not rename it
    @SuppressWarnings("unchecked")
    // stores the column's last URL in the history state
    @JavascriptInterface
    public void saveLocation(final String url, final String name) {
        // Called on the thread of the JavaScript bridge, so the history state is changed on the
        // main thread, as saveState and the jump handler change it. It creates the column's entry
        // in the history state if none exists.
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject previousState = state.optJSONObject(name);
                if (previousState == null) {
                    previousState = new JSONObject();
                    state.put(name, previousState);
                }
                previousState.put("last_url", url);
            }
        });
    }
    /**
     * Helper class to load HTML for targets.
     */
    private final class TargetHtmlLoader extends Thread {
        /**
         * Runs on its own thread and loads one target column's content through WebCache. View
         * updates are posted to the main thread only while the column's token still equals the one
         * it was started with, so the newest jump wins.
         */
        private final HtmlView view;
        private final HashMap<String, Object> map;
        private final String baseUrl;
        private final String url;
        private final long token;
        private final TropoCol col;

        public TargetHtmlLoader(final TropoCol col, String baseUrl, String url, long token) {
            this.view = col.getHtmlView();
            this.map = col.getMap();
            this.baseUrl = baseUrl;
            this.col = col;
            this.url = Utils.realUrl(url, this.baseUrl);
            this.token = token;
            // The indicator is shown from the constructor, which runs on the thread that handled
            // the click.
            this.view.showIndicator();
        }

        @SuppressWarnings("unchecked")
        public void run() {
            try {
                String template = null, data = null;
                CacheResponse response;
                // For html or html_url targets the page is fetched once to check it succeeds, then
                // the view loads the URL itself rather than the fetched text.
                if (map.containsKey("html") || map.containsKey("html_url")) {
                    response = WebCache.getInstance().get(url);
                    if (response.getStatusCode() != HttpURLConnection.HTTP_OK || response.getData() == null) {
                        showTargetError(response);
                        return;
                    } else
                        data = response.getStringValue();
                    // With a stale token this branch does not return; the later check sees the
                    // same stale token and returns without drawing.
                    if (col.isTokenValid(token)) {
                        TroposphereActivity.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.loadUrl(url);
                            }
                        });
                        return;
                    }
                } else if (map.containsKey("template")) {
                    template = (String)map.get("template");
                } else if (map.containsKey("template_url")) {
                    String templateUrl = (String)map.get("template_url");
                    if (templateUrl != null) templateUrl = Utils.realUrl(templateUrl, baseUrl);
                    response = WebCache.getInstance().get(templateUrl);
                    if (response.getStatusCode() != HttpURLConnection.HTTP_OK || response.getData() == null) {
                        showTargetError(response);
                        return;
                    } else
                        template = response.getStringValue();
                }
                if (template != null) {
                    // With a data source, the clicked URL itself is fetched as the data that fills
                    // the template; otherwise the template is filled from the Environment values.
                    if (map.containsKey("data") || map.containsKey("data_url")) {
                        response = WebCache.getInstance().get(url);
                        if (response.getStatusCode() != HttpURLConnection.HTTP_OK || response.getData() == null) {
                            showTargetError(response);
                            return;
                        } else {
                            HashMap<String, Object> resources = response.getResources();
                            data = controller.renderTemplate(template, resources);
                        }
                    } else {
                        HashMap<String, Object> environment = Environment.getInstance();
                        data = controller.renderTemplate(template, environment);
                    }
                }
                final String finalData = data;
                if (finalData != null) {
                    if (!col.isTokenValid(token)) return;
                    TroposphereActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.loadDataWithBaseURL(url, finalData, "text/html", "UTF-8", null);
                        }
                    });
                    return;
                }
            } catch (Exception e) {
                // any failure is reported as a 599 error below
            }
            // Reached on any exception and whenever no content was produced.
            showTargetError(new CacheResponse(null, null, 599));
        }

        /**
         * The error page goes into this target's own view, only while the token is current and
         * only if an error handler exists; the handler is checked but not called.
         */
        private void showTargetError(final CacheResponse response) {
            if (col.isTokenValid(token)) {
                ErrorHandler handler = controller.manager.getErrorHandler();
                if (handler != null) {
                    final String errorString = controller.getErrorString(response);
                    final String errorBaseUrl = controller.getErrorBaseUrl();
                    TroposphereActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.loadDataWithBaseURL(errorBaseUrl, errorString, "text/html", "UTF-8", null);
                        }
                    });
                }
            }
        }
    }
    

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // register the columns for app messages
        registerEvents();
    }

    @SuppressWarnings("unchecked")
    private void registerEvents() {
        for (TropoRow row : rows) {
            for (TropoCol col : row.getColumns()) {
                col.registerEvents();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void unregisterEvents(boolean force) {
        if (!listenMessagesWhenCached || force) {
            for (TropoRow row : rows) {
                for (TropoCol col : row.getColumns()) {
                    col.unregisterEvents();
                }
            }
        }
    }

    /**
     * Called with a friendly name once its request completes; the column still waits until its
     * other request is also done.
     */
    public void render(String friendlyName) {
        TropoCol col = friendlyNameToCol.get(friendlyName);
        if (col != null) col.render();
    }

    public void render() {
        for (TropoRow row : rows) {
            for (TropoCol col : row.getColumns()) {
                col.render();
            }
        }
    }

    /**
     * A failure in either of a column's requests shows the error page only if nothing was drawn
     * yet.
     */
    public void setError(String friendlyName, CacheResponse response) {
        TropoCol col = friendlyNameToCol.get(friendlyName);
        if (col != null) col.renderError(response);
    }

    /**
     * Returns the SwipeRefreshLayout of the last pull-to-refresh column created, if any.
     */
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /**
     * Stores the ad metadata that is merged into the ad settings of each column.
     */
    public void setAdMetadata(HashMap<String, Object> metadata) {
        adMetadata = metadata;
    }
}
