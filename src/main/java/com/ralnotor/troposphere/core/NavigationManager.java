/*
 * Routes every URL the app opens: http and https URLs become page jumps, action URLs go to a
 * registered ActionHandler, and other schemes go to the UrlFilter as external. A jump gets its
 * state from History and starts the LayoutManager transition. It then fetches the state's URL
 * through WebCache with this object as the listener. requestFinished offers the response to the
 * controllers, falls back to the error controller, records the response in history and calls
 * finishJump. The jumping, ignoreJumps and nextUrl fields serialize jumps: one runs at a time,
 * only the last URL requested meanwhile waits, and finishJump, posted to the handler, either
 * starts that URL or clears the flags.
 */
package com.ralnotor.troposphere.core;

import android.support.v4.widget.DrawerLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.UrlFilter;
import com.ralnotor.troposphere.utils.Utils;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * This class is responsible for:
 * 	+ Creating and initializing all the Controllers.
 * 	+ Jumping between different URLs.
 * 	+ Deciding how particular jump should be handled by Controllers.
 * 	+ Keeping the History of jumps
 * 	+ Managing Layout transitions
 */
public class NavigationManager implements BackHandler, WebCache.AsyncRequestListener
{

	/**
	 * Supplies the jump state for each URL and records each finished response.
	 */
	private final History history = new History();
	private LayoutManager layoutManager = new LayoutManager(this);
	/**
	 * Controllers in config order, each offered every response; null before init and empty when
	 * config loading failed.
	 */
	private ArrayList<Controller> controllers;
	private Controller errorController;
	/**
	 * Set by a forcing jump; while it is true, handleJumpUrl drops new jumps instead of deferring
	 * them.
	 */
	private boolean ignoreJumps;
	/**
	 * True from the start of a jump until finishJump finds nothing pending, or until an early exit
	 * in startJumpTo.
	 */
	private boolean jumping;

	private AdHandler adHandler;
	private ErrorHandler errorHandler;
	/**
	 * Recomputed for each response in requestFinished and cleared when a new transition starts.
	 */
	private boolean modalDismissable;
	/**
	 * Keyed by the host of action URLs; init registers each controller under its lowercased class
	 * name.
	 */
	private HashMap<String, ActionHandler> actionHandlers=new HashMap<String, ActionHandler>();
	private UrlFilter urlFilter;
	/**
	 * State of the jump whose request is in flight; requestFinished attaches it to the response.
	 */
	private JSONObject currentState;
	/**
	 * Only one deferred URL is kept: a later request made while jumping replaces an earlier one.
	 */
	private String nextUrl;
	/**
	 * @param url String representation of the URL that will be jumped to
	 */
	public void handleUrl(String url)
	{
		handleUrl(url, false);
	}

	/**
	 * @param url String representation of the URL that will be jumped to
	 * @param ignoreLocks If true - further jumps are ignored until this jump finishes
	 */
	public void handleUrl(String url, boolean ignoreLocks)
	{
		if (Utils.isLoggingEnabled()) {
			Logger.log("jumpToURL: " + url, "jump");
		}

		URI uri = getURI(Utils.realUrl(url));

		// Unparseable URLs and URLs without a scheme are ignored without any notice.
		if (uri == null || uri.getScheme() == null) {
			return;
		}

		switch(uri.getScheme()) {
			case "http":
			case "https":
				handleJumpUrl(url, ignoreLocks);
				break;
			case "action":
				// For example, an action URL with host foo goes to the handler that init registers
				// for class_name Foo; an unknown host does nothing.
				ActionHandler handler = actionHandlers.get(uri.getHost());
				if(handler != null)
				{
					String action = Utils.getLastPathComponent(uri);
					if (action != null)
					{
						// The optional params query value is decoded and parsed as a JSON object;
						// when it is absent, the handler gets null.
						String params = Utils.parseParameters(url).get("params");
						params = Utils.decode(params);
						boolean result = handler.handleAction(action, params==null?null:new JSONObject(params));
						Logger.logf("nav_manager", "Action: %s[%s] was handled by %s. Result is %b", action, params, handler.getClass().getSimpleName(), result);
					}
				}
				break;
			default:
				// With empty history, the configured first page is jumped to as a forcing jump
				// before the URL is handed out.
				if (history.isEmpty()) {
					String jumpURL = Config.getURL("first_jump_url");

					if (Utils.isLoggingEnabled()) {
						Logger.logf("nav_m", "History is empty jumping to: %s", jumpURL);
					}
					handleJumpUrl(jumpURL, true);
				}
				urlFilter.handleExternalUrl(url);
				break;
		}
	}

