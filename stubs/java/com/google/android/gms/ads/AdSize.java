// Stand-in for the Google Mobile Ads SDK: not the real SDK. It serves no ads; it shows a plain
// placeholder (the word "Ad" on a solid colour) and reports loads at once.
package com.google.android.gms.ads;

/** An ad size in dp. */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
