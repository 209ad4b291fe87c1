/*
 * Stacks two HtmlViews vertically, both given the same controller: a navbar sized to its content
 * or to an explicit height, and a page view that takes the remaining space. Callers reach each
 * view through its getter and may later resize or hide the navbar.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Utils;

/**
 * A navbar HtmlView above the page's HtmlView, both routing links to the controller.
 */
public class BasicHtmlLayout extends LinearLayout {

    private final HtmlView navbarView;
    private final HtmlView htmlView;

    public BasicHtmlLayout(Context context, Controller<?> controller) {
        super(context);
        setOrientation(VERTICAL);
        navbarView = new HtmlView(context).setController(controller);
        navbarView.setScrollEnabled(false);
        htmlView = new HtmlView(context).setController(controller);
        addView(navbarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the page view fill whatever height the navbar leaves.
        addView(htmlView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public HtmlView getNavbarView() {
        return navbarView;
    }

    public HtmlView getHtmlView() {
        return htmlView;
    }

    /** "44dpx" sets the navbar's height; null hides the navbar. */
    public void setNavbarHeight(String height) {
        if (height == null) {
            navbarView.setVisibility(GONE);
            return;
        }
        // Only the height is changed; the layout params are there because the constructor added
        // the navbar with them.
        navbarView.getLayoutParams().height = Utils.dpxString2px(height);
        navbarView.requestLayout();
    }
}