	private URI getURI(String url) {
		URI uri = null;

		try {
			// realUrl is applied here as well as by the caller; syntax errors are printed and
			// yield null.
			uri = new URI(Utils.realUrl(url));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return uri;
	}
	/**
	 *
	 * @param	theUrl			URL that will be jumped to
	 * @param	ignoreForce		if set - further jumps are ignored
	 *							until this jump finishes
	 */

	public void handleJumpUrl(String theUrl, boolean ignoreForce)
	{
		// Jumps made before a successful init are dropped.
		if (controllers == null || controllers.isEmpty() || layoutManager == null)
		{
			return;
		}

		// Checked before ignoreForce is applied, so the forcing jump itself still goes through.
		if (ignoreJumps) {
			return;
		}

		if (ignoreForce) {
			ignoreJumps = true;
		}

		// Deferred while a jump runs, not dropped: its finishJump starts it.
		if (jumping) {
			nextUrl = theUrl;
		} else {
			jumping = true;
			startJumpTo(theUrl);
		}
	}

	private void startJumpTo(String theUrl) {

		String realUrl = Utils.realUrl(theUrl, null);
		// URLs that the filter routes to the OS browser are handed out instead of loaded. The
		// flags are cleared first so that the fallback first-page jump below is not blocked.
		if(urlFilter.filterUrl(realUrl).equals("os_browser")){
			jumping = false;
			ignoreJumps = false;
			if(history.isEmpty())
			{
				String jumpURL = Config.getURL("first_jump_url");
				if(Utils.isLoggingEnabled())
				{
				  Logger.logf("nav_m", "History is empty jumping to: %s", jumpURL);
				}
				handleJumpUrl(jumpURL,true);
			}
			urlFilter.handleExternalUrl(realUrl);
			return;
		}
		DrawerLayout drawerLayout = layoutManager.getDrawerLayout();
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}

		jumping = true;

		JSONObject state = history.getJumpState(realUrl);

		// A null state means there is nothing to load, so the jump ends here and any open modal is
		// closed. finishJump is not called on this path, so the flags are cleared directly.
		if (state == null) {
			jumping = false;
			ignoreJumps = false;
			if (layoutManager.isModalMode()) {
				layoutManager.removeModal();
			}
			return;

		} else {


			// No modal counts as dismissable until requestFinished recomputes this from the
			// response.
			modalDismissable = false;

			try {
				layoutManager.startMainTransition(state);
			} catch (LayoutManager.IllegalModalStateException e) {
				// The transition rejected the state, so the jump is abandoned without sending a
				// request.
				jumping = false;
				ignoreJumps = false;
				return;
			}

			// Outside modal mode, this manager takes back presses and every controller stops
			// loading resources for the previous page.
			if (!layoutManager.isModalMode()) {
				TroposphereActivity.getActivity().setBackHandler(this);
				for (Controller controller : controllers) {
					controller.cancelDownloadingResources();
				}
			}

			TroposphereActivity.getActivity().setModalBackHandler(null);

		}

		// The request URL comes from the jump state and may differ from realUrl.
		String url = (String) state.get("url");

		NotificationCenter.postNotification("navigation.before_jump");

		AsyncRequest request = new AsyncRequest(url, this);
		// Set before the request is handed to WebCache, since requestFinished reads it for
		// whatever response arrives.
		currentState = state;
		WebCache.getInstance().get(request);

	}

	public void showContent(){
		layoutManager.show();	
	}
	/**
	 * Initialize the Navigation Manager using the settings from the global config file.
	 */
	public void init()
	{
		// Controllers are created by reflection. For example, class_name "Foo" loads
		// com.ralnotor.troposphere.core.controllers.FooController through its NavigationManager
		// constructor, init(0) for the first entry, and registration as action handler "foo".
		controllers = new ArrayList<Controller>();
		Controller controller;

		String className;

		try
		{
			urlFilter = new UrlFilter();

			JSONArray controllersArray = Config.getArray("controllers");
			// A missing controllers array gives zero controllers, which ends in the config error
			// below.
			int controllersCount = (controllersArray != null) ? controllersArray.length() : 0;

			for(int i = 0; i < controllersCount; i++)
			{
				try
				{
					JSONObject json = controllersArray.optJSONObject(i);

					if(json != null)
					{
						className = json.getString("class_name");

						Class<?> classObj = Class.forName("com.ralnotor.troposphere.core.controllers."+ className + "Controller");
						Constructor<Controller>  ctor = (Constructor<Controller>) classObj.getDeclaredConstructor(NavigationManager.class);
						controller = ctor.newInstance(this);

						// The index passed is the position in the config array, which also counts
						// entries that are not objects.
						controller.init(i);

						controllers.add(controller);
						actionHandlers.put(className.toLowerCase(), controller);
					}

				}
				catch (ClassNotFoundException e)
				{
					// When debug is enabled, a missing class is logged and skipped; otherwise all
					// controllers are dropped and loading stops.
					if(Utils.isDebugEnabled())
					{
						Logger.error("", e);
					}
					else
					{
						controllers.clear();
						break;
					}
				}
			}

			try
			{
				className = Config.getString("error_controller.class_name");

				Class<?> classObj = Class.forName("com.ralnotor.troposphere.core.controllers."+ className + "Controller");
				Constructor<Controller>  ctor = (Constructor<Controller>) classObj.getDeclaredConstructor(NavigationManager.class);
				errorController = ctor.newInstance(this);

				// The error controller is initialized with -1, outside the indexes given to the
				// listed controllers.
				errorController.init(-1);
			}
			catch (ClassNotFoundException e)
			{
				if(Utils.isDebugEnabled())
				{
					Logger.error("", e);
				}
				else
				{
					// Without debug, a missing error controller class also empties the list, so
					// init reports a config error.
					controllers.clear();
				}
			}

		}
		catch (Exception e)
		{
			// Any other failure, such as a missing class_name or constructor, empties the whole
			// list.
			Logger.error("Bad NavM config", e);
			controllers.clear();

		}
		if (controllers.isEmpty())
		{
			Config.showConfigError();
		}
	}

