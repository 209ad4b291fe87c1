/*
 * A frame layout that hosts one ad view obtained from an AdHandler at this container's width. The
 * first load happens once onSizeChanged reports a nonzero width, or at once through requestAd when
 * the width is already known. Loading schedules a repeating refresh on the view's handler, which
 * is cancelled on detach and rescheduled on attach. Load results from the handler switch the ad
 * view's visibility, and every size change is passed on to the AdSizeListener.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewWrapper;

import org.jsonmap.JSONObject;

/**
 * Holds one ad view from an AdHandler, sized to this container's width. The ad is requested once
 * the width is known, refreshed every refresh interval (seconds, 0 = never) and its listener is
 * told every size change.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class AdContainer extends FrameLayout implements AdLoadListener {

    public interface AdSizeListener {
        void adSizeChanged(int width, int height);
    }

    private final AdHandler adHandler;
    private final JSONObject adData;
    private AdViewWrapper adWrapper;
    private AdSizeListener adSizeListener;
    private int refreshInterval;
    private boolean detached;

    // The task reschedules itself after each run, so refreshes repeat every interval until the
    // view is detached or the interval is set to zero.
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (adWrapper != null) {
                adHandler.refreshAd(adWrapper, adData, AdContainer.this);
            }
            scheduleRefresh();
        }
    };

    public AdContainer(Context context, AdHandler adHandler, JSONObject adData) {
        super(context);
        this.adHandler = adHandler;
        this.adData = adData;
        // A missing refresh_time gives 0, so there is no refresh.
        refreshInterval = adData.optInt("refresh_time", 0);
    }

    /** Drops the current ad view and requests a new one (now, or once the width is known). */
    public void requestAd() {
        if (adWrapper != null) {
            removeView((View) adWrapper.getAdView());
            adHandler.destroyAdView(adWrapper);
            adWrapper = null;
        }
        if (getWidth() > 0) {
            loadAd(getWidth());
        }
    }

    private void loadAd(int width) {
        // A load while an ad is held does nothing; requestAd clears adWrapper first so that it can
        // load again.
        if (adHandler == null || adWrapper != null) return;
        adWrapper = (AdViewWrapper) adHandler.getAdView(adData, this, width);
        if (adWrapper != null) {
            addView((View) adWrapper.getAdView(),
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        }
        // The refresh is scheduled even when the handler returned no ad; its runs then only
        // reschedule.
        scheduleRefresh();
    }

    public void setRefreshInterval(int seconds) {
        refreshInterval = seconds;
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        // Removing the pending task first keeps at most one refresh queued.
        removeCallbacks(refreshTask);
        if (refreshInterval > 0) {
            // The interval is in seconds; the long multiply keeps large values from overflowing,
            // so 30 becomes 30000 ms.
            postDelayed(refreshTask, refreshInterval * 1000L);
        }
    }

    public void setAdSizeListener(AdSizeListener adSizeListener) {
        this.adSizeListener = adSizeListener;
    }

    @Override
    protected void onSizeChanged(final int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first change from zero width loads. The load is posted, so the ad view is added
        // after this size callback returns rather than during it.
        if (oldw == 0 && w > 0 && adWrapper == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    loadAd(w);
                }
            });
        }
        if (adSizeListener != null) {
            adSizeListener.adSizeChanged(w, h);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Back on screen after being taken off: load again what was last requested.
        if (detached && adWrapper != null) {
            adHandler.startLoad(adWrapper);
        }
        detached = false;
        scheduleRefresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Refreshes stop while the view is off screen; onAttachedToWindow schedules them again.
        removeCallbacks(refreshTask);
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onAdLoadFail() {
        showAd(GONE);
    }

    @Override
    public void onAdLoadSuccess() {
        showAd(VISIBLE);
    }

    private void showAd(final int visibility) {
        // Posted, so the visibility change runs on the UI thread, whatever thread the handler
        // reports on.
        post(new Runnable() {
            @Override
            public void run() {
                if (adWrapper != null) ((View) adWrapper.getAdView()).setVisibility(visibility);
            }
        });
    }
}
