/*
 * Puts a page's full-screen view over the activity window's decor view, filling it, and takes it
 * off when the page leaves full screen. Only one view and its callback are held at a time.
 */
package com.ralnotor.troposphere.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.ralnotor.troposphere.TroposphereActivity;

/**
 * Shows a page's full-screen video view over the whole window and removes it when the page ends
 * full screen.
 */
public class VideoClient extends WebChromeClient {

    private View customView;
    private CustomViewCallback callback;

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while a view is already shown is declined at once through its own
        // callback.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        this.callback = callback;
        ViewGroup decor = (ViewGroup) TroposphereActivity.getActivity().getWindow().getDecorView();
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        // A hide with nothing shown is ignored.
        if (customView == null) return;
        ((ViewGroup) customView.getParent()).removeView(customView);
        customView = null;
        // The callback is told only after the view is off the window, and the fields are cleared
        // so the next show is accepted.
        callback.onCustomViewHidden();
        callback = null;
    }
}
