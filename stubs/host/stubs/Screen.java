// Stand-in host's view of the screen for the start command and the tests, not Android.
package stubs;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnotor.troposphere.views.BadgeButton;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.views.HtmlView;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in host's view of the screen, not Android: what the start command prints and taps, shared
 * with the tests. The main looper is run in steps until the screen settles.
 */
public class Screen {

    private static final Toast[] lastToast = new Toast[1];

    /** Back goes to the front window: a shown dialog, else the activity. */
    public static void back(Activity activity) {
        Dialog front = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                front = d;
            }
        }
        if (front != null) {
            // As the Back key reaches a dialog: its key listener first, else its onBackPressed.
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            activity.onBackPressed();
        }
    }

    /** The link goes through the WebViewClient of the front window's HtmlView holding it (else its first one). */
    public static void tap(String link) {
        HtmlView target = null;
        List<View> roots = roots();
        for (int r = roots.size() - 1; r >= 0 && target == null; r--) {
            List<HtmlView> views = new ArrayList<>();
            collect(roots.get(r), views);
            for (HtmlView h : views) {
                ShadowWebView.LoadDataWithBaseURL d = shadowOf(h).getLastLoadDataWithBaseURL();
                if (target == null && d != null && d.data != null && d.data.contains(link)) {
                    target = h;
                }
            }
            if (target == null && !views.isEmpty()) {
                target = views.get(0);
            }
        }
        if (target == null) {
            System.out.println("(no page to tap in)");
            return;
        }
        ShadowWebView.LoadDataWithBaseURL d = shadowOf(target).getLastLoadDataWithBaseURL();
        String url = resolve(d != null ? d.baseUrl : shadowOf(target).getLastLoadedUrl(), link);
        shadowOf(target).getWebViewClient().shouldOverrideUrlLoading(target, url);
    }

    /** Types the text into the front window's first text field (start command "type:TEXT"; a final line break submits it). */
    public static void type(String text) {
        List<View> roots = roots();
        View field = find(roots.get(roots.size() - 1), null);
        if (field == null) {
            System.out.println("(no field to type in)");
        } else if (text.endsWith("\n")) {
            // A final line break focuses the field first and then presses its IME action (e.g. Search).
            field.requestFocus();
            ((EditText) field).setText(text.substring(0, text.length() - 1));
            ((EditText) field).onEditorAction(((EditText) field).getImeOptions() & EditorInfo.IME_MASK_ACTION);
        } else {
            ((EditText) field).setText(text);
        }
    }

    /** Clicks the front window's view showing the text, a list row through its list ("click:TEXT"). */
    public static void click(String text) {
        List<View> roots = roots();
        for (View v = find(roots.get(roots.size() - 1), text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int p = list.getPositionForView(v);
                list.performItemClick(v, p, list.getItemIdAtPosition(p));
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        System.out.println("(nothing to click)");
    }

    /** A quick horizontal swipe across the middle of the front window ("swipe:left" or "swipe:right"). */
    public static void swipe(boolean left) {
        List<View> roots = roots();
        View root = roots.get(roots.size() - 1);
        float y = root.getHeight() / 2f, from = root.getWidth() * (left ? 0.8f : 0.2f), to = root.getWidth() - from;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** The first shown text field (text null) or view showing the text. */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE && !isDrawer(v)) {
            return null;
        }
        if (text == null ? v instanceof EditText : v instanceof TextView
                && String.valueOf(((TextView) v).getText()).replaceAll("\\s+", " ").trim().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A relative link resolved against the page as a WebView does; absolute ones as they are. */
    private static String resolve(String base, String link) {
        if (base == null || link.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return link;
        }
        try {
            return new URL(new URL(base), link).toString();
        } catch (MalformedURLException e) {
            return link;
        }
    }

    public static void print(Activity activity) throws InterruptedException {
        System.out.print(settle(activity));
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("intent: " + describe(intent));
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast[0]) {
            lastToast[0] = toast;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Runs the main looper in 50 ms steps until no jump or fetch runs and the screen stays the same for a second (10 s at most). */
    public static String settle(Activity activity) throws InterruptedException {
        String last = null;
        for (int i = 0, same = 0; i < 200 && same < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            String now = screen(activity);
            boolean busy = activity instanceof TroposphereActivity
                    && ((TroposphereActivity) activity).getNavigationManager().isJumping() || webCacheBusy();
            same = now.equals(last) && !busy ? same + 1 : 0;
            last = now;
        }
        return last;
    }

    /** True while the app's web cache is fetching. */
    private static boolean webCacheBusy() {
        try {
            Field executor = WebCache.class.getDeclaredField("executor");
            executor.setAccessible(true);
            return ((ThreadPoolExecutor) executor.get(WebCache.getInstance())).getActiveCount() > 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String screen(Activity activity) {
        ActionBar bar = activity.getActionBar();
        StringBuilder b = new StringBuilder("title: ")
                .append(bar != null && bar.getTitle() != null ? bar.getTitle() : activity.getTitle()).append('\n');
        List<View> roots = roots();
        for (int r = 0; r < roots.size(); r++) {
            if (r > 0) {
                b.append("-- window ").append(r).append(" --\n");
            }
            walk(roots.get(r), b);
        }
        return b.toString();
    }

    /** While the drawer (shown even when closed) is walked, its lines read "drawer: text #colour". */
    private static boolean inDrawer;

    /** The drawer of a DrawerLayout, listed and clickable even when closed. */
    private static boolean isDrawer(View v) {
        return v.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) v.getLayoutParams()).gravity != Gravity.NO_GRAVITY;
    }

    private static void walk(View v, StringBuilder b) {
        boolean drawer = isDrawer(v);
        if (v.getVisibility() != View.VISIBLE && !drawer) {
            return;
        }
        if (v instanceof HtmlView) {
            ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            if (d != null && d.data != null) {
                b.append("html: ").append(strip(d.data)).append('\n');
            } else if (url != null && url.matches("https?://.*")) {
                b.append("html: <").append(url).append(">\n");
            }
            return;
        }
        if (v instanceof TextView) {
            String text = String.valueOf(((TextView) v).getText()).replaceAll("\\s+", " ").trim();
            if (v instanceof BadgeButton) {
                text += badge((BadgeButton) v);
            }
            if (!text.isEmpty()) {
                b.append(inDrawer ? "drawer: " : "text: ").append(text)
                        .append(inDrawer ? String.format(" #%06X", ((TextView) v).getCurrentTextColor() & 0xFFFFFF) : "").append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            inDrawer |= drawer;
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i), b);
            }
            inDrawer &= !drawer;
        }
    }

    /** A BadgeButton's badge (drawn, not text) as " (badge)", or "". */
    private static String badge(BadgeButton button) {
        try {
            Field f = BadgeButton.class.getDeclaredField("badge");
            f.setAccessible(true);
            Object badge = f.get(button);
            return badge == null || badge.equals("") ? "" : " (" + badge + ")";
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void collect(View v, List<HtmlView> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof HtmlView) {
            out.add((HtmlView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The windows' root views, back to front: the activity, then dialogs and popups over it. */
    public static List<View> roots() {
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String name : g.getViewRootNames()) {
            roots.add(g.getRootView(name));
        }
        return roots;
    }

    private static String strip(String html) {
        return html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", " ").replaceAll("(?s)<!--.*?-->", " ")
                .replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    @SuppressWarnings("deprecation")
    public static String describe(Intent intent) {
        StringBuilder b = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            b.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            b.append(" type=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            b.append(" component=").append(intent.getComponent().getClassName());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                b.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return b.toString();
    }
}
