// Stand-in for the Google Mobile Ads SDK: not the real SDK. It serves no ads; it shows a plain
// placeholder (the word "Ad" on a solid colour) and reports loads at once.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
