package com.ralnotor.troposphere.ads;

/** Holds an ad view and the params its handler keeps for the next load. */
public class AdViewWrapper<V> {

    private final V adView;
    private Object[] params;

    public AdViewWrapper(V adView) {
        this.adView = adView;
    }

    public V getAdView() {
        return adView;
    }

    public void setParams(Object... params) {
        this.params = params;
    }

    public Object[] getParams() {
        return params;
    }
}
