package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Root of modal pages. With a percentage set, it takes that share of the size its parent offers;
 * while touches are blocked (the default) it keeps them from the views beneath.
 */
public class ModalLayout extends FrameLayout {

    private int percentageWidth;
    private int percentageHeight;
    private boolean blockTouch = true;

    public ModalLayout(Context context) {
        super(context);
    }

    public ModalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPercentageWidth(int percentage) {
        percentageWidth = percentage;
        requestLayout();
    }

    public void setPercentageHeight(int percentage) {
        percentageHeight = percentage;
        requestLayout();
    }

    public void setBlockTouch(boolean blockTouch) {
        this.blockTouch = blockTouch;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(share(widthMeasureSpec, percentageWidth), share(heightMeasureSpec, percentageHeight));
    }

    private static int share(int spec, int percentage) {
        if (percentage <= 0) return spec;
        return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(spec) * percentage / 100, MeasureSpec.EXACTLY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event) || blockTouch;
    }
}
