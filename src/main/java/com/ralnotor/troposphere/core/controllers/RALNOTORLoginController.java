/*
 * Runs a modal login, registration and logout screen: on a jump it downloads HTML templates,
 * renders them into a content HtmlView and a navbar HtmlView, and turns action URLs from those
 * pages into background JSON POST requests to configured web services. Login state is persisted in
 * SharedPreferences and copied into Environment by refreshLoginData, and isLoggedIn and the
 * lifecycle callbacks read it from there. App launch and background callbacks decide whether the
 * login page must be forced on the next jump, and a timestamp token drops stale delayed requests.
 * Task results are broadcast through NotificationCenter and passed into page JavaScript by
 * handleAppMessage.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.jsonmap.JSONObject;

public class RALNOTORLoginController extends AsynchronousController<ModalLayout> {

    private static enum ControllerState {
        LOGIN, REGISTER, LOGOUT
    }

    private static final String PREFERENCES = "ralnotor_login";
    private static final String IS_LOGGED_IN = "is_logged_in";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";

    /**
     * Chooses which template renderContent draws. It is reset to LOGIN on every accepted jump and
     * changed by the URL fragment or a Register action.
     */
    private ControllerState state;

    /**
     * Identifies the latest requestLogin call. It is zero when no delayed login request is
     * current, and handleJump and onExit reset it so a pending request runs only if loginRequired
     * is set.
     */
    private long token;

    private HtmlView htmlView;
    private HtmlView navbarView;
    private String location;

    /**
     * Non-null while a request is in flight. processUrl starts a new task only when the matching
     * field is null, and onPostExecute clears it again.
     */
    private LoginTask loginTask;
    private RegisterTask registerTask;
    private String loginWs;
    private String loginUrl;
    private String registrationWs;

    /**
     * Set by onStart or onStartFromBackground when a login is required but nobody is logged in;
     * handleJump consumes it once through requestLogin.
     */
    private boolean loginOnFirstJump;
    private boolean loginRequired;

    public RALNOTORLoginController(NavigationManager navManager) {
        super(navManager, "application/x-ralnotor-login+json");
    }

    @Override
    public void init() throws Exception {
        // The two web service addresses are read with getString while login_url is read with opt,
        // so only login_url may be absent here. Both login_url and login_required are copied into
        // Environment for code outside this controller.
        registrationWs = Config.getString(getAddress("registration_ws"));
        loginWs = Config.getString(getAddress("login_ws"));
        loginUrl = (String) Config.opt(getAddress("login_url"));
        Environment.getInstance().put("login_url", loginUrl);

        loginRequired = Config.opt(
                getAddress("login_required"), false);
        Environment.getInstance().put("login_required", loginRequired);

        // Publishes the stored login flag before the observers below can fire, so onStart sees the
        // persisted value.
        refreshLoginData();
        NotificationCenter.addObserver(this, "app.launch", "onStart");
        NotificationCenter.addObserver(this, "app.launch_from_background",
                "onStartFromBackground");
        NotificationCenter.addObserver(this, "app.exit_to_background", "onExit");

        // All three messages are forwarded to the page's JavaScript through handleAppMessage.
        NotificationCenter.addObserver(this, "general.login",
                "handleAppMessage");
        NotificationCenter
                .addObserver(this, "general.login_error", "handleAppMessage");
        NotificationCenter.addObserver(this, "general.registration_error",
                "handleAppMessage");
    }

    /**
     * Copies the persisted flag and email into Environment. user_email is removed when logged out,
     * so a stale email is never visible after a logout.
     */
    private void refreshLoginData() {
        boolean loggedIn = prefs().getBoolean(IS_LOGGED_IN, false);
        String email = prefs().getString(EMAIL, null);
        Environment env = Environment.getInstance();
        env.put(IS_LOGGED_IN, loggedIn);
        if (loggedIn) {
            env.put("user_email", email);
        } else {
            env.remove("user_email");
        }
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        // requesting session
        if (loginOnFirstJump) {
            // The 1 ms delay posts the login URL to the handler, so it is handled after the
            // current jump has returned. This check runs before checkLink, so a rejected jump
            // still triggers the login request.
            requestLogin(1);
        }

        if (!checkLink(response)) {
            return false;
        }

        // Zeroing the token makes any pending requestLogin runnable compare unequal. It still runs
        // only when loginRequired is true: for example, token 1700 captured and then reset to 0
        // gives a mismatch, so the runnable skips unless login is required.
        token = 0;
        location = response.getLocation();

        // Starts the template downloads; resourcesDownloaded later calls renderContent once they
        // arrive.
        loadTemplates(response.getResources());

        String url = response.getURL();
        setState(url);

        return true;
    }

    private void setState(String url) {
        // Any fragment other than Logout or Register, or no fragment at all, leaves the LOGIN
        // state.
        state = ControllerState.LOGIN;

        String fragment = Utils.getFragmentWithoutParams(url);
        if (fragment != null) {
            switch (fragment) {
            case "Logout":
                // Logout clears the stored flag and email and removes the stored password entry,
                // then republishes so Environment matches before general.logout is posted.
                saveParams(false, null, null);
                refreshLoginData();
                state = ControllerState.LOGOUT;
                hideNavbar();
                NotificationCenter.postNotification("general.logout");
                break;
            case "Register":
                state = ControllerState.REGISTER;
                break;
            default:
                // nothing to do
            }
        }
    }

    public void onStart() {
        boolean loggedIn = Environment.getInstance().optBoolean(IS_LOGGED_IN);
        // True only when the user is logged out and login is required; for example, loggedIn false
        // and loginRequired true gives true.
        loginOnFirstJump = !loggedIn && loginRequired;
    }

    public void onStartFromBackground() {
        // Only forces a login when the modal is not already showing; a logged-in user leaves the
        // flag unchanged.
        if (view == null) {
            boolean loggedIn = Environment.getInstance().optBoolean(IS_LOGGED_IN);
            if (!loggedIn) {
                loginOnFirstJump = loginRequired;
            }
        }
    }

    public void onExit() {
        // Invalidates any pending delayed login request when the app goes to the background,
        // unless loginRequired makes it run anyway.
        token = 0;
    }

    private void requestLogin(long delayMilliSeconds) {
        loginOnFirstJump = false;
        token = System.currentTimeMillis();
        TroposphereActivity.handler.postDelayed(
                new Runnable() {

                    // Captures the token as it was when the request was scheduled, so run can tell
                    // whether a later reset has happened.
                    final long token = RALNOTORLoginController.this.token;

                    @Override
                    public void run() {
                        if (loginRequired || token == RALNOTORLoginController.this.token) {
                            manager.handleUrl(loginUrl, true);
                        }
                    }
                }, delayMilliSeconds);
    }

    private void loadTemplates(JSONObject resources) {
        // Each template URL is resolved against the jump location. The tags passed to
        // addAsynchronousRequest are the same keys that renderContent reads with getAsyncState.
        String loginTemplateURL = Utils.realUrl(
                (String) Utils.getFromMap("login.template_url", resources),
                location);
        String successfulLogoutTemplateURL = Utils.realUrl((String) resources
                .search("successful_logout.template_url"), location);
        String navbarTemplateURL = Utils.realUrl((String) resources
                .search("navbar.template_url"), location);
        String registerTemplateUrl = Utils.realUrl((String) resources
                .search("register.template_url"), location);

        addAsynchronousRequest(loginTemplateURL, "login");
        addAsynchronousRequest(successfulLogoutTemplateURL, "successful_logout");
        addAsynchronousRequest(navbarTemplateURL, "navbar");
        addAsynchronousRequest(registerTemplateUrl, "register");
        downloadAdditionalResources();
    }

    @Override
    protected void createView() {
        view = (ModalLayout) TroposphereActivity.context.getLayoutInflater()
                .inflate(R.layout.login, null);
        // Tablets get a 60% high, 80% wide modal; other devices get 90% in both directions.
        view.setPercentageHeight(Utils.isTablet() ? 60 : 90);
        view.setPercentageWidth(Utils.isTablet() ? 80 : 90);

        htmlView = (HtmlView) view.findViewById(R.id.html);
        htmlView.setController(this);
        htmlView.setHasIndicator(true);
        htmlView.showIndicator();
        htmlView.setBackgroundColor(Color.WHITE);
        htmlView.disableZoom();

        navbarView = (HtmlView) view.findViewById(R.id.navbar);
        navbarView.setScrollEnabled(false);
        navbarView.setController(this);
        navbarView.setBackgroundColor(Color.WHITE);

        // Hands the inflated view to the layout manager as the modal, with this controller as its
        // owner.
        manager.getLayoutManager().setModal(view, this);
    }

    @Override
    public void destroyResources() {
        // The view is dropped before the base class cleans up, so code that checks view for null
        // treats the modal as gone.
        view = null;
        super.destroyResources();
    }

    private void hideNavbar() {
        // postAtFrontOfQueue makes the navbar hide before other queued UI work. The null check
        // covers cancelDownloadingResources having already cleared the field.
        TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {
                if (navbarView != null) {
                    navbarView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showLogin() {
        // The views are cleared only on the UI thread; renderContent still runs from any thread.
        if (htmlView != null && Utils.isUiThread()) {
            htmlView.clearView();
            navbarView.clearView();
        }
        renderContent();
    }

    @Override
    public void processUrl(String action) {
        String decodedAction;

        Logger.log("processing: " + Utils.removeParams(action), TAG);

        if ((decodedAction = Utils.getFragmentWithoutParams(action)) != null) {
            String registrationData;
            String loginData;
            // The indicator is shown for every fragment action, Cancel and Dismiss included. The
            // tasks' onPostExecute hides it again.
            htmlView.showIndicator();
            switch (decodedAction) {
            case "Login":
                loginData = Utils.decodeParamFromUrl(action, "json");
                if (loginData != null) {
                    // Repeated Login actions while a task runs, or after a login has succeeded,
                    // are ignored but still return early.
                    if (loginTask == null && !isLoggedIn()) {
                        NotificationCenter.postNotification("general.submit");
                        loginTask = new LoginTask(new JSONObject(loginData));
                        loginTask.execute();
                    }
                    return;
                } else {
                    showLogin();
                }
                break;
            case "Register":
                registrationData = Utils.decodeParamFromUrl(action,
                        "registration_json");
                loginData = Utils.decodeParamFromUrl(action, "login_json");

                // Without registration data the action just switches the modal to the registration
                // form. With it, login_json is carried along so a successful registration can log
                // in right away.
                if (registrationData == null) {
                    state = ControllerState.REGISTER;
                    renderContent();
                    return;
                } else {
                    if (registerTask == null && !isLoggedIn()) {
                        registerTask = new RegisterTask(registrationData,
                                loginData);
                        registerTask.execute();
                    }
                    return;
                }
            case "Cancel":
                NotificationCenter.postNotification("general.cancel");
                manager.getLayoutManager().clearModal();
                break;
            case "Dismiss":
                manager.getLayoutManager().clearModal();
                break;
            default:
                // nothing to do
            }
        } else {
            // URLs without a fragment fall back to the base controller's handling.
            super.processUrl(action);
        }
    }

    private String renderNavbar(String template, String title) {
        // The navbar's left button sends history/back with a localized Cancel label, and
        // is_register lets the template vary its layout.
        JSONObject context = new JSONObject("title", title, "left_button",
                new JSONObject("label",
                        Config.getString(getAddress("lang.label.cancel")),
                        "url", "http://troposphere/history/back"),
                "is_register", state == ControllerState.REGISTER);
        return renderTemplate(template, context);
    }

    private JSONObject getError(Exception e) {
        // Maps the exception to a status code and then to a title, returning it under
        // error.description, the same shape readData returns for failed requests.
        int statusCode = WebCache.getInstance().getErrorCode(e);
        String description = getErrorTitle(statusCode);
        return new JSONObject("error", new JSONObject("description",
                description));
    }

    /**
     * Sends jsonString as a POST body with 30 s connect and read timeouts. Only 200 and 201 count
     * as success, and a gzip body is unwrapped first. An empty success body becomes an empty
     * JSONObject. Any failure returns an object with an error key, which is what both tasks test
     * for.
     */
    private JSONObject readData(String urlString, String jsonString) {
        HttpURLConnection urlConnection = null;
        JSONObject jsonResponse = null;
        try {
            URL url = new URL(urlString);
            urlConnection = WebCache.openConnection(url);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.addRequestProperty("Content-Type", "application/json");

            urlConnection.getOutputStream().write(jsonString.getBytes());

            int statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK
                    || statusCode == HttpURLConnection.HTTP_CREATED) {

                InputStream in = urlConnection.getInputStream();

                String encoding = urlConnection.getContentEncoding();

                if ("gzip".equalsIgnoreCase(encoding)) {
                    in = new GZIPInputStream(in);
                }

                byte[] data = Utils.readDataFromStream(in);

                if (data.length == 0) {
                    jsonResponse = new JSONObject();
                } else {
                    jsonResponse = new JSONObject(data);
                }
            } else {
                InputStream in = urlConnection.getErrorStream();
                byte[] data = Utils.readDataFromStream(in);

                if (Utils.isLoggingEnabled()) {
                    Logger.log("ERROR STRING: " + new String(data), TAG);
                }

                try {
                    // A JSON error body is wrapped as-is under error. A body that does not parse
                    // falls back to a description built from the status code, for example a title
                    // for 500.
                    jsonResponse = new JSONObject("error", new JSONObject(data));
                } catch (Exception e) {
                    jsonResponse = new JSONObject("error", new JSONObject(
                            "description", getErrorTitle(statusCode)));
                }
            }
        } catch (Exception e) {
            jsonResponse = getError(e);
        } finally {
            if (urlConnection != null) {
                // The connection is always disconnected, including after an exception.
                urlConnection.disconnect();
            }
        }
        return jsonResponse;
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        renderContent();
    }

    /**
     * Copies the view fields into locals because cancelDownloadingResources may null them
     * concurrently. It depends on the templates having been downloaded; nothing is drawn if either
     * view is missing.
     */
    private void renderContent() {
        final HtmlView html = htmlView;
        final HtmlView navbar = navbarView;

        if (html != null && navbar != null) {
            switch (state) {
            case LOGIN:
                AsyncState asyncState = getAsyncState("login");
                String template = (String) asyncState.value;
                String content = renderTemplate(template, null);
                // The login page uses its own template URL as base, while the navbar in LOGIN uses
                // the jump location. In REGISTER both use their template URLs.
                html.loadDataWithBaseUrl(asyncState.response.getURL(), content);

                asyncState = getAsyncState("navbar");
                navbar.loadDataWithBaseUrl(
                        location,
                        renderNavbar((String) asyncState.value, Config
                                .getString(getAddress("lang.label.log_in"))));
                break;
            case REGISTER:
                asyncState = getAsyncState("register");
                template = (String) asyncState.value;
                content = renderTemplate(template, null);
                html.loadDataWithBaseUrl(asyncState.response.getURL(), content);

                asyncState = getAsyncState("navbar");
                navbar.loadDataWithBaseUrl(
                        asyncState.response.getURL(),
                        renderNavbar((String) asyncState.value, Config
                                .getString(getAddress("lang.label.register"))));
                break;
            case LOGOUT:
                // LOGOUT renders only the content page; the navbar was already hidden by setState.
                template = (String) getAsyncState("successful_logout").value;
                content = renderTemplate(template, null);
                html.loadDataWithBaseUrl(location, content);
                break;
            }
        }
    }

    public void handleAppMessage(NotificationCenter.AppMessage msg) {
        HtmlView html = htmlView;
        if (html != null) {
            // Builds a call to the page's handleAppMessage. For example, name general.login with
            // no extra gives javascript:handleAppMessage('general.login'), and an extra object is
            // appended after a comma in its toString form.
            String js = "javascript:handleAppMessage('%s'%s)";

            if (msg.extra == null) {
                js = String.format(js, msg.name, "");
            } else {
                String paramsString = String.format(",%s", msg.extra.toString());
                js = String.format(js, msg.name, paramsString);
            }

            final String jsCommand = js;
            final HtmlView view = html;
            // loadUrl is posted to the UI thread because notifications may arrive on other
            // threads.
            TroposphereActivity.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    view.loadUrl(jsCommand);
                }
            });
        }
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        // Closing the modal while logged out with login required either reopens the login page
        // after 500 ms when coming from a logout, or finishes the activity.
        if (view != null) {
            if (!Environment.getInstance().optBoolean(IS_LOGGED_IN)
                    && loginRequired) {
                if (state == ControllerState.LOGOUT) {
                    requestLogin(500);
                } else {
                    // if there are no logged in users we should exit the app
                    TroposphereActivity.getActivity().finish();
                }
            }
        }
        // The views are nulled last, so tasks and runnables that are still pending see null and
        // skip their view updates.
        view = null;
        navbarView = null;
        htmlView = null;
    }

    // Login/registration
    private void saveParams(boolean loggedIn, String email, String password) {
        // Stores only the flag and email; any stored password entry is removed. apply writes
        // asynchronously, so callers use refreshLoginData to update Environment immediately.
        prefs().edit().putBoolean(IS_LOGGED_IN, loggedIn)
                .putString(EMAIL, email).remove(PASSWORD).apply();
    }

    private static SharedPreferences prefs() {
        return TroposphereActivity.getActivity().getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reads Environment rather than the preferences, so it is only accurate after refreshLoginData
     * has run.
     */
    private static boolean isLoggedIn() {
        return Environment.getInstance().optBoolean(IS_LOGGED_IN);
    }

    private final class LoginTask extends AsyncTask<Void, Void, JSONObject> {

        private JSONObject json;

        public LoginTask(JSONObject json) {
            this.json = json;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // The exception handler also covers a null loginWs or other failures outside
            // readData's own catch, returning the same error shape.
            try {
                return readData(loginWs, json.toString());
            } catch (Exception e) {
                return getError(e);
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // the request data holds credentials and is not logged
            Logger.logf(TAG, "login response %s", result);
            if (result != null) {
                // An error result only posts general.login_error with its description; the stored
                // state is not changed.
                if (result.containsKey("error")) {
                    String description = (String) result
                            .search("error.description");
                    NotificationCenter.postNotification(
                            "general.login_error", "error", description);
                } else {
                    // Persists the login, then republishes it before general.login is posted, so
                    // observers read the new state. The notification carries the email,
                    // product.fields from the submitted data and the whole service response.
                    saveParams(true, json.optString(EMAIL),
                            json.optString(PASSWORD));
                    refreshLoginData();
                    NotificationCenter.postNotification(
                            "general.login",
                            "user_email", json.optString(EMAIL),
                            "login_fields", json.search("product.fields"),
                            "account", result);
                    hideNavbar();
                    NotificationCenter.postNotification("background_update.begin");
                }
            }
            if (htmlView != null) {
                htmlView.hideIndicator();
            }

            // Cleared last so that processUrl accepts a new Login action only after this result
            // has been handled.
            loginTask = null;
        }
    }

    private final class RegisterTask extends
            AsyncTask<Void, Void, JSONObject> {

        private String json;
        private String loginJson;

        public RegisterTask(String json, String loginJson) {
            this.json = json;
            this.loginJson = loginJson;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                return readData(registrationWs, json);
            } catch (Exception e) {
                return getError(e);
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // the request data holds credentials and is not logged
            Logger.logf(TAG, "register response %s", result);
            if (result != null) {
                // On success it posts general.registration and immediately starts a login with
                // login_json. It returns before hiding the indicator, so the indicator stays
                // visible until that LoginTask finishes.
                if (!result.containsKey("error")) {
                    Logger.logf(TAG, "starting login");
                    NotificationCenter.postNotification("general.registration", "account", result);
                    // registerTask is cleared before the login starts, while loginTask is set
                    // directly without processUrl's checks.
                    registerTask = null;
                    loginTask = new LoginTask(new JSONObject(loginJson));
                    loginTask.execute();
                    return;
                } else {
                    String description = (String) result
                            .search("error.description");
                    NotificationCenter.postNotification(
                            "general.registration_error", "error", description);
                }
            }

            if (htmlView != null) {
                htmlView.hideIndicator();
            }

            registerTask = null;
        }
    }
}
