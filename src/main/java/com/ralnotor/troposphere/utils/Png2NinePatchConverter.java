package com.ralnotor.troposphere.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.ralnotor.troposphere.BaseApp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Turns a plain PNG with a 1-px nine-patch border (black marks: stretch on top and left, padding
 * on bottom and right) into a NinePatchDrawable, building the Res_png_9patch chunk from the marks.
 */
public class Png2NinePatchConverter {

    private static final int NO_COLOR = 1;

    public static NinePatchDrawable convert(Bitmap bitmap, String name) {
        int w = bitmap.getWidth() - 2;
        int h = bitmap.getHeight() - 2;
        int[] xDivs = marks(bitmap, w, true, 0);
        int[] yDivs = marks(bitmap, h, false, 0);
        // Without padding marks the stretch area gives the padding, as aapt does.
        int[] xPad = marks(bitmap, w, true, bitmap.getHeight() - 1);
        int[] yPad = marks(bitmap, h, false, bitmap.getWidth() - 1);
        if (xPad.length == 0) xPad = xDivs;
        if (yPad.length == 0) yPad = yDivs;
        Rect padding = new Rect(
                xPad.length == 0 ? 0 : xPad[0], yPad.length == 0 ? 0 : yPad[0],
                xPad.length == 0 ? 0 : w - xPad[xPad.length - 1], yPad.length == 0 ? 0 : h - yPad[yPad.length - 1]);

        int colors = (xDivs.length + 1) * (yDivs.length + 1);
        int xOffset = 32;
        int yOffset = xOffset + 4 * xDivs.length;
        int colorsOffset = yOffset + 4 * yDivs.length;
        ByteBuffer chunk = ByteBuffer.allocate(colorsOffset + 4 * colors).order(ByteOrder.nativeOrder());
        chunk.put((byte) 0).put((byte) xDivs.length).put((byte) yDivs.length).put((byte) colors);
        chunk.putInt(xOffset).putInt(yOffset);
        chunk.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom);
        chunk.putInt(colorsOffset);
        for (int x : xDivs) chunk.putInt(x);
        for (int y : yDivs) chunk.putInt(y);
        for (int i = 0; i < colors; i++) chunk.putInt(NO_COLOR);

        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, w, h);
        return new NinePatchDrawable(BaseApp.getInstance().getResources(), content, chunk.array(), padding, name);
    }

    /** Start/end pairs (end exclusive, content coordinates) of the black runs along one border. */
    private static int[] marks(Bitmap bitmap, int length, boolean horizontal, int line) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        boolean inside = false;
        for (int i = 0; i <= length; i++) {
            boolean black = i < length
                    && (horizontal ? bitmap.getPixel(i + 1, line) : bitmap.getPixel(line, i + 1)) == Color.BLACK;
            if (black != inside) {
                result.add(i);
                inside = black;
            }
        }
        int[] array = new int[result.size()];
        for (int i = 0; i < array.length; i++) array[i] = result.get(i);
        return array;
    }
}
