// Stand-in for the Google Mobile Ads SDK: not the real SDK. It serves no ads; it shows a plain
// placeholder (the word "Ad" on a solid colour) and reports loads at once.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