	public LayoutManager getLayoutManager()
	{
		return layoutManager;
	}

	public History getHistory()
	{
		return this.history;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}
	

	public void setAdHandler(AdHandler adHandler)
	{
		this.adHandler = adHandler;
	}

	public AdHandler getAdHandler()
	{
		return this.adHandler;
	}

	@Override
	public void backPressed() {
		// Back goes through the ordinary http jump path with this fixed URL.
		handleUrl("http://troposphere/history/back");

	}

	/**
	 *
	 * @return Current jump state of NavigationManager (true if now jump URL executing).
	 */
	public boolean isJumping()
	{
		// Also true while the layout is still animating after the request has finished.
		return jumping || (layoutManager != null && layoutManager.isAnimating());
	}

	public void onExitToBackground()
	{
		// Nothing is freed while a jump or animation is in progress; otherwise only controllers
		// that are not visible release their resources.
		if (layoutManager == null || this.isJumping()) {
			return;
		}
		for (Controller controller : controllers)
		{
			if (!(controller.isVisible()))
			{
				controller.destroyResources();
			}
		}
		if(errorController != null &&  !(errorController.isVisible()))
		{
			errorController.destroyResources();
		}
	}
	public boolean isInitialized()
	{
		return controllers!=null && !controllers.isEmpty();
	}

	@Override
	public void requestFinished(CacheResponse response) {
		if(Utils.isLoggingEnabled())
		{
			Logger.log(String.format("Request finished: ConType is: %s. StatCode: %d", response.getContentType(), response.getStatusCode()), "jump");
		}
		// Sleeps 50 ms on the calling thread when the layout asks for a delay.
		if(layoutManager.requiresDelay())
		{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				
			}
		}

		// A non-200 response is always dismissable; a 200 response uses the modal_dismissable
		// metadata, which defaults to true.
		modalDismissable = response.getStatusCode() != HttpURLConnection.HTTP_OK || response.getMetadata().optBoolean("modal_dismissable", true);

		try {
			response.getContentType();

			response.state = currentState;
			boolean handled = false;
			boolean handledByController=false;
			// There is no early exit: every controller sees every response, and handled records
			// whether any of them accepted it.
			for(Controller controller:controllers)
			{
				handledByController= controller.handleJump(response);
				if(handledByController && Utils.isLoggingEnabled())
				{
					Logger.log(String.format("Jump was handled by %s", controller.getClass().getSimpleName()),"jump");
				}
				handled |= handledByController;
			}

			// The error controller gets the response only if no controller handled it.
			if (!handled && errorController != null)
			{
				errorController.handleJump(response);
			}

			// Recorded in history whichever controller handled it.
			history.add(response);

		} catch (Throwable e) {

			// Any failure is shown by the error controller, if there is one, as a synthetic 599
			// response for the same URL.
			CacheResponse errResponse = new CacheResponse(response.getURL(), null, 599);
			if (errorController != null) {
				errorController.handleJump(errResponse);
			}
			Logger.error("", e);
		} finally {

			// Runs on every outcome, so the jump lock is either released or passed on to the
			// pending URL.
			finishJump();
		}


	}

	private void finishJump() {
		// Posted to the activity handler, so the next jump or the flag reset happens after this
		// callback returns.
		TroposphereActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				if (nextUrl != null) {
					// A pending URL starts with jumping still true, so jumps that arrive meanwhile
					// keep being deferred; ignoreJumps stays as it was.
					startJumpTo(nextUrl);
					nextUrl = null;
				} else {
					jumping = false;
					ignoreJumps = false;
				}
			}
		});
	}

	@Override
	public void requestFailed(CacheResponse response) {
		// Failed requests take the same path, so the controllers and the error controller see them
		// too.
		requestFinished(response);
	}

	@Override
	public void requestCancelled() {
		// Do nothing
	}

	public void addActionHandler(String name, ActionHandler handler)
	{
		// Replaces any handler with the same name, including one that init registered.
		actionHandlers.put(name, handler);
	}

	public boolean isModalDismissable() {
		return modalDismissable;
	}
}
