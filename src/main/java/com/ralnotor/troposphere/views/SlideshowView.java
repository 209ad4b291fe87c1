/*
 * Displays a slideshow one image at a time. init stores the image list and its collaborators, then
 * posts the first setCurrent to the UI handler. setCurrent clears the view, updates the
 * controller's labels and fetches the image through WebCache on a background thread, and the
 * result is posted back to the UI thread. A fling that is more horizontal than vertical steps the
 * index by one, and a confirmed single tap asks the controller to toggle its views. The fields
 * current and loaded are shared by these paths, so a late fetch or the delayed indicator can tell
 * whether its index is still the one shown.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.SlideshowController;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONArray;

/**
 * Shows one image of the slideshow at a time; a fling moves to the next or previous one and a tap
 * toggles the bars. Each image ("url" of an images entry, relative to the page) is fetched through
 * WebCache; a failed one shows the error image. The indicator appears when loading takes longer
 * than the delay.
 */
public class SlideshowView extends FrameLayout {
	private final ImageView image;
	private final ProgressBar indicator;
	private final GestureDetector gestures;
	private SlideshowController controller;
	private JSONArray images;
	private String baseUrl, errorImageUrl;
	/**
	 * Milliseconds after a setCurrent before the indicator appears, if that image has not been set
	 * by then.
	 */
	private int delay;
	/**
	 * Index being shown, or -1 before the first setCurrent; the delayed indicator task and the
	 * fetch callback compare their index to it and drop work for a slide that is no longer
	 * current.
	 */
	private int current = -1;
	/**
	 * Index whose drawable has been set, or -1 while the current one is still loading; this keeps
	 * the delayed indicator from appearing after a fast load.
	 */
	private int loaded = -1;

	public SlideshowView(Context context) {
		this(context, null);
	}

	public SlideshowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicator = new ProgressBar(context);
		indicator.setVisibility(View.GONE);
		addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true for the down event makes onTouchEvent consume the gesture, so
				// this view keeps getting the events that the tap and fling callbacks need.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (controller != null) {
					controller.toggleViews();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a fling that is more horizontal than vertical changes the slide; for
				// example, velocities (-800, 300) pass, while (200, -900) return false and fall
				// through to FrameLayout's handling.
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				// A leftward fling (negative velocityX) moves forward; stepping past either end is
				// dropped by setCurrent's range check.
				setCurrent(current + (velocityX < 0 ? 1 : -1));
				return true;
			}
		});
	}

	public void init(final int start, JSONArray images, SlideshowController controller, String baseUrl,
			String errorImageUrl, int delayMs) {
		this.images = images;
		this.controller = controller;
		this.baseUrl = baseUrl;
		this.errorImageUrl = errorImageUrl;
		this.delay = delayMs;
		// Posted through the handler, so the first load runs on the UI thread, as setCurrent
		// requires.
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				setCurrent(start);
			}
		});
	}

	/** Moves to image index (0-based); out of range indexes are ignored. Call on the UI thread. */
	public void setCurrent(final int index) {
		// Repeating the current index returns early, so showing the same slide again does not
		// fetch it again; before init, images is null and every call is ignored.
		if (images == null || index < 0 || index >= images.size() || index == current) {
			return;
		}
		current = index;
		// Reset before the new fetch, so the previous slide disappears and loaded cannot match the
		// new index.
		loaded = -1;
		indicator.setVisibility(View.GONE);
		image.setImageDrawable(null);
		controller.updateLabels(index);
		// Once delay has passed, the indicator shows only if this index is still current and not
		// yet loaded, so a load faster than delay never flashes it.
		postDelayed(new Runnable() {
			public void run() {
				if (current == index && loaded != index) {
					indicator.setVisibility(View.VISIBLE);
				}
			}
		}, delay);
		// The entry's url is resolved against baseUrl before it is fetched.
		final String url = Utils.realUrl(images.getJSONObject(index).optString("url", ""), baseUrl);
		// The cache fetch blocks, so it runs on a new thread for each setCurrent; earlier threads
		// keep running, and their results are dropped by the index check below.
		new Thread() {
			public void run() {
				CacheResponse response = WebCache.getInstance().get(url);
				Drawable d = Utils.getDrawable(response);
				// If the response gives no drawable, the controller reports the response, and the
				// error image, when one is set, is fetched in its place; if that also fails, the
				// image stays empty.
				if (d == null) {
					controller.showError(response);
					if (errorImageUrl != null) {
						d = Utils.getDrawable(WebCache.getInstance().get(errorImageUrl));
					}
				}
				final Drawable drawable = d;
				// This runs back on the UI thread; if the user moved to another slide meanwhile,
				// the result is discarded.
				TroposphereActivity.handler.post(new Runnable() {
					public void run() {
						if (current == index) {
							loaded = index;
							indicator.setVisibility(View.GONE);
							image.setImageDrawable(drawable);
						}
					}
				});
			}
		}.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector gets each event first; events it does not consume, such as a
		// vertical fling, go to FrameLayout's default handling.
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The new height reaches the controller only once init has set it; a size change before
		// init is not passed on.
		if (controller != null) {
			controller.setHeight(h);
		}
	}
}
