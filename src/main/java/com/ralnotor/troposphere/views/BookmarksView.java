/*
 * Builds the bookmarks screen: a navigation bar with a title and a done button above an HtmlView,
 * inside an IndicatorContainer whose indicator is shown as soon as it is built. setResources
 * styles the bar and button from images the controller has already loaded as asynchronous states,
 * and falls back to tint-color effects when those images are missing. setController sets the
 * localized labels, makes the done button close the modal and passes the controller on to the
 * HtmlView.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.controllers.BookmarksController;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public class BookmarksView extends IndicatorContainer {
	private final View navbar;
	private final Button done;
	private final HtmlView htmlView;

	public BookmarksView(Context context){
		super(context);
		LayoutInflater.from(context).inflate(R.layout.bookmarks, this);
		showIndicator();
		navbar = findViewById(R.id.navbar);
		done = (Button) navbar.findViewById(R.id.done);
		htmlView = (HtmlView) findViewById(R.id.bookmarks);
		htmlView.setHasIndicator(true);
		htmlView.setLayerType(View.LAYER_TYPE_NONE);
	}

	public HtmlView getHtmlView() {
		return htmlView;
	}

	public void setResources(JSONObject resources, BookmarksController controller) {
		// The key is a dotted path into the controller's loaded resources.
		AsynchronousController.AsyncState state = controller.getAsyncState("subviews.nav_bar.background_image");
		// A missing state and a state whose value is null both leave backgroundImage null, which
		// picks the glossy fallback further down.
		Drawable backgroundImage = (Drawable) (state == null? null : state.value);
		// The tint color comes straight from the resources map and feeds both fallbacks below.
		int tintColor = Utils.string2color((String) Utils.getFromMap("subviews.nav_bar.tint_color", resources));

		StateListDrawable doneBackgroundImage = null;
		AsynchronousController.AsyncState normalState = controller.getAsyncState("subviews.nav_bar.done_button_image_normal");
		AsynchronousController.AsyncState pressedState = controller.getAsyncState("subviews.nav_bar.done_button_image_pressed");
		// A custom done background is built only when both the normal and the pressed images are
		// loaded; if either one is missing, the tint filter is used instead.
		if (normalState != null && pressedState != null) {
			Drawable normal = (Drawable) normalState.value;
			Drawable pressed = (Drawable) pressedState.value;
			if (normal != null && pressed != null) {
				doneBackgroundImage = new StateListDrawable();
				// The pressed image applies while the button is pressed.
				doneBackgroundImage.addState(new int[] {
					android.R.attr.state_pressed
				}, pressed);
				// The wildcard entry must come after the pressed entry, because a
				// StateListDrawable uses the first state set that matches and the wildcard matches
				// every state.
				doneBackgroundImage.addState(StateSet.WILD_CARD, normal);
			}
		}
		if (doneBackgroundImage != null) {
			Utils.setBackground(done, doneBackgroundImage);
		} else {
			// With MULTIPLY, the button's existing background is darkened toward a color derived
			// from the tint by Utils.getBrighterColor with factor 0.01f.
			done.getBackground().setColorFilter(Utils.getBrighterColor(tintColor, 0.01f), PorterDuff.Mode.MULTIPLY);
		}

		if (backgroundImage != null) {
			Utils.setBackground(navbar, backgroundImage);
		} else {
			// The glossy fallback takes the bar's current height, so it matches the bar only once
			// the bar has been laid out.
			Utils.setBackground(navbar, Utils.getGlossyBackground(tintColor, navbar.getHeight()));
		}
	}

	public void setController(final BookmarksController controller) {
		// Label keys are the controller's base path joined directly to a fixed suffix; a base path
		// "a." gives "a.lang.label.done".
		done.setText(Config.getString(
				controller.getBasePath() + "lang.label.done"));
		TextView title = (TextView) navbar.findViewById(R.id.title);
		title.setText(Config.getString(
				controller.getBasePath() + "lang.label.bookmarks_list_view_title"));
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The content is restored first and the modal removed second, both on the layout
				// manager reached through the controller's manager.
				controller.manager.getLayoutManager().restoreContent();
				controller.manager.getLayoutManager().removeModal();
			}
		});
		htmlView.setController(controller);
	}
}
