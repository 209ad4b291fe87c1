/*
 * Static helpers that the rest of the app calls for network state, storage directories, cache
 * clearing, bitmap decoding with density scaling, choosing a resource variant for the device, URL
 * rewriting, reading user and license data from local storage, JSON conversion, raw header
 * parsing, fonts, view fades and course-progress figures. Several values are computed lazily on
 * first use and then reused from static fields: display metrics, density and scale, tablet flag,
 * menu-key flag, storage directory, project version and the URL rewrite patterns. setRegion clears
 * the cached patterns so that the next realUrl call rebuilds them from Config. The static
 * initializer installs a resolver on JSONObject that picks map entries according to Environment
 * values.
 */
package com.ralnotor.troposphere.utils;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import com.mongodb.util.JSON;
import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.core.LayoutManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.jsonmap.JSONTokener;
import org.jsonmap.ValueResolver;

/**
 * The class calls toLowerCase, toUpperCase and String.format without a Locale, and this annotation
 * silences the lint warning about that.
 */
@SuppressLint("DefaultLocale")
public class Utils {

    /**
     * Both typefaces are created once by family name when the class loads, and are shared by every
     * caller.
     */
    public static final Typeface DROID_SANS_BOLD = Typeface.create("Droid Sans Bold", Typeface.BOLD);
    public static final Typeface DROID_SANS = Typeface.create("Droid Sans", Typeface.NORMAL);

    /**
     * Holds the answer from ViewConfiguration, and stays null until hasPermanentMenuKey is first
     * called.
     */
    private static Boolean permanentMenuKey;

    private static final String HTTP_PREFIX  = "http://";
    private static final String HTTPS_PREFIX = "https://";

    /**
     * Local-storage keys are written as URLs on a pseudo host; Localstorage.get receives them in
     * this form, like the per-partner user files built below.
     */
    public  static final String  BOOKMARKS_URL = "http://localstorage/user/bookmarks";
    public static final String USER_DATA_LOCATION = "http://localstorage/haymarket/user/current.json";

    /**
     * Path segment placeholder that realUrl replaces with the configured short name and the
     * project version, slashes included.
     */
    private static final String REWRITE_PATTERN = "/$shortname/$version/";

    /**
     * Filled by getDisplayMetrics; currentDensity stays 0 and densityScale stays null until
     * getDensity runs.
     */
    private static DisplayMetrics displayMetrics;
    private static int currentDensity;
    private static Float densityScale;

    /**
     * Derived once from isTablet and then reused; the value is "tablet" or "phone".
     */
    private static String deviceType;

    private static Boolean tablet;

    /**
     * Both flags are fixed at class load by comparing build-type strings, and loggingEnabled also
     * covers the test build type; nothing in this class changes them later.
     */
    private static boolean debugEnabled = "release".equalsIgnoreCase("debug");

    private static boolean loggingEnabled = debugEnabled || "release".equalsIgnoreCase("test");

    /**
     * Always ends with "/" once set, so callers can append subdirectory names directly.
     */
    private static String availableDir;

    private static String projectVersion;

    /**
     * Pairs of [name, replacement] taken from Config's url_rewrite map. Null means not built yet,
     * or Config was not initialized at the last call; an empty array means there are no rewrites.
     */
    private static String[][] configPatterns;

    static {
        // A JSONObject carrying "$var" names an Environment key, and that key's value, lowercased,
        // selects the sibling entry to return. For example, {"$var":"mode","a":1,"b":2} with mode
        // set to "B" resolves to 2. When the environment has no such key, the result is null.
        JSONObject.valueResolver = new ValueResolver() {
            @Override
            public Object resolve(JSONObject map) {
                String key = map.getString("$var");
                Environment env = Environment.getInstance();
                Object mapKey = env.get(key);
                if (mapKey == null)
                    return null;
                return map.opt(mapKey.toString().toLowerCase());
            }
        };
    }

