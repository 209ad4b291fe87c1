/*
 * Hosts a browse-and-search screen: four HtmlViews (navigation bar, menu, main content and search
 * results) and a search field, all bound to one find controller and inflated from either a tablet
 * or a phone layout. Focusing the search field shows a clickable overlay and, on phones, hides the
 * menu and main views. Submitting calls controller.search, and tapping the overlay or cancel
 * leaves search mode and clears the results. On phones, the main view's scroll offset is written
 * into a shared state object on detach and handed back to the main view on attach.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.controllers.MyCmeFindController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public class FindView extends LinearLayout {
	private ModalLayout overlay;
	private View view;
	private HtmlView menuHtml;
	private HtmlView mainHtml;
	private HtmlView searchHtml;
	private HtmlView navigationHtml;
	private EditText searchView;
	/**
	 * Supplied by setState; saveScroll writes into it and then sets it to null.
	 */
	private JSONObject state;
	/**
	 * Read by cancelSearchMode to decide whether the main view comes back.
	 */
	private boolean menuMode;
	private boolean navbarRendered;

	/**
	 * Inflates no layout, so every view field stays null.
	 */
	public FindView(Context context) {
		super(context);
	}

	public FindView(final MyCmeFindController controller) {
		super(TroposphereActivity.getActivity());
		view = TroposphereActivity.getActivity().getLayoutInflater().
				inflate(Utils.isTablet()? R.layout.browse_tablet : R.layout.browse, this);
		searchView = (EditText) view.findViewById(R.id.search);
		searchView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus enters search mode; leaving it is done by cancelSearchMode.
				if (hasFocus) showSearch();
			}
		});
		searchView.setHint("Search");
		// Tablets of 7.5 inches or less get a search field 1.3 inches wide.
		if (Utils.isTablet() && Utils.getSizeInInches() <= 7.5) {
			searchView.getLayoutParams().width = Utils.in2px(1.3f);
		}
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The IME action IDs and a hardware Enter key all submit; event is null for plain
				// IME actions, so it is checked before use.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
		            actionId == EditorInfo.IME_ACTION_DONE ||
		            actionId == EditorInfo.IME_NULL ||
		            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		            // Show indicator, move focus away and hide keyboard
		            searchHtml.showIndicator();
		            // Taking focus off the search field means a later tap on it fires the focus
		            // listener again and re-enters search mode.
		            view.findViewById(R.id.focusFixer).requestFocus();
		    		InputMethodManager imm = (InputMethodManager) TroposphereActivity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

		    		// Send search to controller
		            controller.search(searchView.getText().toString());
		            handled = true;
		        }
				// Returning false for any other action lets the system handle it.
				return handled;
			}
		});
		navigationHtml = (HtmlView) view.findViewById(R.id.navbar);
		navigationHtml.setController(controller);
		navigationHtml.setScrollEnabled(false);
		menuHtml = (HtmlView) view.findViewById(R.id.menu);
		menuHtml.setController(controller);
		menuHtml.setHasIndicator(true);
		mainHtml = (HtmlView) view.findViewById(R.id.html);
		mainHtml.setController(controller);
		mainHtml.setHasIndicator(true);
		searchHtml = (HtmlView) view.findViewById(R.id.searchHtml);
		searchHtml.setController(controller);
		searchHtml.setHasIndicator(true);

		overlay = (ModalLayout) view.findViewById(R.id.overlay);
		overlay.setBlockTouch(false);
		overlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelSearchMode();
			}
		});

		Button cancel = (Button) view.findViewById(R.id.cancel);
		// The cancel button exists only in some layouts; without it, only a tap on the overlay
		// leaves search mode.
		if (cancel != null) {
			cancel.setText(Config.getString(controller.getBasePath() + "lang.label.cancel"));
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelSearchMode();
				}
			});
			// The cancel background is tinted by multiplying it with a fixed blue.
			cancel.getBackground().setColorFilter(0xFF2F5F85, PorterDuff.Mode.MULTIPLY);
			cancel.setTextColor(Color.WHITE);
		}
	}

	public void clearSearch() {
		// Posted through TroposphereActivity.handler, so the field and results are cleared later
		// on that handler's thread rather than during this call.
		TroposphereActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				searchView.setText("");
				searchHtml.clearView();
			}
		});
	}

	public void cancelOverlay() {
		if (overlay.getVisibility() == View.VISIBLE) {
			overlay.setVisibility(View.GONE);
			view.findViewById(R.id.focusFixer).requestFocus();
		}
	}

	public void cancelSearchMode() {
		// Focus moves only when the search field holds it.
		if (view.findFocus() == searchView) {
			view.findViewById(R.id.focusFixer).requestFocus();
		}
		cancelOverlay();

		// Hide keyboard
		InputMethodManager imm = (InputMethodManager) TroposphereActivity
				.getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

		// Return to menu view
		menuHtml.setVisibility(View.VISIBLE);
		// In menu mode the main view stays hidden, so only the menu is restored.
		if (!menuMode) {
			mainHtml.setVisibility(View.VISIBLE);
		}

		// Clear search results
		clearSearch();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// On every attach the tablet backgrounds are set again and any saved scroll offset is
		// handed to the main view.
		restoreBackground();
		restoreScrollPosition();
	}

	private void restoreBackground() {
		if(Utils.isTablet()) {
			((ViewGroup) searchHtml.getParent()).setBackgroundResource(R.drawable.popover_background);
			// ARGB value: black at alpha 0x99, which dims the content behind the overlay.
			overlay.setBackgroundColor(0x99000000);
		}
	}

	private void showSearch() {
		// Because search mode is defined as a visible overlay, focusing the field again does
		// nothing extra.
		if (!isSearch()) {
			if (Utils.isTablet()) {
				// Tablets keep the menu and main views visible behind the popover; phones hide
				// both so that the results fill the screen.
				restoreBackground();
			} else {
				menuHtml.setVisibility(View.GONE);
				mainHtml.setVisibility(View.GONE);
			}
			overlay.setVisibility(View.VISIBLE);
		}
	}

	public boolean isSearch() {
		return overlay.getVisibility() == View.VISIBLE;
	}

	public HtmlView getNavigationHtml() {
		return navigationHtml;
	}

	public HtmlView getMenuHtml() {
		return menuHtml;
	}

	public HtmlView getMainHtml() {
		return mainHtml;
	}

	public HtmlView getSearchHtml() {
		return searchHtml;
	}

	public void showContent() {
		TroposphereActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				searchView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setNavbarRendered(boolean navbarRendered) {
		this.navbarRendered = navbarRendered;
	}

	public boolean isNavbarRendered() {
		return navbarRendered;
	}

	public void setMenuMode(boolean menuMode) {
		this.menuMode = menuMode;
		if (Utils.isTablet()) {
			mainHtml.setVisibility(menuMode? View.GONE : View.VISIBLE);
			if (menuMode) {
				// Ugly, but works...
				ViewGroup.LayoutParams params = menuHtml.getLayoutParams();
				params.width = LayoutParams.MATCH_PARENT;
				menuHtml.setLayoutParams(params);
			}
		} else {
			// On phones, the search bar and menu appear only in menu mode, and the main view only
			// outside it.
			findViewById(R.id.searchBar).setVisibility(menuMode ? View.VISIBLE : View.GONE);
			menuHtml.setVisibility(menuMode ? View.VISIBLE : View.GONE);
			mainHtml.setVisibility(menuMode ? View.GONE : View.VISIBLE);
		}
	}

	private void saveScroll() {
		// Runs only on phones with a state set; clearing state afterwards means later attaches
		// restore nothing until setState is called again.
		if (!Utils.isTablet() && mainHtml != null && state != null) {
	        JSONObject stateMap = state.optJSONObject("find_controller");
	        if (stateMap == null) {
	            stateMap = new JSONObject();
	            state.put("find_controller", stateMap);
	        }
	        // A main view scrolled 350px leaves {"find_controller":{"scroll_position":350}} in the
	        // state.
	        stateMap.put("scroll_position", mainHtml.getScrollY());
	        state = null;
		}
    }
	
	private void restoreScrollPosition() {
		if (!Utils.isTablet() && state != null) {
	        JSONObject stateMap = state.optJSONObject("find_controller");
	        if (stateMap != null) {
				int scroll = stateMap.optInt("scroll_position");
				// Only a positive stored offset is passed on; zero means there is nothing to
				// restore.
				if (scroll > 0) {
					getMainHtml().setScrollToRestore(scroll);
				}
	        }
        }
	}

	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // Saving on detach pairs with the restore done in onAttachedToWindow.
	    saveScroll();
	}
	
	/**
	 * Reflects the menu visibility changed by setMenuMode, showSearch and cancelSearchMode.
	 */
	public boolean hasMenu(){
		return menuHtml.getVisibility() == View.VISIBLE;
	}

    public void setState(JSONObject state) {
        // saveScroll writes into this same object, so the caller sees the saved offset in it.
        this.state = state;
    }
}
