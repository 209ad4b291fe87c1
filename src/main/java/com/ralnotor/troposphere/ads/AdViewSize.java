package com.ralnotor.troposphere.ads;

/** An ad size in dp. */
public class AdViewSize {

    public int width;
    public int height;

    public AdViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
