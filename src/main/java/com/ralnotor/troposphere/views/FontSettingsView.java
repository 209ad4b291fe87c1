/*
 * Builds the font settings screen as a BasicHtmlLayout filling an IndicatorContainer, with the
 * page HtmlView wired to that container as its progress indicator. Callers add the container to
 * the screen through getView and fill the navbar and page views through the getters.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.Controller;

/**
 * The font settings page: navbar and settings HtmlViews inside an IndicatorContainer.
 */
public class FontSettingsView {

    private final IndicatorContainer view;
    private final BasicHtmlLayout layout;

    public FontSettingsView(Controller<?> controller) {
        Context context = TroposphereActivity.getActivity();
        view = new IndicatorContainer(context);
        layout = new BasicHtmlLayout(context, controller);
        view.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Only the page view drives the spinner; the navbar gets no indicator.
        layout.getHtmlView().setIndicator(view);
    }

    public IndicatorContainer getView() {
        return view;
    }

    public HtmlView getNavbar() {
        return layout.getNavbarView();
    }

    public HtmlView getHtml() {
        return layout.getHtmlView();
    }

    /** Empties the navbar; it keeps the height the controller gives it. */
    public void hideNavbar() {
        getNavbar().setVisibility(View.INVISIBLE);
    }
}
