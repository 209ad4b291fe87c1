package com.ralnotor.troposphere.ads;

import org.jsonmap.JSONObject;

/**
 * Makes and loads ad views for AdContainer. W wraps the ad SDK's view.
 */
public interface AdHandler<W> {

    /** A new ad view fitting layoutWidthPx, already loading; null when none fits. */
    W getAdView(JSONObject data, AdLoadListener owner, int layoutWidthPx);

    void refreshAd(W adWrapper, JSONObject data, AdLoadListener owner);

    void destroyAdView(W adWrapper);

    /** Loads the ad again with the request kept in the wrapper's params. */
    void startLoad(W adWrapper);

    AdViewSize getBigAdSize();
}
