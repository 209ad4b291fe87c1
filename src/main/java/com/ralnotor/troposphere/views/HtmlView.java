/*
 * A WebView subclass that shows the app's HTML pages and links them to native code. Requests for
 * the app's content host are answered from WebCache through a stream that blocks until the cache
 * replies, and the pending futures are kept in resList so clearView and destroy can cancel them.
 * Link clicks and bridge calls go through processUrl to built-in handlers, a JumpTarget or the
 * Controller. loadUrl and loadDataWithBaseURL set the refresh flags that onNewPicture consumes to
 * hide the indicator, place the ad and call the page's tropoContextReady(). Once destroy has run,
 * wasDestroyed makes later loads do nothing.
 */
package com.ralnotor.troposphere.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;

import com.mongodb.util.JSON;
import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.VideoClient;
import com.ralnotor.troposphere.utils.iab.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.apache.http_android.HttpResponse;
import org.jsonmap.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HtmlView extends WebView implements WebView.PictureListener, AdContainer.AdSizeListener {

    private static final String TAG = "html_view";

    /**
     * Set and cleared by onAttachedToWindow and onDetachedFromWindow; read by
     * isAttachedToWindowPreKitKat.
     */
    private boolean attachedToWindow;

    // Added to on the web engine's thread (shouldInterceptRequest), emptied on the UI thread.
    private final List<Future<HttpResponse>> resList = new CopyOnWriteArrayList<Future<HttpResponse>>();
    /**
     * Scheme, "://", host and "/" of the config URL, with the path dropped; it stays null if the
     * URI does not parse, and then no request is served from the cache and the bridge is never
     * added.
     */
    private static String CACHE_URL;
    private IndicatorContainer indicator;
    private boolean hasIndicator;
    /**
     * Set when a page load starts and cleared by the first onNewPicture after it; ScrollUpdater
     * waits while it is set.
     */
    private boolean refresh;
    /**
     * Latched from refresh in onNewPicture so that tropoContextReady() still runs once on a later
     * picture if progress was below 100 at the first one.
     */
    private boolean callTropoReady;
    private ScrollUpdater scrollUpdater;
    private JumpTarget jumpTarget;
    /**
     * Once true, loadUrl, loadDataWithBaseURL and clearView return at once, and the script queued
     * by pausePlayers is skipped.
     */
    private boolean wasDestroyed = false;
    private AdContainer adContainer;
    private String adPosition;
    private boolean destroyOnDetachFromWindow;
    private boolean blockScroll;
    /**
     * True only after loadUrl("about:blank"); any other non-javascript loadUrl and
     * loadDataWithBaseURL set it false.
     */
    private boolean blank;
    /**
     * Mirrors the last value given to setLayerType(int); clearView reads it.
     */
    private int layerType;
    /**
     * Becomes true on the first http(s) loadUrl or loadDataWithBaseURL; until then clearView only
     * cancels pending cache requests.
     */
    private boolean contentLoaded;
    private Controller controller;
    private boolean geolocationEnabled;
    /**
     * Keeps a second date picker from opening while one is shown; cleared when a date is set or
     * the dialog is dismissed.
     */
    private boolean hasDatePicker;
    /**
     * Base URL of the last loadDataWithBaseURL; handleUrl resolves relative URLs against it.
     */
    private String baseUrl;

    static {

        try {

            URI url;
            url = new URI("http://live.content.example/app/1.3/config/troposphere.json");
            CACHE_URL = url.getScheme() + "://" + url.getHost() + "/";
        } catch (URISyntaxException exc) {
        }
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void init() {

        // setWebContentsDebuggingEnabled exists only from KitKat, hence the version check inside
        // the debug check.
        if (Utils.isDebugEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(Utils.isDebugEnabled());
            }
        }
        setScrollContainer(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setFocusableInTouchMode(true);
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setSavePassword(false);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:

                    // Focus is taken on touch down and up so that page inputs can receive the
                    // keyboard; returning false leaves the touch to the WebView.
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }

                return false;
            }
        });

        setWebChromeClient(new VideoClient());

        // Goes through the override below, so layerType records the software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE);

        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                // Returning true stops the WebView from navigating; the URL is instead handled
                // later on the UI thread.
                TroposphereActivity.handler.post(new Runnable() {

                    public void run() {

                        processUrl(url);
                    }
                });

                return true;
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // Called off the UI thread. Only content-host URLs come from the cache; all others
                // take the default network path.
                if ((CACHE_URL != null) && url.startsWith(CACHE_URL))

                    return getResponse(url);
                else

                    return super.shouldInterceptRequest(view, url);
            }
        });
    }

    private void processUrl(String url) {

        if (url.startsWith("tropo://")) {

            url = "http" + url.substring(5);
        }

        // Process
        if (url.startsWith("http://troposphere/track_message?")) {

            // The "message" and "params" query values are URL-decoded; "params" must be JSON
            // object text or the JSONObject constructor fails.
            HashMap<String, String> parameters = Utils.parseParameters(url);
            String messageName = URLDecoder.decode(parameters.get("message"));
            JSONObject params = new JSONObject(URLDecoder.decode(parameters.get("params")));
            NotificationCenter.postNotification(messageName, params);
            return;
        } else if (url.startsWith("http://troposphere/share")) {

            HashMap<String, String> parameters = Utils.parseParameters(url);
            String sharingURL = parameters.get("url");

            // A share link without a url value is ignored; the title is decoded only when present,
            // so it may go out as null.
            if (TextUtils.isEmpty(sharingURL)) {
                return;
            }
            String sharingTitle = parameters.get("title");
            if (!TextUtils.isEmpty(sharingTitle)) {
                sharingTitle = URLDecoder.decode(sharingTitle);
            }
            sharingURL = URLDecoder.decode(sharingURL);
            NotificationCenter.postNotification("app.share", "url", sharingURL, "title", sharingTitle);
        } else if (url.startsWith("http://troposphere/persist")) {

            HashMap<String, String> parameters = Utils.parseParameters(url);
            String json = URLDecoder.decode(parameters.get("json"));
            Environment.getInstance().persist(json);
        } else if (url.contains("#ShowDatePicker") && !hasDatePicker) {

            HashMap<String, String> parameters = Utils.parseParameters(url);
            String date = parameters.get("date");
            String id = parameters.get("field_id");
            showDatePickerDialog(date, id);
        } else if ((jumpTarget == null) || !jumpTarget.jumpToUrl(url)) {

            controller.processUrl(url);
        }
    }

    private void showDatePickerDialog(final String oldDate, final String fieldId) {

        // Set before the dialog shows so processUrl ignores repeated picker requests meanwhile.
        hasDatePicker = true;
        Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(parseDate(oldDate));
        DatePickerDialog dlg = new DatePickerDialog(TroposphereActivity.getActivity(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // Calendar months are 0-based, hence the +1: month index 0 and day 5 give
                // "-01-05". The year uses %4d, so it is padded with spaces, not zeros.
                String date = String.format("%4d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                // Hands the chosen date and the field id to the page's setDate function.
                String js = String.format("javascript:setDate('%s', '%s')", date, fieldId);
                loadUrl(js);
                hasDatePicker = false;
            }
        }, c.get(GregorianCalendar.YEAR), c.get(GregorianCalendar.MONTH), c.get(GregorianCalendar.DAY_OF_MONTH));
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {

                hasDatePicker = false;
            }
        });

        dlg.show();
    }

    /**
     * Parses "yyyy-MM-dd" into epoch milliseconds; null, empty or unparseable input falls back to
     * the current time, so the picker opens on today.
     */
    private long parseDate(String oldDate) {

        if (!TextUtils.isEmpty(oldDate)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                return format.parse(oldDate).getTime();
            } catch (ParseException e) {}
        }
        return System.currentTimeMillis();
    }

    /**
     * The "Tropo" bridge is offered only to pages of the app's content host (CACHE_URL); a page
     * gets the interfaces set before its load.
     */
    private void setBridge(String url) {

        // Runs before each non-javascript load, so the interface follows the page being loaded; a
        // null URL removes it.
        if ((CACHE_URL != null) && (url != null) && url.startsWith(CACHE_URL))
            addJavascriptInterface(this, "Tropo");
        else
            removeJavascriptInterface("Tropo");
    }

    /**
     * Returns at once with a stream whose reads block until the cache request ends, so the web
     * engine thread waits on the data and not the caller.
     */
    private WebResourceResponse getResponse(String url) {

        AsyncByteArrayInputStream stream = new AsyncByteArrayInputStream();
        AsyncRequest request = new AsyncRequest(url, stream);

        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // MIME type comes from the URL's extension and is null when the extension is unknown; the
        // encoding is always given as UTF-8.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        // The future is kept so clearView and destroy can cancel the request.
        resList.add(WebCache.getInstance().get(request));

        return new WebResourceResponse(type, "UTF-8", stream);
    }

    public HtmlView(Controller controller) {

        // Uses the activity's shared context rather than one passed in.
        super(TroposphereActivity.context);
        this.controller = controller;
        init();
    }

    public HtmlView(Context context) {

        super(context);
        init();
    }

    public HtmlView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public HtmlView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();
    }

    public void setLayerType(int layerType) {

        // Records the type so clearView can decide whether to post its scroll nudge.
        super.setLayerType(layerType, null);
        this.layerType = layerType;
    }

    public HtmlView setController(Controller controller) {

        this.controller = controller;

        return this;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

        // A null data returns before any state changes, so refresh and the bridge keep their
        // previous values.
        if (wasDestroyed)
            return;

        if (data == null)
            return;

        if (historyUrl == null) {
            // The history entry defaults to the base URL.
            historyUrl = baseUrl;
        }
        if (Utils.isLoggingEnabled()) {
            Logger.logf(TAG, "lDWBU: start load %s", baseUrl);
        }

        // These flags plus the picture listener make onNewPicture hide the indicator and call
        // tropoContextReady() for this page.
        contentLoaded = true;
        refresh = true;
        setPictureListener(this);
        this.baseUrl = baseUrl;
        data = replaceUnsupportedCharacters(data);
        checkZoomSupport(data);
        setBridge(baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        blank = false;
    }

    private static String replaceUnsupportedCharacters(String data) {
        // Replaces each U+2029 paragraph separator with a plain space.
        return data.replace('\u2029', ' ');
    }

    /**
     * Reads the HTML line by line up to the first line containing "<body". A line with a meta
     * viewport tag and the text maximum-scale=1.0 turns zoom off; "maximum-scale=1" alone does not
     * match, nor does a tag split across lines. Nothing here turns zoom back on.
     */
    private void checkZoomSupport(String data) {

        StringTokenizer st = new StringTokenizer(data, "\n");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.matches(".*?<meta .*?viewport.*?maximum-scale=1\\.0.*")) {

                disableZoom();
                break;
            } else if (token.contains("<body"))

                break;
        }
    }

    @Override
    public void clearView() {

        if (wasDestroyed)
            return;

        // Pending cache requests are cancelled even when no content was loaded; their streams then
        // return end of data.
        for (Future<HttpResponse> future: resList)
            if (future != null)
                future.cancel(true);

        resList.clear();

        if (!contentLoaded)
            return;

        destroyDrawingCache();
        super.clearView();
        // Goes through the override, so blank becomes true and the bridge is removed.
        loadUrl("about:blank");

        // The scroll nudge is posted only when scrolling is not blocked and either an indicator is
        // used or the layer type is NONE.
        if (!(hasIndicator || (layerType == View.LAYER_TYPE_NONE)) || blockScroll) {

            return;
        }
        post(new Runnable() {

            public void run() {

                // Passes through the scrollTo override, which clamps y to the content height.
                scrollTo(0, 1);
            }
        });
    }

    public void onNewPicture(WebView view, Picture picture) {

        // Stays true across pictures until a picture arrives at progress 100.
        callTropoReady |= refresh;

        if (refresh) {

            hideIndicator();

            if (scrollUpdater != null) {

                // Stamps the scroll updater with the time the first picture of the load arrived.
                scrollUpdater.animStart = System.currentTimeMillis();
            }

            refresh = false;

            if (adContainer != null) {

                // Re-applies ad padding and position now that the new page has drawn.
                adSizeChanged(adContainer.getMeasuredWidth(), adContainer.getMeasuredHeight());
            }

            if (getSettings().getLoadWithOverviewMode()) {

                setInitialScale((int) getScaleX());
            }
        }

        if (callTropoReady && (getProgress() == 100)) {

            if (Utils.isLoggingEnabled()) {
                Logger.logf(TAG, "oNP: progress = 100 (%s)", this);
            }
            // Runs once per load; removing the listener stops further picture callbacks until the
            // next load sets it again.
            loadUrl("javascript: tropoContextReady()");
            callTropoReady = false;
            setPictureListener(null);
        }
    }

    public void showIndicator() {

        if (indicator == null) {
            return;
        }

        indicator.showIndicator();
    }

    /**
     * Starts the redraw loop even when no indicator is used. Uses the stored indicator, otherwise
     * the direct parent if it is an IndicatorContainer.
     */
    public void hideIndicator() {

        fixRendering();

        // View was not set to indicate load, so just return
        if (!hasIndicator) {
            return;
        }
        if (indicator != null) {
            indicator.hideIndicator();
        } else {

            ViewGroup parent = (ViewGroup) getParent();

            if ((parent == null) || !(parent instanceof IndicatorContainer)) {
                return;
            }

            ((IndicatorContainer) parent).hideIndicator();
        }
    }

    /**
     * A null indicator clears the field but leaves hasIndicator unchanged.
     */
    public void setIndicator(IndicatorContainer indicator) {

        this.indicator = indicator;

        if (indicator != null) {

            hasIndicator = true;
        }
    }

    public void setScrollEnabled(boolean enable) {

        if (enable) {

            blockScroll = false;
            setVerticalScrollBarEnabled(true);
            setHorizontalScrollBarEnabled(true);
            // A null listener also drops the focus listener installed in init.
            setOnTouchListener(null);
        } else {

            blockScroll = true;
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
            // Consuming only ACTION_MOVE blocks dragging while taps still reach the page; together
            // with blockScroll this also stops programmatic scrolling.
            setOnTouchListener(new OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {

                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        attachedToWindow = true;

        try {

            // Observers are registered by method name, so the reflection errors for a missing or
            // hidden method are ignored.
            NotificationCenter.addObserver(this, "app.exit_to_background", "pausePlayers");
            NotificationCenter.addObserver(this, "app.launch_from_background", "resume");
            NotificationCenter.addObserver(this, "app.orientation_changed", "onOrientationChange");
        } catch (SecurityException e) {}

        catch (NoSuchMethodException e) {}

        resume();
    }

    @Override
    protected void onDetachedFromWindow() {

        attachedToWindow = false;
        super.onDetachedFromWindow();
        NotificationCenter.removeObserver(this, "app.exit_to_background");
        NotificationCenter.removeObserver(this, "app.launch_from_background");
        NotificationCenter.removeObserver(this, "app.orientation_changed");

        // Detaching destroys the view only when setDestroyOnDetachFromWindow(true) was called;
        // otherwise media is paused so the view can be attached again.
        if (destroyOnDetachFromWindow) {

            destroy();
        } else {

            pausePlayers();
        }
    }

    public void onOrientationChange() {

        fixRendering();
    }

    /**
     * A background thread calls postInvalidate five times, 500 ms apart, so the view is redrawn
     * for about 2.5 s; postInvalidate may be called off the UI thread.
     */
    private void fixRendering() {

        new Thread() {

            public void run() {

                for (int i = 0; i < 5; i++) {

                    postInvalidate();

                    try {

                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Answers from the flag kept here, since View.isAttachedToWindow exists only from KitKat.
     */
    public boolean isAttachedToWindowPreKitKat() {

        return attachedToWindow;
    }

    public void setDestroyOnDetachFromWindow(boolean destroyOnDetachFromWindow) {

        this.destroyOnDetachFromWindow = destroyOnDetachFromWindow;
    }

    /**
     * Calls the public onResume through reflection, including one inherited from WebView; any
     * reflection failure is ignored.
     */
    public void resume() {

        try {

            Method m = getClass().getMethod("onResume");
            m.invoke(this);
        } catch (SecurityException e) {}

        catch (IllegalAccessException e) {}

        catch (InvocationTargetException e) {}

        catch (IllegalArgumentException e) {}

        catch (NoSuchMethodException e) {}
    }

    public interface JumpTarget {

        /**
         * Return true if you jump using the jump target
         */
        boolean jumpToUrl(String uri);
    }

    /**
     * Bridges a WebCache callback to a blocking InputStream. Reads and close spin with
     * Thread.yield until a callback clears the volatile wait flag. Success wraps the response
     * bytes; failure or cancellation leaves stream null, so reads return -1 and the page gets an
     * empty body. stream is written before wait is cleared, so the volatile write makes it visible
     * to the reading thread.
     */
    private class AsyncByteArrayInputStream extends InputStream implements WebCache.AsyncRequestListener {

        private ByteArrayInputStream stream;

        private volatile boolean wait = true;

        public void requestFinished(CacheResponse response) {

            stream = new ByteArrayInputStream(response.getData());
            wait = false;
        }

        public void requestFailed(CacheResponse response) {

            wait = false;
        }

        public void requestCancelled() {

            wait = false;
        }

        public int read() throws IOException {

            while (wait) {

                Thread.yield();
            }

            return stream == null ? -1 : stream.read();
        }

        public void close() throws IOException {

            while (wait) {

                Thread.yield();
            }

            if (stream != null)
                stream.close();

            super.close();
        }

        public int read(@NonNull byte[] buffer) throws IOException {

            return read(buffer, 0, buffer.length);
        }

        public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {

            while (wait) {

                Thread.yield();
            }

            return stream == null ? -1 : stream.read(buffer, offset, length);
        }
    }

    /**
     * Takes each future from the head, cancels it and removes it until the list is empty, then
     * destroys the WebView, drops every observer and marks the view destroyed.
     */
    public void destroy() {

        while (resList.size() > 0) {

            Future<HttpResponse> future = resList.get(0);

            if (future != null)
                future.cancel(true);
            resList.remove(future);
        }
        resList.clear();

        super.destroy();
        NotificationCenter.removeObserver(this);
        wasDestroyed = true;
    }

    public void pausePlayers() {

        TroposphereActivity.handler.post(new Runnable() {

            public void run() {

                if (wasDestroyed)
                    return;

                // Calls the WebView's own loadUrl, skipping this class's logging, bridge and
                // redraw steps, to pause every audio and video element on the page.
                HtmlView.super.loadUrl("javascript: "
                    + "var audios=document.getElementsByTagName('audio');"
                    + "for (var i=0; i<audios.length; i++)"
                        + "audios[i].pause(); "
                    + "var videos = document.getElementsByTagName('video');"
                    + "for (var i=0; i<videos.length; i++)"
                        + "videos[i].pause();");
            }
        });

        try {

            // The WebView's onPause, when present, is found and called by reflection; failures are
            // ignored.
            Method m = getClass().getMethod("onPause");
            m.invoke(this);
        } catch (SecurityException e) {}

        catch (NoSuchMethodException e) {}

        catch (IllegalArgumentException e) {}

        catch (IllegalAccessException e) {}

        catch (InvocationTargetException e) {}
    }

    @Override
    public void scrollBy(int x, int y) {

        if (!blockScroll) {

            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {

        if (!blockScroll) {

            // A call with y of 0 does nothing, for x as well.
            if (y != 0) {

                Rect rect = new Rect();
                getLocalVisibleRect(rect);

                int contentHeight = (int) (getContentHeight() * getScale());

                // Clamps so the viewport does not pass the end of the content: content 2000 px,
                // visible 800 and y 1500 give 2300 > 2000, so y becomes min(1500, max(1200, 1)) =
                // 1200.
                if ((rect.height() + y) > contentHeight) {
                    super.scrollTo(x, Math.min(y, Math.max(contentHeight - rect.height(), 1)));
                    return;
                }

                super.scrollTo(x, y);
            }
        }
    }

    /**
     * When no indicator is set, walks up the ancestors and takes the first IndicatorContainer
     * found.
     */
    public void setHasIndicator(boolean hasIndicator) {

        this.hasIndicator = hasIndicator;

        if (indicator == null) {

            ViewParent parent = getParent();

            while (parent != null) {

                if (parent instanceof IndicatorContainer) {

                    indicator = (IndicatorContainer) parent;
                    break;
                }

                parent = parent.getParent();
            }
        }
    }

    public void setJumpTarget(JumpTarget jumpTarget) {

        this.jumpTarget = jumpTarget;
    }

    @Override
    public void loadUrl(String url) {

        if (wasDestroyed)
            return;

        if (Utils.isLoggingEnabled()) {
            Logger.logf(TAG, "loading url: '%s'", url);
        }
        // javascript: URLs run in the current page, so they leave the bridge as it is and trigger
        // the redraw loop instead.
        if (!url.startsWith("javascript:")) {
            setBridge(url);
        }
        super.loadUrl(url);

        if (url.startsWith("javascript:")) {

            fixRendering();
        } else {

            blank = url.equals("about:blank");

            // Only http and https loads start the refresh cycle that onNewPicture completes.
            if (url.matches("https?://.*")) {

                setPictureListener(this);
                contentLoaded = true;
                refresh = true;
            }
        }
    }

    public boolean isBlank() {

        return blank;
    }

    @Override
    public void addView(@NonNull View child, int index) {

        // A surface child of this one class name is taken off the top Z-order before being added.
        if (child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
            ((SurfaceView) child).setZOrderOnTop(false);
        }
        super.addView(child, index);
    }

    public void loadDataWithBaseUrl(final String baseUrl, final String html) {

        // On the main thread the load runs at once; from any other thread it is queued at the
        // front of the activity handler.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

            loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl);

        } else {

            TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {

                public void run() {

                    // Null arguments are only logged; a null html then makes loadDataWithBaseURL
                    // return without loading.
                    if ((baseUrl == null) || (html == null)) {
                        Logger.error(
                            String.format("Bad data %s %s",
                                baseUrl == null ? "baseUrl is null" : "",
                                html == null ? "htmlData is null" : ""),
                            new Exception());
                    }
                    loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl);
                }
            });
        }
    }

    public void addAd(AdContainer adContainer, String position) {

        // The ad fills the width at (0, 0); adSizeChanged moves it for a bottom position.
        AbsoluteLayout.LayoutParams p = new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0);
        addView(adContainer, p);
        adContainer.setAdSizeListener(this);
        this.adContainer = adContainer;
        adPosition = position;
    }

    public void adSizeChanged(final int width, final int height) {

        if (adContainer == null)
            return;

        // Divides screen pixels by the page scale to get CSS pixels: a 100 px ad at scale 2.0
        // gives 50px of padding.
        final int actualHeight = (int) (height / getScale());

        // A null position is treated as "top".
        if ((adPosition == null) || adPosition.equals("top")) {

            loadUrl(String.format("javascript: (function () { document.body.style.paddingTop='%dpx';}())", actualHeight));
            return;
        }

        loadUrl(String.format("javascript: (function () { document.body.style.paddingBottom='%dpx';}())", actualHeight));

        // After 50 ms, so the padding has taken effect, the ad is moved to the scaled content
        // height minus its own height, which puts it over the bottom padding.
        postDelayed(new Runnable() {

            public void run() {

                int contentHeight = (int) (getContentHeight() * getScale());

                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) adContainer.getLayoutParams();
                params.y = contentHeight - height;
                adContainer.setLayoutParams(params);
            }
        }, 50);
    }

    /**
     * Replaces the current chrome client with a ScrollUpdater, which is itself a VideoClient.
     */
    public void setScrollToRestore(int scroll) {

        scrollUpdater = new ScrollUpdater(scroll);
        setWebChromeClient(scrollUpdater);
    }

    private class ScrollUpdater extends VideoClient {

        private final int scroll;
        private boolean restored;
        public long animStart;

        public ScrollUpdater(int scroll) {

            this.scroll = scroll;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);

            // Runs at most once, at progress 100 and not for about:blank; the 50 ms delay lets
            // layout settle.
            if ((newProgress != 100) || restored || isBlank())
                return;

            TroposphereActivity.handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    scrollToY(scroll);
                }
            }, 50);
            restored = true;
        }

        private void scrollToY(int y) {

            scrollToY(y, 0);
        }

        /**
         * Retries every 50 ms while the content is shorter than y or refresh is still set; after
         * 1000 ms of retries the height check is dropped but refresh must still be clear. For y
         * 3000 and content 1000 px the scroll runs at the twenty-first call and is clamped as in
         * scrollTo.
         */
        private void scrollToY(final int y, final int delayed) {

            Rect rect = new Rect();
            getLocalVisibleRect(rect);
            int contentHeight = (int) (getContentHeight() * getScale());

            if (((contentHeight >= y) || (delayed >= 1000))
                && !refresh) {
                if ((rect.height() + y) <= contentHeight) {

                    scrollTo(0, y);
                } else {
                    scrollTo(0, Math.min(y, Math.max(contentHeight - rect.height(), 1)));
                }
            } else {
                // Content not laid out yet: retry shortly
                TroposphereActivity.handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        scrollToY(y, delayed + 50);
                    }
                }, 50);
            }
        }
    }

    /**
     * Turns off zoom controls, wide viewport and overview mode; onNewPicture then skips its
     * initial-scale reset.
     */
    public void disableZoom() {

        final WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
    }

    @JavascriptInterface
    public void handleUrl(final String url) {

        // Bridge calls arrive off the UI thread, so the work is posted to the view's thread.
        post(new Runnable() {

            @Override
            public void run() {

                // Resolves the URL against the last base URL before routing it like a clicked
                // link.
                String realUrl = Utils.realUrl(url, baseUrl);
                processUrl(realUrl);
            }
        });
    }

    @JavascriptInterface
    public void enablePushNotifications() {

        NotificationCenter.postNotification("app.enable_push_notifications");
    }

    @JavascriptInterface
    public void persist(String jsonParams) {

        Environment.getInstance().persist(jsonParams);
    }

    /**
     * Shows a dialog that cannot be cancelled. The positive button appears only with a label; the
     * negative button is always added. The callback receives true for the positive button and
     * false otherwise: a callback name "onAnswer" and the positive button give
     * "javascript:onAnswer(true)".
     */
    @JavascriptInterface
    public void messageBox(String title, String msg, String negativeLabel, String positiveLabel, final String jsCallback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (!TextUtils.isEmpty(jsCallback)) {
                    final boolean positive = which == DialogInterface.BUTTON_POSITIVE;
                    final String jsCommand = String.format("javascript:%s(%b)", jsCallback, positive);
                    TroposphereActivity.handler.post(new Runnable() {

                        @Override
                        public void run() {

                            loadUrl(jsCommand);
                        }
                    });
                }
            }
        };

        builder.setMessage(msg)
               .setCancelable(false);

        if (!TextUtils.isEmpty(positiveLabel)) {

            builder.setPositiveButton(positiveLabel, listener);
        }

        builder.setNegativeButton(negativeLabel, listener);
        builder.show();
    }

    @JavascriptInterface
    public void trackEvent(String eventName) {

        NotificationCenter.postNotification("app.track_event", "name", eventName);
    }

    /**
     * eventParams must be JSON object text, or the JSONObject constructor fails.
     */
    @JavascriptInterface
    public void trackEvent(String eventName, String eventParams) {

        NotificationCenter.postNotification("app.track_event", "name", eventName, "params", new JSONObject(eventParams));
    }

    @JavascriptInterface
    public String getEnvValue(String path) {

        // Returns the value found at path, serialized as JSON text.
        Object env = Environment.getInstance().search(path);
        return JSON.serialize(env);
    }

    @JavascriptInterface
    public void HTTPRequest(String method, String url, String data, String contentType, String onSuccess, String onFailure) {

        // Each call starts its own thread; the page names the callback functions by string.
        new HttpRequestThread(method, url, data, contentType, onSuccess, onFailure).start();
    }

    @JavascriptInterface
    public void enableGeolocation() {

        // Runs at most once per view; the geolocation database is kept in the app's files
        // directory.
        if (geolocationEnabled) {
            return;
        }
        final WebSettings settings = getSettings();
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationDatabasePath(BaseApp.getInstance()
                                                   .getFilesDir()
                                                   .getPath());
        geolocationEnabled = true;
    }

    /**
     * Carries out one HTTP request for the page and reports it by calling one of two named
     * JavaScript functions with the Base64 body and the status code.
     */
    private class HttpRequestThread extends Thread {

        private String method;
        private String url;
        private String data;
        private String contentType;
        private String onSuccess;
        private String onFailure;

        public HttpRequestThread(String method, String url, String data, String contentType, String onSuccess, String onFailure) {

            this.method = method;
            this.url = url;
            this.data = data;
            this.contentType = contentType;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }

        @Override
        public void run() {

            HttpURLConnection con = null;
            String jsUrl = null;
            // 599 is the code reported when no response code could be read.
            int responseCode = 599;
            try {
                con = WebCache.openConnection(new URL(url));

                if (method != null) {
                    con.setRequestMethod(method);
                }

                if (contentType != null) {
                    con.addRequestProperty("Content-Type", contentType);
                }

                // A body, when given, is written as bytes in the platform default charset, which
                // also makes the request send output.
                if (data != null) {
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    OutputStream out = con.getOutputStream();
                    out.write(data.getBytes());
                }

                responseCode = con.getResponseCode();
                // Only 200 and 201 count as success; any other code reads the error stream and
                // goes to onFailure, so a 404 gives onFailure("<Base64 body>", 404).
                if ((responseCode != HttpURLConnection.HTTP_OK) && (responseCode != HttpURLConnection.HTTP_CREATED)) {
                    byte[] response = Utils.readDataFromStream(con.getErrorStream());
                    jsUrl = String.format("javascript:%s(\"%s\", %d)", onFailure, Base64.encode(response), responseCode);
                } else {
                    byte[] response = Utils.readDataFromStream(con.getInputStream());
                    jsUrl = String.format("javascript:%s(\"%s\", %d)", onSuccess, Base64.encode(response), responseCode);
                }
            } catch (IOException e) {
                // If a response code was already read, an IOException while reading the body keeps
                // that code; otherwise WebCache maps the exception to a code.
                if (responseCode == 599) {
                    responseCode = WebCache.getInstance()
                                           .getErrorCode(e);
                }
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            if (jsUrl == null) {

                // Any path that built no script, including every IOException, calls onFailure with
                // a null body.
                jsUrl = String.format("javascript:%s(null, %d)", onFailure, responseCode);
            }
            final String finalJsUrl = jsUrl;
            // The callback script is loaded on the view's thread.
            post(new Runnable() {

                public void run() {

                    loadUrl(finalJsUrl);
                }
            });

        }
    }

}