    /**
     * True if the mobile network, Wi-Fi or the active network is connected or connecting. Any
     * exception, such as a missing service, leaves the result false.
     */
    public static boolean isInternetAvailable() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile_info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo active_info = cm.getActiveNetworkInfo();
            boolean is_mobile = mobile_info != null && mobile_info.isConnectedOrConnecting();
            boolean is_wifi = isWiFiConnected();
            boolean is_active = active_info != null && active_info.isConnectedOrConnecting();
            result = is_mobile || is_wifi || is_active;
        } catch (Exception e) {}
        return result;
    }

    /**
     * Only the Wi-Fi network is checked here; a failure while querying it gives false.
     */
    public static boolean isWiFiConnected() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi_info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            result = wifi_info != null && wifi_info.isConnectedOrConnecting();
        } catch (Exception e) {}
        return result;
    }

    /**
     * Wi-Fi takes priority over mobile, so the result is "wifi", "carrier_network" or "none", with
     * "none" also returned on error.
     */
    public static String getInternetType() {
        String result = "none";
        try {
            if (isWiFiConnected()) {
                result = "wifi";
            } else {
                ConnectivityManager cm = (ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobile_info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean is_mobile = mobile_info != null && mobile_info.isConnectedOrConnecting();
                result = is_mobile ? "carrier_network" : "none";
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Uses the app-specific folder on external storage when it is mounted and read permission is
     * granted, and the internal files dir otherwise. The directory is created and the choice
     * cached on the first call, so later permission or mount changes do not move it.
     */
    public static String getAvailableDir() {
        if (availableDir == null) {
            String state = android.os.Environment.getExternalStorageState();
            String dir;
            boolean read_external_storage_granted = BaseApp.getInstance().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (android.os.Environment.MEDIA_MOUNTED.equals(state)&& read_external_storage_granted) {
                dir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+BaseApp.getInstance().getPackageName()+"/";
            } else {
                dir = BaseApp.getInstance().getFilesDir().getAbsolutePath();
                if (!dir.endsWith("/"))
                    dir += "/";
            }
            (new File(dir)).mkdirs();
            availableDir = dir;
        }
        return availableDir;
    }

    /**
     * A subfolder of getAvailableDir that clearDB empties.
     */
    public static String getOldDatabaseDir() {
        return getAvailableDir()+"db/";
    }

    public static String getChangesetsDir() {
        return getAvailableDir()+"changesets/";
    }

    /**
     * Deletes databases and cached files, then records the current major.minor version so that
     * isVersionChanged reports false until the app version changes. saveVersion runs only if
     * clearDB succeeds; either failure is logged, not thrown.
     */
    public static void clearCache() {
        try {
            clearDB();
            saveVersion();
        } catch (Exception e) {
            Logger.error("Initialization interrupted", e);
        }
    }

    public static void clearDB() throws Exception {
        // The parent of a dummy database path is the app's database directory, found without
        // needing any real database to exist.
        File app_root = BaseApp.getInstance().getDatabasePath("dummy").getParentFile();
        app_root.mkdirs();
        File changesets_dir = new File(getChangesetsDir());
        boolean result = true;
        // Only the files inside are deleted, and the changesets directory itself is kept.
        if (changesets_dir.exists()) {
            for (File f:changesets_dir.listFiles()) {
                result &= f.delete();
            }
        }
        File old_dir = new File(getOldDatabaseDir());
        // The directory is created first, so listFiles below runs on a directory that exists.
        old_dir.mkdirs();
        if (old_dir.exists()) {
            for (File f:old_dir.listFiles()) {
                result &= f.delete();
            }
        }
        // Only databases whose file names contain "webcache_" are removed; other database files
        // survive a cache clear.
        for (File db:app_root.listFiles()) {
            if (db.getName().contains("webcache_")) {
                final boolean fileWasDeleted = db.delete();
                if (isLoggingEnabled()) {
                    Logger.logf("utils", "deleted: %b -> %s", fileWasDeleted, db.getPath());
                }
            }
        }
    }

    public static Drawable getDrawable(String url) {
        return getDrawable(url, null);
    }

    /**
     * A null URL returns null at once; otherwise the bytes come from WebCache and go through the
     * CacheResponse overload below.
     */
    public static Drawable getDrawable(String url, HashMap<String, Object> params) {
        if (url == null) {
            return null;
        }
        CacheResponse cacheResponse = WebCache.getInstance().get(url);
        return getDrawable(cacheResponse, params);
    }

    public static Drawable getDrawable(CacheResponse cacheResponse)  {
        return getDrawable(cacheResponse, null);
    }

    /**
     * A nine-patch chunk inside the PNG takes precedence over any fill_mode, and stays with the
     * unscaled bitmap it describes. Then "ninepatch" builds one from the plain image, falling back
     * to a plain bitmap on failure, and "tile" repeats the bitmap in both directions. Returns null
     * for an invalid response, undecodable data or OutOfMemoryError.
     */
    public static Drawable getDrawable(CacheResponse cacheResponse, HashMap<String, Object> params)  {
        Drawable d = null;
        try {
            if (cacheResponse == null || !cacheResponse.isValid())
                return null;
            byte bitmapData[] = cacheResponse.getData();
            // The whole cached payload is decoded at once; data that BitmapFactory cannot read
            // gives null.
            Bitmap bm = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
            if (bm == null)
                return null;
            String url = cacheResponse.getURL();
            byte[] chunk = bm.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(chunk))
                return new NinePatchDrawable(BaseApp.getInstance().getResources(), bm, chunk, new Rect(), url);
            // fill_mode is read as a String, and any value other than "ninepatch" or "tile" yields
            // a plain scaled bitmap.
            if (params != null && params.containsKey("fill_mode")) {
                String mode = (String) params.get("fill_mode");
                if (mode.equals("ninepatch")) {
                    try {
                        return Png2NinePatchConverter.convert(bm, url);
                    } catch (Exception e) {
                    }
                }
                // Reached when mode is not "ninepatch" or when the conversion threw, so a failed
                // conversion still produces a bitmap.
                BitmapDrawable bitmapDrawable = new BitmapDrawable(BaseApp.getInstance().getResources(), scaleBitmapToDensity(bm));
                if (mode.equals("tile")) {
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
                return bitmapDrawable;
            }
            return new BitmapDrawable(BaseApp.getInstance().getResources(), scaleBitmapToDensity(bm));
        } catch (OutOfMemoryError e) {
        }
        return d;
    }

    /**
     * A device counts as a tablet when its physical diagonal exceeds 6.5 inches; the answer is
     * computed once and cached.
     */
    public static boolean isTablet() {
        if (tablet == null)
            tablet = getSizeInInches()>6.5;
        return tablet;
    }

    public static String getDeviceType() {
        if (deviceType == null) {
            deviceType = isTablet()?"tablet":"phone";
        }
        return deviceType;
    }

    /**
     * Physical diagonal from pixel size and dpi. For example, 1080x1920 px at 440 dpi gives 2.45
     * and 4.36 inches, so sqrt(6.02 + 19.04) is about 5.0 inches, which counts as a phone.
     */
    public static double getSizeInInches () {
        DisplayMetrics dm = getDisplayMetrics();
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        return Math.sqrt(x+y);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Width left for a search field: the screen width minus one 56dp slot, minus the width of the
     * action items still visible beside a search field, capped at 320dp. At 160 dpi with a 480 px
     * screen and 3 items, maxWidth is 424 and minWidth is 256; 3 items fit, so 424 - 168 = 256 px
     * is returned.
     */
    public static int getSearchMaxWidth(int numberOfActionItems) {
        DisplayMetrics dm = getDisplayMetrics();
        int maxWidth = dm.widthPixels;
        maxWidth -= Utils.dp2px(56);

        // determine max width for actionitem controls
        int actionItems = numberOfActionItems*Utils.dp2px(56);
        int minWidth = Utils.dp2px(160);
        minWidth = Math.max(minWidth, maxWidth-actionItems);
        int items = getMaxActionItemsVisible(true, minWidth, numberOfActionItems);
        int maxMenuWidth = Math.min(items*Utils.dp2px(56), actionItems);
        int prefWidth = Utils.dp2px(320);
        maxWidth = Math.min(maxWidth-maxMenuWidth, prefWidth);
        return maxWidth;
    }

    /**
     * Counts how many 56dp action slots fit after 50dp of margins and the search width, or one
     * slot when searchMaxWidth is 0 or less. When not every item fits and the device has no
     * hardware menu key, one slot fewer is used. The result never exceeds maxActionItems.
     */
    public static int getMaxActionItemsVisible(boolean hasSearchview, int searchMaxWidth, int maxActionItems) {
        DisplayMetrics dm = getDisplayMetrics();
        int maxWidth = dm.widthPixels;
        int actionItem = Utils.dp2px(56);
        int minMargin = Utils.dp2px(2*25);
        int countActions = 0;
        maxWidth -= minMargin; // min margins
        if (hasSearchview) {
            if (searchMaxWidth<=0) {
                maxWidth -= actionItem;
            } else {
                maxWidth -= searchMaxWidth;
            }
        }
        countActions = maxWidth/actionItem;
        if (countActions < maxActionItems && !hasPermanentMenuKey())
            countActions--;
        return Math.min(maxActionItems, countActions);
    }

    /**
     * Asked once from ViewConfiguration and then cached for the process.
     */
    public static boolean hasPermanentMenuKey() {
        if (permanentMenuKey == null) {
            permanentMenuKey = ViewConfiguration.get(BaseApp.getInstance()).hasPermanentMenuKey();
        }
        return permanentMenuKey;
    }

    /**
     * Any parse failure, null input included, yields a new empty object, so callers always get a
     * non-null map.
     */
    public static JSONObject jsonString2map(String val) {
        JSONObject result;
        try {
            result = new JSONObject(val);
        } catch (Exception e) {
            result = new JSONObject();
        }
        return result;
    }

    /**
     * Same contract as jsonString2map: malformed input gives an empty array.
     */
    public static JSONArray json2list(String s) {
        JSONArray result;
        try {
            result = new JSONArray(s);
        } catch (Exception e) {
            result = new JSONArray();
        }
        return result;
    }

    /**
     * Reads to end of stream in 10000-byte chunks and closes the stream even when a read throws. A
     * null stream gives an empty array rather than null.
     */
    public static byte[] readDataFromStream(InputStream stream) throws IOException {
        if (stream != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[10000];
            try {
                while (true) {
                    int len = stream.read(buf);
                    if (len == -1)
                        break;
                    os.write(buf, 0, len);
                }
            } finally {
                stream.close();
            }
            return os.toByteArray();
        }
        return new byte[0];
    }

    /**
     * Cuts at the last '#', but only when it is not the first character; "#x" is returned
     * unchanged.
     */
    public static String removeFragment(String urlString) {
        int i = urlString.lastIndexOf('#');
        if (i > 0)
            return urlString.substring(0, i);
        return urlString;
    }

    /**
     * Cuts at the last '?' under the same rule as removeFragment, so a string starting with '?' is
     * kept whole.
     */
    public static String removeParams(String urlString) {
        int i = urlString.lastIndexOf('?');
        if (i > 0)
            return urlString.substring(0, i);
        return urlString;
    }

    /**
     * Country comes from the license address, else from the default locale. GB is renamed UK, and
     * anything other than US, UK, CA or IN collapses to ROW; for example, "DE" or an empty locale
     * country gives "ROW".
     */
    public static String getUserCountryCode() {
        String result = null;
        try {
            JSONObject license = getUserLicense();
            if (license != null)
                result = (String)license.search("Address.Country.Name");
        } catch (NullPointerException e) {
            Logger.error("UserCode", e);
        }
        if (result == null)
            result = Locale.getDefault().getCountry().toUpperCase();
        if (result.equals("GB"))
            result = "UK";
        if ( !(result.equals("US") || result.equals("UK") || result.equals("CA") || result.equals("IN")) )
            result = "ROW";
        return result;
    }

    public static JSONObject getUserLicense() {
        return getUserLicense("haymarket");
    }

    /**
     * Two lookups: the partner's current user file supplies an id, and that id, URL-encoded, names
     * the account details file. The method returns null when either file is missing or empty, or
     * when parsing or encoding fails.
     */
    public static JSONObject getUserLicense(String partner) {
        try {
            byte[] data = Localstorage.get(String.format("http://localstorage/%s/user/current.json", partner));
            if (data != null && data.length>0) {
                JSONObject jsonData = new JSONObject(data);
                String userId = URLEncoder.encode(jsonData.getString("id"),"UTF-8");
                data = Localstorage.get(String.format("http://localstorage/%s/%s/account_details.json", partner, userId));
                if (data==null || data.length==0)
                    return null;
                return new JSONObject(new String(data));
            }
        } catch (org.jsonmap.JSONException e) {
            Logger.error("License", e);
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    public static String getUserId() {
        return getUserId(null, true);
    }

    public static String getUserId(boolean encode) {
        return getUserId(null, encode);
    }

    public static String getUserId(String defaultValue) {
        return getUserId(defaultValue, true);
    }

    /**
     * Uses the built-in default partner name for the user file lookup.
     */
    public static String getUserId(String defaultValue, boolean encode) {
        return getUserId("haymarket", defaultValue, encode);
    }

    /**
     * Returns defaultValue when no current user file exists or it cannot be parsed. With encode
     * set, the id is URL-encoded so it can be placed inside local-storage keys.
     */
    public static String getUserId(String partner, String defaultValue, boolean encode) {
        String id = defaultValue;
        try {
            byte[] data = Localstorage.get(String.format("http://localstorage/%s/user/current.json", partner));
            if (data != null && data.length>0) {
                JSONObject jsonData = new JSONObject(new String(data));
                if (encode)
                    id = URLEncoder.encode(jsonData.getString("id"),"UTF-8");
                else
                    id = jsonData.getString("id");
            }
        } catch (UnsupportedEncodingException e) {
        } catch (org.jsonmap.JSONException e) {
        }
        return id;
    }

    /**
     * Scales by the device density over 160. For example, 56dp at 320 dpi gives 112 px, and at 160
     * dpi gives 56 px.
     */
    public static int dp2px(float dp) {
        return (int) dp*getDensity()/DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Inverse of dp2px: 112 px at 320 dpi gives 56.
     */
    public static int px2dpx(float px) {
        return (int) (DisplayMetrics.DENSITY_DEFAULT*px/getDensity());
    }

    /**
     * Uses the physical horizontal dpi, not the density bucket, so the result matches real inches
     * on the screen.
     */
    public static int in2px(float inches) {
        return (int) (getDisplayMetrics().xdpi*inches);
    }

    public static String realUrl(String urlString) {
        if (urlString!=null)
            return realUrl(urlString, null);
        return null;
    }

    public static String realUrl(String urlString, String baseURL) {
        if (urlString == null)
            return null;

        // change relative path
        if (baseURL != null && !urlString.startsWith(HTTP_PREFIX) && !urlString.startsWith(HTTPS_PREFIX)) {
            try {
                URI uri = new URI(baseURL);
                uri = uri.resolve(urlString);
                urlString = uri.normalize().toString();
            } catch (URISyntaxException e) {
            } catch (IllegalArgumentException e) {
            }
        }

        // rewrite shortname and version from configuration
        if (urlString.contains(REWRITE_PATTERN)) {
            String repl = String.format("/%s/%s/", Config.getString("shortname"), Utils.getProjectVersion());
            urlString = urlString.replace(REWRITE_PATTERN, repl);
        }

        // change config parameter
        String[][] patterns = getConfigPatterns();
        if (patterns != null) {
            for (String[] pattern : patterns) {
                // Matching is plain substring replacement of "$" plus the key, applied in the key
                // order of the url_rewrite map.
                String searchVar = String.format("$%s", pattern[0]);
                if (urlString.contains(searchVar)) {
                    urlString = urlString.replace(searchVar, pattern[1]);
                }
            }
        }

        return urlString;
    }

    /**
     * Built only after Config is initialized. Until then the method returns null and realUrl skips
     * the rewrite step. setRegion resets the field so the next call rebuilds it.
     */
    public static String[][] getConfigPatterns() {
        if (configPatterns == null && Config.isInitialized()) {
            JSONObject urlRewrite = (JSONObject)Config.opt("url_rewrite");
            if (urlRewrite == null)
                configPatterns = new String[0][];
            else {
                configPatterns = new String[urlRewrite.size()][];
                int i = 0;
                for (String key : urlRewrite.keySet()) {
                    String value = urlRewrite.getString(key);
                    configPatterns[i] = new String[]{key, value};
                    i++;
                }
            }
        }
        return configPatterns;
    }

    /**
     * Starts from a version pattern taken from a fixed config URL, then overrides it with the
     * first two numeric parts of versionName. The override applies only when versionName has at
     * least one more dotted part: "2.4.1" gives "2.4", while "2.4" leaves the URL-derived value.
     */
    public static String getProjectVersion() {
        if (projectVersion == null) {
            Matcher matcher = Pattern.compile(".*?(\\d+.\\d+).*?").matcher("http://live.example/project/1.3/config/troposphere.json");
            if (matcher.matches()) {
                projectVersion = matcher.group(1);
            }
            // override project version by version of application
            try {
                PackageInfo pinfo = BaseApp.getInstance().getPackageManager().getPackageInfo(BaseApp.getInstance().getPackageName(), 0);
                String currentVersion = pinfo.versionName;
                matcher = Pattern.compile("(\\d+\\.\\d+)\\..*").matcher(currentVersion);
                if (matcher.matches()) {
                    projectVersion = matcher.group(1);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return projectVersion;
    }

    /**
     * Hex string of the MD5 digest built with BigInteger, so leading zero nibbles are dropped and
     * the result can be shorter than 32 characters. A missing algorithm gives an empty string.
     */
    public static String md5(byte[] data) {
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            byte[] buffer = md.digest();
            result = new BigInteger(1, buffer).toString(16);
        } catch (NoSuchAlgorithmException e) {
            Logger.error("MD5", e);
            result = "";
        }
        return result;
    }

    /**
     * Nested lists and maps are converted recursively; every other element is put into the array
     * as it is.
     */
    public static JSONArray list2json(List<?> lst) throws org.jsonmap.JSONException {
        JSONArray json_arr = new JSONArray();
        for (Object o : lst) {
            if (o instanceof List) {
                json_arr.put(list2json((List<?>)o));
            } else if (o instanceof Map) {
                json_arr.put(map2json((Map<?, ?>) o));
            } else {
                json_arr.put(o);
            }
        }
        return json_arr;
    }

    /**
     * Keys are cast to String, so a map with any other key type throws ClassCastException.
     */
    public static JSONObject map2json(Map<?, ?> map) throws org.jsonmap.JSONException {
        JSONObject json_dir = new JSONObject();
        for (Object o : map.keySet()) {
            Object v = map.get(o);
            if (v instanceof List) {
                json_dir.put((String)o, list2json((List<?>)v));
            } else if (v instanceof Map) {
                json_dir.put((String)o, map2json((Map<?, ?>)v));
            } else {
                json_dir.put((String)o, v);
            }
        }
        return json_dir;
    }

    /**
     * The first character, normally '#', is skipped. Six hex digits give an opaque color. Eight
     * digits are read as RRGGBBAA, with the last pair moved into alpha: "#FF000080" gives
     * 0x80FF0000. Null or empty input returns 0, which is fully transparent.
     */
    public static int string2color(String strColor) {
        if (strColor == null || strColor.length() == 0) {
            return 0;
        }
        String value = strColor.substring(1, strColor.length());
        int alpha = 0xff000000;
        if (value.length() == 8) {
            alpha = Integer.parseInt(value.substring(6),16)<<24;
            value = value.substring(0, 6);
        }
        int result = Integer.parseInt(value, 16);

        result += alpha;
        return result;
    }

    /**
     * Splits the text after the last '?' on '&' and '='. "a" maps to an empty string, "a=b=c" is
     * dropped, and a repeated key keeps its last value. Values are not URL-decoded.
     */
    public static HashMap<String, String> parseParameters(String urlString) {
        HashMap<String, String> result = new HashMap<String, String>();
        if (urlString != null) {
            int begin = urlString.lastIndexOf('?');
            if (begin > 0) {
                String query = urlString.substring(begin+1);
                String[] params = query.split("&");
                for (String p : params) {
                    String[] pairs = p.split("=");
                    if (pairs.length == 1)
                        result.put(pairs[0], "");
                    else if (pairs.length == 2)
                        result.put(pairs[0], pairs[1]);
                }
            }
        }
        return result;
    }

    /**
     * Walks a dotted path in which each segment may carry an index, as in "a.b[2].c". Intermediate
     * values must be HashMap, or ArrayList where indexed, or a ClassCastException follows. A
     * missing intermediate returns null on the next step.
     */
    public static Object getFromMap(String key, Object dir) {
        if (dir!=null) {
            Object res = null;
            // get map and key
            String[] keys = key.split("\\.");
            Pattern pattern = Pattern.compile("(.*?)\\[(\\d+)\\]");
            for (int ix = 0; ix<keys.length; ix++) {
                if (dir==null)
                    return null;
                String tmpKey = keys[ix];
                Matcher matcher = pattern.matcher(tmpKey);
                if (matcher.matches()) {
                    tmpKey = matcher.group(1);
                    int id = Integer.parseInt(matcher.group(2));
                    if (ix == keys.length-1) {
                        res = ((ArrayList)((HashMap) dir).get(tmpKey)).get(id);
                    } else {
                        dir = ((ArrayList)((HashMap)dir).get(tmpKey)).get(id);
                    }
                } else {
                    if (ix == keys.length-1) {
                        res = ((HashMap)dir).get(tmpKey);
                    } else {
                        dir = ((HashMap)dir).get(tmpKey);
                    }
                }
            }
            return res;
        }
        return null;
    }

    /**
     * Adds keys that are missing or null in target, and recurses when both sides hold maps. In
     * every other case the target value is kept. Source values are stored by reference, not
     * copied.
     */
    public static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (String key : source.keySet()) {
            Object sourceValue = source.get(key);
            Object targetValue = target.get(key);
            if (targetValue==null) {
                target.put(key, sourceValue);
            } else if (targetValue instanceof Map && sourceValue instanceof Map) {
                Map<String, Object> targetMap = (Map<String, Object>)target.get(key);
                Map<String, Object> sourceMap = (Map<String, Object>)sourceValue;
                merge(targetMap, sourceMap);
            }
        }
    }

    /**
     * Rebuilds nested maps and lists as JSONObject and JSONArray; leaf values are shared with the
     * source. Null or empty input gives a new empty object.
     */
    public static JSONObject deepCopy(Map<String, ?> src) {
        if (src==null || src.isEmpty())
            return new JSONObject();

        JSONObject dst = new JSONObject();
        for(String key : src.keySet()) {
            Object o = src.get(key);
            if(o instanceof Map) {
                o = deepCopy((Map<String, Object>)o);
            } else if(o instanceof List) {
                o = deepCopy((List<Object>)o);
            }
            dst.put(key, o);
        }
        return dst;
    }

    public static JSONArray deepCopy(List<Object> src) {
        if (src==null || src.isEmpty())
            return new JSONArray();
        JSONArray dst = new JSONArray();
        for(Object o : src) {
            if(o instanceof Map) {
                o = deepCopy((Map<String, Object>)o);
            } else if(o instanceof List) {
                o = deepCopy ((List<Object>)o);
            }
            dst.add(o);
        }
        return dst;
    }

    /**
     * Compares the saved major.minor with the current versionName. For example, saved "2.1"
     * against "2.1.5" returns false, and against "2.2.0" returns true. No saved value, an unknown
     * package, or a versionName without a third part all count as changed.
     */
    public static boolean isVersionChanged() {
        Context c = BaseApp.getInstance();
        SharedPreferences prefs = c.getSharedPreferences("db", Context.MODE_PRIVATE);
        String lastVersion = prefs.getString("current_project_version", null);
        if (lastVersion!=null) {
            try {
                PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                String currentVersion = pinfo.versionName;
                Matcher matcher = Pattern.compile("(\\d+\\.\\d+)\\..*").matcher(currentVersion);
                if (matcher.matches() && matcher.group(1).equals(lastVersion)) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return true;
    }

    /**
     * Stores only the "digits.digits" prefix that isVersionChanged compares against; a versionName
     * that does not match the pattern saves nothing.
     */
    public static void saveVersion() throws PackageManager.NameNotFoundException {
        Context c = BaseApp.getInstance();
        PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        String currentVersion = pinfo.versionName;
        Matcher matcher = Pattern.compile("(\\d+\\.\\d+)\\..*").matcher(currentVersion);
        if (matcher.matches()) {
            SharedPreferences prefs = c.getSharedPreferences("db", Context.MODE_PRIVATE);
            prefs.edit().putString("current_project_version", matcher.group(1)).apply();
        }
    }

    public static String getAlternativeResourceUrl(JSONObject responseMap, String searchPath, String baseURL) {
        if (responseMap==null)
            return null;
        JSONArray json_resources = responseMap.searchJSONArray(searchPath);
        return getAlternativeResourceUrl(json_resources, baseURL);
    }

    /**
     * The whole response map is passed as params, so a fill_mode key in the response controls how
     * the image is built.
     */
    public static Drawable getAlternativeBitmap(JSONObject responseMap, String searchPath, String baseURL) {
        if (responseMap==null)
            return null;
        JSONArray json_resources = responseMap.searchJSONArray(searchPath);
        return getAlternativeBitmap(json_resources, baseURL, responseMap);
    }

    public static Drawable getAlternativeBitmap(ArrayList<?> alternative_resources, String baseURL, HashMap<String, Object> params) {
        return getDrawable(getAlternativeResourceUrl(alternative_resources, baseURL), params);
    }

    public static String getAlternativeResourceUrl(Object alternative_resources) {
        return getAlternativeResourceUrl(alternative_resources, null);
    }

    /**
     * A String is resolved directly, and an ArrayList goes through variant selection. Any other
     * type gives null.
     */
    public static String getAlternativeResourceUrl(Object alternative_resources, String baseURL) {
        if (alternative_resources==null)
            return null;
        if (alternative_resources instanceof String) {
            return realUrl((String)alternative_resources, baseURL);
        }
        if (alternative_resources instanceof ArrayList) {
            return getAlternativeResourceUrl((ArrayList<?>)alternative_resources, baseURL);
        }
        return null;
    }

    /**
     * Candidates containing "-ios", the other device type or the other orientation are dropped. Of
     * the rest, the first whose name contains the best density qualifier wins, with lower
     * qualifiers tried next; if none match, the first remaining candidate is used. On a 320 dpi
     * portrait phone, ["a-tablet","a-hdpi","a-xhdpi"] yields "a-xhdpi". Entries must be Strings.
     */
    public static String getAlternativeResourceUrl(ArrayList<?> alternative_resources, String baseURL) {
        if (alternative_resources == null)
            return null;
        ArrayList<Object> trash = new ArrayList<Object>(alternative_resources.size());
        ArrayList<Object> candidates = new ArrayList<Object>(alternative_resources);
        boolean is_landscape  = BaseApp.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // exclude
        String[] contra = {"-ios", isTablet()?"-phone":"-tablet", is_landscape?"-portrait":"-landscape"};
        for (Object variant:candidates) {
            for (String s:contra) {
                if (((String) variant).contains(s)) {
                    trash.add(variant);
                    break;
                }
            }
        }
        candidates.removeAll(trash);
        if (candidates.isEmpty())
            return null;
        String[] qualifiers_mdpi = {"-mdpi", "-hdpi", "-xhdpi"};
        String[] qualifiers_hdpi = {"-hdpi", "-xhdpi", "-mdpi"};
        String[] qualifiers_xhdpi = {"-xhdpi", "-hdpi", "-mdpi"};
        String[] qualifiers_xxhdpi = {"-xxhdpi", "-xhdpi", "-hdpi", "-mdpi"};
        String[] qualifiers_xxxhdpi = {"-xxxhdpi", "-xxhdpi", "-xhdpi", "-hdpi", "-mdpi"};
        String[] qualifiers_res;
        // Called for its side effect of filling currentDensity, which the comparisons below read
        // directly.
        getDensity();
        if (currentDensity > 480) {
            qualifiers_res = qualifiers_xxxhdpi;
        } else if (currentDensity > 320) {
            qualifiers_res = qualifiers_xxhdpi;
        } else if (currentDensity > 240) {
            qualifiers_res = qualifiers_xhdpi;
        } else if (currentDensity > 160) {
            qualifiers_res = qualifiers_hdpi;
        } else {
            qualifiers_res = qualifiers_mdpi;
        }
        String res = null;
        for (String q : qualifiers_res){
            for (Object variant : candidates) {
                if (((String)variant).contains(q)) {
                    res = (String)variant;
                    break;
                }
            }
            if (res != null)
                break;
        }
        if (res != null)
            return realUrl(res, baseURL);
        return realUrl((String)candidates.get(0), baseURL);
    }

    /**
     * Caches densityDpi and sets densityScale to the actual dpi over its bucket's nominal dpi. For
     * example, 420 dpi falls in the 480 bucket, so the scale is 0.875 and bitmaps are shrunk
     * slightly to match.
     */
    public static int getDensity()  {
        if (currentDensity == 0) {
            DisplayMetrics dm = getDisplayMetrics();
            currentDensity = dm.densityDpi;
            float bucketDensity;
            if (currentDensity > 480) {
                bucketDensity = DisplayMetrics.DENSITY_XXXHIGH;
            } else if (currentDensity > 320) {
                bucketDensity = DisplayMetrics.DENSITY_XXHIGH;
            } else if (currentDensity > 240) {
                bucketDensity = DisplayMetrics.DENSITY_XHIGH;
            } else if (currentDensity > 160) {
                bucketDensity = DisplayMetrics.DENSITY_HIGH;
            } else {
                bucketDensity = DisplayMetrics.DENSITY_MEDIUM;
            }
            densityScale = currentDensity/bucketDensity;
        }
        return currentDensity;
    }

    /**
     * Fills the scale on first use, so it is never read before getDensity has run.
     */
    public static float getDensityScale() {
        if (densityScale==null)
            getDensity();
        return densityScale;
    }

    /**
     * Returns a new bitmap scaled by densityScale with filtering, and leaves the source bitmap
     * unchanged. With a scale of 0.875, a 100x100 bitmap comes out about 88x88.
     */
    public static Bitmap scaleBitmapToDensity(Bitmap bm) {
        if (densityScale==null)
            getDensity();
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = densityScale;
        float scaleHeight = densityScale;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        return Bitmap. createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    /**
     * Only "left", "right" and "center" are recognized; null or any other value gives LEFT.
     */
    public static int getGravity(String alignment){
        int gravity = Gravity.LEFT;
        if (alignment!=null) {
            switch (alignment) {
                case "left":
                    gravity = Gravity.LEFT;
                    break;
                case "right":
                    gravity = Gravity.RIGHT;
                    break;
                case "center":
                    gravity = Gravity.CENTER_HORIZONTAL;
                    break;
            }
        }
        return gravity;
    }

    /**
     * Parses values such as "12dpx", where spaces before the suffix are trimmed, into pixels. A
     * missing suffix or a non-integer number returns 0.
     */
    public static int dpxString2px(String size) {
        int result = 0;
        if (size!=null && size.endsWith("dpx")) {
            String s = size.substring(0, size.length()-3).trim();
            try {
                int val = Integer.parseInt(s);
                result = Utils.dp2px(val);
            } catch (NumberFormatException e) {}
        }
        return result;
    }

    /**
     * Decodes with the platform default charset and trims surrounding whitespace.
     */
    public static String getStringFromResponse(InputStream stream) throws IOException {
        byte[] data = readDataFromStream(stream);
        if (data == null)
            return null;
        return (new String(data)).trim();
    }

    /**
     * A leading '[' selects an array, and anything else is parsed as an object. Malformed JSON
     * gives null rather than an exception.
     */
    public static Object getJsonFromResponse(InputStream stream) throws IOException {
        Object result = null;
        String strResult = getStringFromResponse(stream);
        if (strResult != null) {
            try {
                if (strResult.startsWith("[")) {
                    result = new JSONArray(strResult);
                } else {
                    result = new JSONObject(strResult);
                }
            } catch (org.jsonmap.JSONException e) {
            }
        }
        return result;
    }

    /**
     * Only object results are returned; arrays and parse failures give null.
     */
    public static HashMap<String, Object> getMapFromJsonResponse(InputStream stream) throws IOException {
        Object res = getJsonFromResponse(stream);
        return (res instanceof JSONObject) ? (HashMap<String, Object>) res : null;
    }

    /**
     * Everything after the first '#', any query part included; null when there is no '#'.
     */
    public static String getFragment(String path) {
        int hashIndex = path.indexOf('#');
        if (hashIndex>=0) {
            return path.substring(hashIndex+1);
        }
        return null;
    }

    /**
     * Like getFragment but stops at the first '?' after the '#', so "page#sec?x=1" gives "sec".
     */
    public static String getFragmentWithoutParams(String path) {
        int hashIndex = path.indexOf('#');
        if (hashIndex >= 0) {
            int queryIndex = path.indexOf('?', hashIndex);
            if (queryIndex > 0) {
                return path.substring(hashIndex+1, queryIndex);
            }
            return path.substring(hashIndex+1);
        }
        return null;
    }

    /**
     * Turns each %XX escape into a single char, so "a%20b" becomes "a b". Bytes are not combined,
     * so a multi-byte UTF-8 escape becomes several chars. An escape with invalid hex keeps the '%'
     * as written, and the bound check makes sure two characters follow.
     */
    public static String unifyPath(String path) {
        StringBuilder sb = new StringBuilder();
        int count = path.length();
        for (int i = 0; i<count; i++) {
            char c = path.charAt(i);
            if (c == '%' && i < count-2) {
                try {
                    c = (char) Integer.parseInt(path.substring(i+1, i+3), 16);
                    i += 2;
                } catch (NumberFormatException e) {
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Serializes the string as a JSON string literal and then strips the surrounding quotes,
     * leaving just the escaped content; for example a"b becomes a\"b. Null or empty input gives
     * "".
     */
    public static String  encodeString2JSON(String str) {
        if (str==null || str.length()==0)
            return "";
        String s = JSON.serialize(str);
        return s.substring(1, s.length()-1);
    }

    public static JSONObject mapFromArray(Object...arr) {
        return  new JSONObject(arr);
    }

    /**
     * The first metrics object obtained from the app resources is cached and returned on every
     * later call.
     */
    public static DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null) {
            displayMetrics = BaseApp.getInstance().getResources().getDisplayMetrics();
        }
        return displayMetrics;
    }


    /**
     * Makes sure the environment holds an ad tags map, creating the nested maps when the path is
     * absent, then stores the current country code under "cc".
     */
    public static void refreshCountryCode() {
        Environment env = Environment.getInstance();
        JSONObject ad_tags = env.searchJSONObject("google_ads.tags");
        if (ad_tags == null) {
            // environment should be initialized
            ad_tags = new JSONObject();

            JSONObject googleAds = new JSONObject();
            googleAds.put("tags", ad_tags);

            env.put("google_ads", googleAds);
        }
        ad_tags.put("cc", getUserCountryCode());
    }

    /**
     * Case-insensitive comparison against the manufacturer field of Build.
     */
    public static boolean isAmazonDevice() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon");
    }

    /**
     * Builds a 1-pixel-wide bitmap meant to be stretched horizontally. A fill slightly brighter
     * than the color covers the full height, then the top half gets a gradient from +0.3 to +0.1
     * brightness. A height of 0 or less falls back to 44dp.
     */
    public static Drawable getGlossyBackground(int color, int height) {
        if (height<=0)
            // default height 44dp
            height = Utils.dp2px(44);
        Bitmap bitmap = Bitmap.createBitmap(1, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // slightly brighter base fill over the full height
        paint.setColor(getBrighterColor(color, .01f));
        c.drawRect(new Rect(0, 0, 1, height), paint);

        // gradient over the top half
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {getBrighterColor(color, .3f), getBrighterColor(color, .1f)});
        gd.setCornerRadius(0f);
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setBounds(0, 0, 1, height>>1);
        gd.draw(c);

        return new BitmapDrawable(BaseApp.getInstance().getResources(), bitmap);
    }

    /**
     * Raises the HSV value component by f. HSVToColor returns an opaque color, so any alpha in the
     * input is lost.
     */
    public static int getBrighterColor(int color, float f) {
        float[] cHSV = new float[3];
        int r = (color & 0x00FF0000) >> 16;
        int g = (color & 0x0000FF00) >> 8;
        int b = (color & 0x000000FF);
        Color.RGBToHSV(r, g, b, cHSV);
        // change brightness (value component)
        cHSV[2] += f;
        return Color.HSVToColor(cHSV);
    }

    public static void processResponse(AsynchronousController.AsyncState state) {
        // should not be processed
        if (state.params != null && state.params.containsKey("no_process"))
            return;
        if(state.response.getData() == null)
            return;
        Object value = null;
        String contentType = state.response.getContentType();
        if (contentType == null)
            return;
        if (contentType.startsWith("image/")) {
            state.value = getDrawable(state.response, state.params);
        } else if (contentType.equals("application/json")) {
            String s = new String(state.response.getData());
            JSONTokener tokener = new JSONTokener(s);
            value = tokener.nextValue();
            state.value = value;
        } else if (contentType.startsWith("text/")) {
            value = state.response.getStringValue();
            state.value = value;
        } else if (contentType.contains("json")) {
            try {
                String s = new String(state.response.getData());
                JSONTokener tokener = new JSONTokener(s);
                value = tokener.nextValue();
                state.value = value;
            } catch (Exception e) {
                // not a json
            }
        }
    }

    //================ headers helper ==================

    public static String getHeader(String headers, String name) {
        String value = null;
        if (headers != null && name.length() <= headers.length()) {
            int start = indexOf(headers, name);
            int len = name.length();

            if (start >= 0) {
                int end = headers.indexOf('\n', start);
                if (end < 0) {
                    end = headers.length();
                }

                // Moves past the name and the colon; the whitespace loops then drop leading spaces
                // and the trailing '\r'.
                start += len+1;
                while (start < end && Character.isWhitespace(headers.charAt(start))) {
                    ++start;
                }
                while (end > start && Character.isWhitespace(headers.charAt(end - 1))) {
                    --end;
                }

                value = headers.substring(start, end);
            }
        }
        return value;
    }

    /**
     * A match only counts at the start of the text or right after '\n' or '\r', and must be
     * followed at once by ':'. This keeps "type" from matching inside "content-type". The inner
     * loop first skips ahead to the next position whose lowercased char equals the first name
     * char.
     */
    private static int indexOf(String s, String subString) {

        char first = subString.charAt(0);
        int subCount = subString.length();
        int count = s.length();
        int diff = count-subCount+1;

        for (int i = 0; i <= diff; i++) {
            if(lower(s, i) != first) {
                while(++i <= diff && lower(s, i) != first);
            }

            if (i<=diff && (i==0 || s.charAt(i-1)=='\n' || s.charAt(i-1)=='\r')) {
                int j = i+1;
                int end = j + subCount - 1;
                for (int k = 1; j < end && lower(s, j) == subString.charAt(k); k++){
                    j++;
                }
                if (j == end && s.charAt(j) == ':')
                    return i;
            }
        }

        return -1;
    }

    private static char lower(String s, int i) {
        return Character.toLowerCase(s.charAt(i));
    }

    /**
     * Cache of resolved typefaces by family name, without style applied.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static Typeface getFont(String fontFamily) {
        return getFont(fontFamily, -1);
    }

    /**
     * Looks for "fonts/<family>.ttf" in assets, opening it once to confirm it exists. If there is
     * none, it creates a system typeface by that name, bold when the name contains "bold". A style
     * of 0 or more then derives a styled variant, and the default of -1 keeps the family's own
     * typeface. A null family gives Typeface.DEFAULT.
     */
    public static Typeface getFont(String fontFamily, int style) {
        Typeface typeface = Typeface.DEFAULT;
        if (fontFamily != null) {
            typeface = typefaces.get(fontFamily);
            if (typeface == null) {
                // try to load from assets
                AssetManager assetManager = BaseApp.getInstance().getAssets();
                try {
                    String assetFontPath = String.format("fonts/%s.ttf", fontFamily);
                    InputStream is = assetManager.open(assetFontPath);
                    is.close();
                    typeface = Typeface.createFromAsset(assetManager, assetFontPath);
                } catch (NullPointerException e) {
                } catch (IOException e) {
                }
                if (typeface == null) {
                    typeface = Typeface.create(fontFamily, fontFamily.toLowerCase().contains("bold")?Typeface.BOLD:Typeface.NORMAL);
                }
                // The cache holds the family's own typeface; each call applies its style below.
                typefaces.put(fontFamily, typeface);
            }
            if (style >= 0)
                typeface = Typeface.create(typeface, style);
        }
        return typeface;
    }


    /**
     * The drawable is copied first so that this view's bounds and state changes do not affect
     * other users of the same drawable. setBackground is used from API 16 on, and the older setter
     * before that.
     */
    @SuppressLint("NewApi")
    public static void setBackground(View v, Drawable d) {
            if (v != null) {
                d = Utils.copyDrawable(d);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    v.setBackground(d);
                else
                    v.setBackgroundDrawable(d);
            }
    }

    /**
     * Runs the fade directly on the UI thread, or posts it through the activity handler from any
     * other thread, because view animation must run on the UI thread.
     */
    public static void fadeInView(final View v) {
        if (v != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                uiFadeInView(v);
            } else {
                TroposphereActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uiFadeInView(v);
                    }
                });
            }
        }
    }

    /**
     * Sets a 200 ms duration on the animator that LayoutAnimator builds for this view.
     */
    private static void uiFadeInView(View v) {
        ViewPropertyAnimator a = LayoutAnimator.getFadeAnimator(v, .2f, 1f);
        a.setDuration(200);
    }

    public static void fadeOutView(final View v) {
        if (v != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                uiFadeOutView(v, true);
            } else {
                TroposphereActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uiFadeOutView(v, true);
                    }
                });
            }
        }
    }

    /**
     * When the fade ends, the view is set to GONE if hide is true. The listener is then cleared so
     * later animations on the same view do not hide it again.
     */
    private static void uiFadeOutView(final View v, final boolean hide) {
        ViewPropertyAnimator a = LayoutAnimator.getFadeAnimator(v, 1f, .2f);
        a.setDuration(200);
        a.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (hide)
                    v.setVisibility(View.GONE);
                v.animate().setListener(null);
            }
        });
    }

    /**
     * Drawables with a constant state get a fresh instance; those without one are returned as the
     * same object.
     */
    public static Drawable copyDrawable(Drawable d) {
        if (d==null)
            return null;
        Drawable.ConstantState state = d.getConstantState();
        if (state != null)
            return state.newDrawable();
        return d;
    }

    /**
     * Reads transition.type from the response state and casts it, so a value of any other type
     * throws ClassCastException.
     */
    public static LayoutManager.TRANSITION_TYPE getTransitionType(CacheResponse cacheResponse) {
        return (LayoutManager.TRANSITION_TYPE)cacheResponse.state.search("transition.type");
    }

    /**
     * Writes the region into url_rewrite, creating that map if needed, and sends the region to
     * DeviceDataManager. Clearing configPatterns last makes the next realUrl rebuild its patterns,
     * now including $region.
     */
    public static void setRegion(String region) {
        JSONObject urlRewrite = (JSONObject) Config.opt("url_rewrite");
        if (urlRewrite == null) {
            urlRewrite = new JSONObject();
            Config.getAsMap().put("url_rewrite", urlRewrite);
        }
        urlRewrite.put("region", region);

        DeviceDataManager.getInstance().send(new JSONObject("region", region));

        Utils.configPatterns = null;
    }

    /**
     * First install time in milliseconds; if the package cannot be found, the current time is
     * returned instead.
     */
    public static long getFirstInstallationTime() {
        Context context = BaseApp.getInstance();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        long time;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            time = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            time = System.currentTimeMillis();
        }
        return time;
    }

    /**
     * All eight values, an x and y radius for each of the four corners, are the same, with no
     * inner cutout, giving a uniformly rounded filled rectangle.
     */
    public static Drawable getBadgeDrawable(int bgColor, int radius) {
        float[] r = { radius,radius,  radius,radius,
                radius,radius,  radius,radius };
        ShapeDrawable shapeDrawable =  new ShapeDrawable(new RoundRectShape(r, null,null));

        shapeDrawable.getPaint().setColor(bgColor);
        return shapeDrawable;
    }

    /**
     * Replaces every URLSpan with a URLSpanNoUnderline over the same range, and all of them share
     * one validator. Returns false when the text has no URL spans.
     */
    public static boolean styleUrls(Spannable spannable, int urlLinePadding, Font font, boolean underline) {
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        boolean res;
        if (spans == null || spans.length ==0) {
            res = false;
        } else {
            UrlSpanValidator sv = new UrlSpanValidator();
            for (URLSpan span : spans) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                spannable.removeSpan(span);
                span = new URLSpanNoUnderline(span.getURL(), underline, urlLinePadding, font, sv);
                spannable.setSpan(span, start, end, 0);
            }
            res = true;
        }
        return res;
    }

    /**
     * Shared between all link spans of one styleUrls call; it records the first line top seen, so
     * the extra spacing is applied only once per line.
     */
    public static final class UrlSpanValidator {
        public Integer top;
    }

    /**
     * A link span that takes its color from the given font, underlines only on request, and pads
     * link lines vertically.
     */
    public static class URLSpanNoUnderline extends URLSpan implements LineHeightSpan {
        private final boolean underline;
        private final int spacing;
        private final Font fieldLinkFont;
        private final UrlSpanValidator sv;

        public URLSpanNoUnderline(String url, boolean underline, int spacing, Font font, UrlSpanValidator v) {
            super(url);
            this.underline = underline;
            fieldLinkFont = font;
            sv = v;
            // Half of the padding, in pixels, goes above and half below: 8dp at 320 dpi gives 16
            // px, so 8 px each way.
            this.spacing = Utils.dp2px(spacing)/2;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(fieldLinkFont.getTextColor());
            ds.setUnderlineText(underline);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
            if (sv.top==null)
                sv.top = fm.top;
            if (sv.top.intValue()==fm.top) {
                fm.top -= spacing;
                fm.ascent -= spacing;
                fm.bottom += spacing;
                fm.descent += spacing;
            }
        }
    }

    /**
     * Uses ANDROID_ID unless it is null or equals one specific value. In those cases a random UUID
     * is generated once, kept in the "device" preferences, and returned on every later call.
     */
    public static String getVendorId() {
        Context context = BaseApp.getInstance();
        String vendor_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (vendor_id == null || vendor_id.equals("9774d56d682e549c")) {
            SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            String uuid = prefs.getString("identifier", null);
            if (uuid==null) {
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString("identifier", uuid).apply();
            }
            vendor_id = uuid;
        }
        return vendor_id;
    }

    /**
     * Null and unknown names both map to CENTER_CROP, the same as "ScaleAspectFill".
     */
    public static ImageView.ScaleType getScaleType(String type) {
        if (type==null || type.equals("ScaleAspectFill")) {
            return ImageView.ScaleType.CENTER_CROP;
        } else if (type.equals("ScaleAspectFit")) {
            return ImageView.ScaleType.CENTER_INSIDE;
        } else if (type.equals("ScaleToFill")) {
            return ImageView.ScaleType.FIT_XY;
        }
        return ImageView.ScaleType.CENTER_CROP;
    }

    public static boolean isUiThread() {
        return Looper.getMainLooper().getThread()==Thread.currentThread();
    }

    /**
     * Refreshes the environment's internet state on each connectivity broadcast, once the
     * application instance exists.
     */
    public static class ConnectivityListener extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if(BaseApp.getInstance() != null) {
                Environment.getInstance().refreshInternetState();
            }
        }
    }

    /**
     * Form-encodes with UTF-8, so spaces become '+'; null stays null.
     */
    public static String encode(String s) {
        if (s==null) {
            return null;
        } else {
            try {
                s = URLEncoder.encode(s,"utf-8");
            } catch (UnsupportedEncodingException e) {
            }
            return s;
        }
    }

    /**
     * Form-decodes with UTF-8, so '+' becomes a space; null stays null.
     */
    public static String decode(String s) {
        if (s==null) {
            return null;
        } else {
            try {
                s = URLDecoder.decode(s,"utf-8");
            } catch (UnsupportedEncodingException e) {
            }
            return s;
        }
    }

    /**
     * Returns null when no goal settings exist for the raw user id. Otherwise it sums
     * Credit.Credits over history items whose ExamDate lies strictly between start_date and
     * end_date, all in seconds. Reaching the goal posts success; a passed end date posts failure.
     * Either outcome marks the goal expired and persists it. Progress uses credits capped at the
     * goal: 15 of 20 gives 75.
     */
    public static JSONObject getMyCmeGoalProgress(JSONArray cme_history) {
        if (cme_history==null) {
            cme_history = new JSONArray();
        }
        JSONObject result = null;
        String path = String.format("persist.mycme_goal.%s", getUserId(false));
        JSONObject goal_settings = (JSONObject)Environment.getInstance().search(path);
        if (goal_settings!=null) {
            long start = goal_settings.getLong("start_date");
            long end = goal_settings.getLong("end_date");
            float gathered_credits = 0f;
            for (int i = 0; i<cme_history.size(); i++) {
                JSONObject item = cme_history.getJSONObject(i);
                long exam_date = item.getLong("ExamDate");
                if (exam_date > start && exam_date < end) {
                    Number credits = (Number)item.search("Credit.Credits");
                    if (credits != null) {
                        gathered_credits += credits.floatValue();
                    }
                }
            }
            // Remaining days are the whole days left plus one. An end 10 hours away gives 1, so
            // IsPlural is false; an end in the past gives 0.
            long now = System.currentTimeMillis()/1000;
            long remainingDays = end>now?((end-now)/(3600*24)+1):0;
            float goal = (float)goal_settings.optDouble("goal", 0);
            if (gathered_credits >= goal) {
                NotificationCenter.postNotification("mycme_goal.success");
                goal_settings.put("is_expired", true);
                Environment.getInstance().persist(new JSONObject("mycme_goal", Environment.getInstance().search("persist.mycme_goal")).toString());
            } else if (end<now) {
                NotificationCenter.postNotification("mycme_goal.fail");
                goal_settings.put("is_expired", true);
                Environment.getInstance().persist(new JSONObject("mycme_goal", Environment.getInstance().search("persist.mycme_goal")).toString());
            }
            gathered_credits = Math.min(gathered_credits, goal);
            Integer progress = (int)(gathered_credits*100/goal);
            result = new JSONObject("ProgressAmount", progress, "AchievedCredits", gathered_credits, "TotalCredits", goal,
                                    "RemainingDays", new JSONObject("Amount", remainingDays, "IsPlural", remainingDays!=1));
        }
        return result;
    }

    /**
     * Null when no state file exists for the user, or "anonymous", and this course. A missing or
     * zero content_length gives 0. Otherwise the result is 100 * progress / content_length, with a
     * zero progress counted as 0.5: 3 of 12 gives 25, and 0 of 10 gives 5.
     */
    public static Float getMyCmeCourseProgress(int courseId) {
        String userId = getUserId("anonymous");
        String key = String.format("http://localstorage/mycme/user/%s/course_state/%d.json", userId, courseId);
        byte[] data = Localstorage.get(key);
        Float result;
        if (data == null || data.length==0) {
            result = null;
        } else {
            JSONObject course_data = new JSONObject(data);
            Integer contentLength = (Integer)course_data.get("content_length");
            if (contentLength==null || contentLength == 0) {
                result = 0F;
            } else {
                Number progress = (Number)course_data.get("progress");
                if (progress==null || progress.floatValue() == 0)
                    progress = 0.5F;
                result = 100 * progress.floatValue() / contentLength;
            }
        }
        return result;
    }

    public static JSONArray processMyCMECoursesList(JSONArray courses, boolean skipExpired) {
        return processMyCMECoursesList(courses, skipExpired, true);
    }

    /**
     * Keeps courses open to the user's country (or to every country when CountryCodes is absent)
     * and marked for the app, where IsForApp defaults to true. Expired courses are kept only when
     * skipExpired is false. A missing expiration date defaults to now, so it does not count as
     * expired. processCourse runs before the paid check, so IsPurchased is already set when it is
     * read. The course objects are annotated in place.
     */
    public static JSONArray processMyCMECoursesList(JSONArray courses, boolean skipExpired, boolean skipPaid) {
        JSONArray result = new JSONArray();
        if (courses != null) {
            String country_code = getUserCountryCode();
            int now = (int)(System.currentTimeMillis()/1000);
            JSONArray purchased = (JSONArray)Environment.getInstance().search("haymarket_login.paid_activity_ids");
            ArrayList<Integer> availableActivities = Environment.getInstance().search("persist.store.available_activities", null);
            for (int i = 0; i<courses.size(); i++) {
                JSONObject course = courses.getJSONObject(i);
                JSONArray cc = course.optJSONArray("CountryCodes");
                if (cc == null || cc.contains(country_code)) {
                    if (course.optBoolean("IsForApp", true)) {
                        int expirationDate = (Integer)course.search("Overview.ExpirationDate", now);
                        boolean isExpired = now>course.optLong("ExpirationDate", expirationDate);
                        if (!isExpired || !skipExpired) {
                            processCourse(course, purchased);
                            if (!skipPaid || !course.optBoolean("IsPaidActivity") || course.optBoolean("IsPurchased") || (availableActivities != null && availableActivities.contains(course.getInt("Id")))) {

                                result.add(course);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public static void processMyCMECourse(JSONObject course) {
        JSONArray purchased = (JSONArray)Environment.getInstance().search("haymarket_login.paid_activity_ids");
        processCourse(course, purchased);
    }

    /**
     * Takes the id from Id, falling back to ActivityId, and adds Progress, IsExpired and
     * IsPurchased. IsExpired compares the expiration date in seconds with now, and IsPurchased is
     * false when there is no purchase list.
     */
    public static void processCourse(JSONObject course, JSONArray purchased) {
        int courseId = course.optInt("Id", -1);
        if (courseId<0)
            courseId = course.optInt("ActivityId", -1);

        Number progress = getMyCmeCourseProgress(courseId);
        if (progress != null) {
            course.put("Progress", new JSONObject("Amount", progress));
        }

        int now = (int) (System.currentTimeMillis() / 1000);
        Integer expirationDate = (Integer) course.searchInt("ExpirationDate");
        if (expirationDate == null)
            expirationDate = course.searchInt("Overview.ExpirationDate");
        course.put("IsExpired", expirationDate!=null && now > expirationDate);
        if (purchased == null) {
            course.put("IsPurchased", false);
        } else {
            course.put("IsPurchased", purchased.contains(courseId));
        }
    }

    /**
     * The delimiter goes only between items, and an empty collection gives "".
     */
    public static String join(Collection<?> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = s.iterator();
        while (iter.hasNext()) {
            if (builder.length() > 0) {
                builder.append(delimiter);
            }
            builder.append(iter.next());
        }
        return builder.toString();
    }

    /**
     * Trailing slashes are ignored because split drops empty trailing parts, so "/a/b/" gives "b".
     * A path of "/" or an empty path gives null.
     */
    public static String getLastPathComponent(URI uri) {
        String path = uri.getPath();
        String[] parts = path.split("/");
        if (parts.length>0)
            return parts[parts.length-1];
        return null;
    }

    /**
     * Returns the first declared activity whose class name starts with the package name, or null
     * when there is none.
     */
    public static String getMainActivityName(Context ctx) throws PackageManager.NameNotFoundException {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();

        PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
        if (info == null)
            return null;
        ActivityInfo[] list = info.activities;
        if (list != null) {
            for (ActivityInfo entry : list) {
                String name = entry.name;
                if (name != null && name.startsWith(pkg)) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * Any failure, including a null name, falls back to Context.class.
     */
    public static Class getMainActivityClass(Context ctx) {
        Class<?> klass;
        try {
            String activityName = Utils.getMainActivityName(ctx);
            klass = Class.forName(activityName);
        } catch (Exception e) {
            klass = Context.class;
        }
        return klass;
    }

    /**
     * Collects, across all orders, each ActivityId once, keeping its first occurrence, for entries
     * marked for the app. A positive ExpirationDate in seconds is formatted and added to the same
     * entry object, so the user data is modified in place.
     */
    public static JSONArray getPaidActivities(JSONObject user) {
        JSONArray result = new JSONArray();

        if (user!=null) {
            JSONArray orderHistory = (JSONArray)user.optJSONArray("OrderHistory");
            if (orderHistory != null) {
                TreeSet<Integer> activities = new TreeSet<Integer>();
                List<JSONObject> list = orderHistory.toJSONList();
                for (JSONObject o : list) {
                    JSONArray arr = (JSONArray)o.optJSONArray("Activities");
                    if (arr != null) {
                        List<JSONObject> list2 = arr.toJSONList();
                        for (JSONObject a : list2) {
                            if (a.optBoolean("IsForApp", true)) {
                                int id = a.optInt("ActivityId");
                                boolean isnew = activities.add(id);
                                if (isnew) {
                                    long date = a.optLong("ExpirationDate", -1);
                                    if (date>0) {
                                        a.put("ExpirationDateFormatted", formatDate(date*1000));
                                    }
                                    result.add(a);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public static JSONArray activitiesToIds(JSONArray list) {
        JSONArray result = new JSONArray();
        List<JSONObject> objects  = list.toJSONList();
        for (JSONObject a : objects) {
            int id = a.optInt("ActivityId");
            result.add(id);
        }
        return result;
    }

    /**
     * Converts the persisted last update date from seconds to milliseconds. When it is absent or
     * 0, the environment's first_run value is returned and cast to Long, so that entry must exist.
     */
    public static long getLastUpdateTime() {
        Number n = Environment.getInstance().search("persist.background_update.last_update_date", null);
        if (n!=null && n.longValue()>0) {
            return n.longValue()*1000;
        }
        return (Long)Environment.getInstance().get("first_run");
    }

    /**
     * Builds nested maps from a dotted path, so "a.b.c" with 5 gives {"a":{"b":{"c":5}}}.
     */
    public static JSONObject createDictFromPath(String path, Object value) {
        JSONObject returnValue = new JSONObject();
        JSONObject map = returnValue;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (i==keys.length-1) {
                map.put(key, value);
            } else {
                JSONObject newMap = new JSONObject();
                map.put(key, newMap);
                map = newMap;
            }
        }
        return returnValue;
    }

    /**
     * Returns only the path part; a string that is not a valid URI comes back unchanged.
     */
    public static String getPath(String url) {
        try {
            URI u = new URI(url);
            url = u.getPath();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Returns the URL-decoded value, or null when the parameter is absent.
     */
    public static String decodeParamFromUrl(String url, String paramName) {
        HashMap<String, String> params = parseParameters(url);
        String param = params.get(paramName);
        param = decode(param);
        return param;
    }

    /**
     * Formats with English month abbreviations whatever the device locale is.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);

    public static String formatDate(long timestamp) {
        return dateFormat.format(new Date(timestamp));
    }

    public static String formatDate(Date date) {
        return dateFormat.format(date);
    }

    /**
     * Any single match among these build properties counts as an emulator.
     */
    public static boolean isRunningOnEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
               || Build.FINGERPRINT.startsWith("unknown")
               || Build.MODEL.contains("google_sdk")
               || Build.MODEL.contains("Emulator")
               || Build.MODEL.contains("Android SDK built for x86")
               || Build.MANUFACTURER.contains("Genymotion")
               || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
               || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * True when the package manager reports a non-empty installer package; an empty result or any
     * error gives false.
     */
    public static boolean isStoreVersion( Context context ) {
        boolean result = false;
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (!TextUtils.isEmpty(installer)) {
                result = true;
            } else {
                result = false;
            }
        } catch (Throwable e) {
        }
        return result;
    }

    public static String createActionUrl(String handlerName, String actionName, JSONObject parameters) {
        return String.format("action://%s/%s%s", handlerName, actionName, parameters==null?"":String.format("?params=%s", encode(parameters.toString())));
    }
}
