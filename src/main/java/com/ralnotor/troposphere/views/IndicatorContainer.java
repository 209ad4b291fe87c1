/*
 * A FrameLayout that adds one centred ProgressBar the first time it is shown and only toggles its
 * visibility after that. Calls from any thread are redirected to the main looper, and the spinner
 * is kept on top as more children are added.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralnotor.troposphere.TroposphereActivity;

/**
 * A frame that can show a centred progress spinner over its children.
 */
public class IndicatorContainer extends FrameLayout {

    private ProgressBar indicator;

    public IndicatorContainer(Context context) {
        super(context);
    }

    public IndicatorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showIndicator() {
        setIndicatorVisibility(VISIBLE);
    }

    public void hideIndicator() {
        setIndicatorVisibility(GONE);
    }

    private void setIndicatorVisibility(final int visibility) {
        // Some callers run on worker threads.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Repeats the call on the main thread, where the check passes.
                    setIndicatorVisibility(visibility);
                }
            });
            return;
        }
        if (indicator == null) {
            // Hiding before any show does nothing, so no spinner is created only to be hidden.
            if (visibility != VISIBLE) return;
            indicator = new ProgressBar(getContext());
            addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        indicator.setVisibility(visibility);
    }

    /** Keeps the spinner above children added after it. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (indicator != null && child != indicator) {
            // Without this, a child added after the spinner would be drawn over it.
            indicator.bringToFront();
        }
    }
}
