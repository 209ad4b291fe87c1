// Stand-in for the Google Mobile Ads SDK: not the real SDK. It serves no ads; it shows a plain
// placeholder (the word "Ad" on a solid colour) and reports loads at once.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class AdRequest {
    private final Object extras;

    private AdRequest(Object extras) {
        this.extras = extras;
    }

    /** The tags it carries, for the log. */
    @Override
    public String toString() {
        return String.valueOf(extras);
    }

    public static final class Builder {
        private Object extras;

        public Builder addNetworkExtras(AdMobExtras extras) {
            this.extras = extras.getExtras();
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras);
        }
    }
}
