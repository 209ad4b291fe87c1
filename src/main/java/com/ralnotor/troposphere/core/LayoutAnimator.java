/*
 * Drives the view animations behind page transitions and modal dialogs for a LayoutManager,
 * reading and writing its shared fields: the content container, the loading indicator, the modal
 * views, and the animating and removingModal flags. Transition maps that carry "animation" and
 * "direction" entries are turned by getAnimator into ViewPropertyAnimators built by
 * getFadeAnimator or getTranslateAnimator. These animators start on their own, so callers only
 * attach end listeners, which finish the layout work and clear the flags. removeModal and
 * cancelModalTransition share the stored modal animator and a cancel flag, so a cancel only has an
 * effect after a removeModal. Two Animation factories serve the older view animation style used by
 * animateOverlay.
 */
package com.ralnotor.troposphere.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Utils;

import java.lang.reflect.Method;
import java.util.HashMap;

@SuppressLint("NewApi")
public class LayoutAnimator {
	/**
	 * Length in milliseconds used by every factory here; startModalTransition overrides it with
	 * 250 and animateNonFullscreenModalPlaceholder with 50.
	 */
	public static final int ANIMATION_DURATION = 300;
	protected final LayoutManager layoutManager;
	/**
	 * Set by cancelModalTransition and reset by removeModal; the removal end listener reads it to
	 * decide whether clearModal runs.
	 */
	private boolean modalCancelled;
	/**
	 * Animator of the modal removal in progress, kept so that cancelModalTransition can stop it;
	 * null until the first removeModal.
	 */
	private ViewPropertyAnimator modalAnimator;
	/**
	 * When true, startModalTransition fades the modal view in instead of using the transition.in
	 * map of the modal state.
	 */
	protected boolean fadeInAnimationForModal;
	public LayoutAnimator(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public static Animation getFadeAnimation(float fromAlpha, float toAlpha)
	{
		// Alphas below 0.2 are raised to 0.2, so a fade never reaches full transparency:
		// getFadeAnimation(0, 1) runs from 0.2 to 1.
		fromAlpha = Math.max(0.2f, fromAlpha);
		toAlpha = Math.max(0.2f, toAlpha);
		Animation result = new AlphaAnimation(fromAlpha, toAlpha);
		result.setDuration(ANIMATION_DURATION);
		return result;
	}

	public static Animation getTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta)
	{
		// Deltas are fractions of the view's own size, so 1 means one full width or height;
		// animateOverlay passes fromYDelta -1 to slide a view down from one height above its
		// place.
		Animation result = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
		result.setDuration(ANIMATION_DURATION);
		result.setInterpolator(new AccelerateInterpolator());
		return result;
	}

	public void setFadeInAnimationForModal(boolean value) {
		fadeInAnimationForModal = value;
	}

    @SuppressLint("NewApi")
	private ViewPropertyAnimator getAnimator(View v, HashMap<String, Object> transition, boolean reverse)
	{
		ViewPropertyAnimator result = null;
		// Both values are cast without checks, so the map must hold LayoutManager enums under the
		// "animation" and "direction" keys.
		LayoutManager.TRANSITION_ANIMATION animation = (LayoutManager.TRANSITION_ANIMATION)transition.get("animation");
		LayoutManager.TRANSITION_DIRECTION direction = (LayoutManager.TRANSITION_DIRECTION)transition.get("direction");

		// Returns null for animation types other than FADE, PUSH and COVER, and for PUSH or COVER
		// with a direction other than the four sides.
		switch(animation)
		{
		case FADE:
			switch(direction)
			{
			// Direction is ignored for fades: reverse fades in from 0.2 to 1, and forward fades
			// out from 1 to 0.2.
			default:
				if (reverse) {
					result = getFadeAnimator(v, 0f, 1.0f);
				} else {
					result = getFadeAnimator(v, 1.0f, 0f);
				}
				break;
			}
			break;
		case PUSH:
		case COVER:
			int width = v.getWidth();
			int height = v.getHeight();
			// A view that is not laid out yet reports zero size, so the content container's size
			// is used as the travel distance instead.
			if (width == 0 || height == 0)
			{
				width = layoutManager.contentContainer.getWidth();
				height = layoutManager.contentContainer.getHeight();
			}
			switch(direction)
			{
			// Reverse brings the view in from the named side to zero offset; forward sends it out
			// toward the opposite side. For TOP with height 800, reverse moves Y from -800 to 0
			// and forward moves Y from 0 to 800.
			case TOP:
				if (reverse) {
					result = getTranslateAnimator(v, 0, -height, 0, 0);
				} else {
					result = getTranslateAnimator(v, 0, 0, 0, height);
				}
				break;
			case BOTTOM:
				if (reverse) {
					result = getTranslateAnimator(v, 0, height, 0, 0);
				} else {
					result = getTranslateAnimator(v, 0, 0, 0, -height);
				}
				break;
			case LEFT:
				if (reverse) {
					result = getTranslateAnimator(v, -width, 0, 0, 0);
				} else {
					result = getTranslateAnimator(v, 0, 0, width, 0);
				}
				break;
			case RIGHT:
				if (reverse) {
					result = getTranslateAnimator(v, width, 0, 0, 0);
				} else {
					result = getTranslateAnimator(v, 0, 0, -width, 0);
				}
				break;
			default:
			}
			break;
		default:
			break;
		}
		return result;
	}

	public void animateNonFullscreenModalPlaceholder()
	{
		// A short fade from 0.2 to 1; the dismiss-on-touch listener is installed only when this
		// fade ends, so a tap during the fade does not close the modal.
		ViewPropertyAnimator vpa = getFadeAnimator(layoutManager.modalPlaceholder, 0f, 1f).setDuration(50);
		vpa.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (layoutManager.modalContent != null) {
						layoutManager.modalContent.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public synchronized boolean onTouch(View v, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN){
										layoutManager.removeModal();
								}
								// Returning false leaves the touch unconsumed, so the event still
								// travels on after the modal removal is requested.
								return false;
							}
						});
					
				}
			}
		});
	}

	public void animateModalView(HashMap<String, Object> transition)
	{
		// The reverse animation brings the placeholder in, and its end listener then attaches the
		// full-screen modal view.
		ViewPropertyAnimator vpa = getAnimator(layoutManager.modalPlaceholder, transition, true);
		vpa.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (layoutManager.modalFullScreen && layoutManager.modalView != null)
				{
					// Posted at the front of the handler queue so that the attach runs before
					// other pending work. The view is added only when it has no parent, so a
					// repeated end does not add it twice.
					TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
						@Override
						public void run() {
							LayoutManager lm = layoutManager;
							if (lm.modalView != null && lm.modalView.getParent()==null)
							{
								lm.modalContent.addView(lm.modalView, lm.relativeFullScreenParams);
							}
							if(lm.hideContent){
								lm.hideContent();
							}
							if (lm.modalBackgroundColor != null)
							{
								lm.modalContent.setBackgroundColor(layoutManager.modalBackgroundColor);
							}
						}
					});
				}
				layoutManager.animating = false;
			}
		});
		// Set after the listener is attached; the end listener clears it again.
		layoutManager.animating = true;
	}

	@SuppressLint("NewApi")
	public void animateTransition(HashMap<String, Object> transition)
	{
		// The container's outgoing animator is discarded because it starts on its own. Both
		// animators run ANIMATION_DURATION, so the indicator's end listener stands in for both.
		getAnimator(layoutManager.contentContainer, transition, false);
		ViewPropertyAnimator vpa = getAnimator(layoutManager.defaultIndicator, transition, true);

		// A null indicator animator gets no listener and leaves the animating flag unchanged, so
		// no content swap happens here.
		if (vpa != null) {
			vpa.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (layoutManager.clearAds) {
						layoutManager.clearDockableViews();
						layoutManager.clearAds = false;
					}
					if (layoutManager.content != null) {
						// Clears the container, adds the new content at full screen and resets the
						// offset and alpha that the outgoing animation left behind.
						layoutManager.contentContainer.removeAllViews();
						layoutManager.content.setLayoutParams(layoutManager.linearFullScreenParams);
						layoutManager.contentContainer.addView(layoutManager.content, layoutManager.linearFullScreenParams);
						layoutManager.contentContainer.setTranslationX(0);
						layoutManager.contentContainer.setTranslationY(0);
						layoutManager.contentContainer.setAlpha(1);
						layoutManager.defaultIndicator.setVisibility(View.GONE);
					} else {
						layoutManager.defaultIndicator.showIndicator();
					}
					layoutManager.animating = false;
					// Unboxing cast, so transitionMap must hold a Boolean under "navbar_visible"
					// by the time the transition ends.
					boolean navbar = (Boolean)layoutManager.transitionMap.get("navbar_visible");
					if (layoutManager.navigationBar != null) {
						layoutManager.navigationBar.setVisibility(navbar?View.VISIBLE : View.GONE);
					}
				}
			});
			layoutManager.animating = true;
		}
	}

	public static ViewPropertyAnimator getFadeAnimator(final View v, float fromAlpha, float toAlpha)
	{
		fromAlpha = Math.max(0.2f, fromAlpha);
		toAlpha = Math.max(0.2f, toAlpha);
		// The view jumps to the start alpha at once, before the animator runs.
		v.setAlpha(fromAlpha);
		ViewPropertyAnimator result = v.animate().alpha(toAlpha).setDuration(ANIMATION_DURATION);
		// withLayer is looked up by reflection, and any failure is swallowed, which leaves the
		// animation without a hardware layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			try
			{
				Method withLayer = ViewPropertyAnimator.class.getMethod("withLayer");
				withLayer.invoke(result);
			}
			catch(Exception e)
			{
			}
		}
		return result;
	}

	public static ViewPropertyAnimator getTranslateAnimator(final View v, int fromXDelta, int fromYDelta, int toXDelta, int toYDelta)
	{
		v.setTranslationX(fromXDelta);
		v.setTranslationY(fromYDelta);
		ViewPropertyAnimator result = v.animate();
		// Only one axis is animated: X when it changes, otherwise Y. For getTranslateAnimator(v,
		// 0, 0, 0, 800), X stays at 0 and Y moves to 800.
		if(fromXDelta != toXDelta){
			result.translationX(toXDelta);
		} else if (fromYDelta != toYDelta) {
			result.translationY(toYDelta);
		}
		result.setDuration(ANIMATION_DURATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			try
			{
				Method withLayer = ViewPropertyAnimator.class.getMethod("withLayer");
				withLayer.invoke(result);
			}
			catch(Exception e)
			{
			}
		}
		return result;
	}

	public void startModalTransition()
	{
		ViewPropertyAnimator vpa = null;
		if (fadeInAnimationForModal) {
			vpa = getFadeAnimator(layoutManager.modalView, 0.2f, 1.0f);
		} else {
			// Otherwise the transition.in map of the modal state picks the entry animation, which
			// runs in reverse so the view comes in.
			vpa = getAnimator(layoutManager.modalView, (HashMap<String, Object>)Utils.getFromMap("transition.in", layoutManager.modalState), true);
		}
		// This 250 ms overrides the 300 ms that the factories set.
		vpa.setDuration(250);
		vpa.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				layoutManager.animating = false;
				// On phones, the modal content then consumes every touch it receives; tablets get
				// no such listener.
				if (!Utils.isTablet()) {
						layoutManager.modalContent.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return true;
							}
					});
				}
			}
		});
	}

	public void removeModal(HashMap<String, Object> transition)
	{
		View modalView = null;
		// A full-screen modal is removed together with its whole content container, and a windowed
		// one with just the modal view.
		if (layoutManager.modalFullScreen) {
			modalView = layoutManager.modalContent;
		} else {
			modalView = layoutManager.modalView;
		}

		// The forward animation takes the view out. The flag is reset so that a cancel from an
		// earlier removal does not carry over.
		modalAnimator = getAnimator(modalView, transition, false);
		modalCancelled = false;
		final View finalModalView = modalView;
		AnimatorListenerAdapter l = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Offset and alpha are restored on every end, cancelled or not, so the view can be
				// shown again in place.
				finalModalView.setAlpha(1);
				finalModalView.setTranslationX(0);
				finalModalView.setTranslationY(0);
				layoutManager.removingModal = false;
				if (!modalCancelled) {
					layoutManager.clearModal();
				}
			}
		};
		layoutManager.removingModal = true;
		modalAnimator.setListener(l);
		modalAnimator.setDuration(ANIMATION_DURATION);
		if (!layoutManager.modalFullScreen) {
			// Drops the click listener of a windowed modal while it is being removed.
			layoutManager.modalContent.setOnClickListener(null);
		}
	}

	public void cancelModalTransition()
	{
		if (modalAnimator != null) {
			// The flag is set before the cancel, so that if the end listener runs because of the
			// cancel it skips clearModal.
			modalCancelled = true;
			modalAnimator.cancel();
		}
	}

	public void animateOverlay(View v)
	{
		v.startAnimation(getTranslateAnimation(0, 0, -1, 0));
	}

	public void showContent()
	{
		// Resets only the offset; the container's alpha is left as it is.
		layoutManager.contentContainer.setTranslationX(0);
		layoutManager.contentContainer.setTranslationY(0);
		layoutManager.defaultIndicator.setVisibility(View.GONE);
	}

	/**
	 * Empty Animation.AnimationListener, so users override only the callbacks they need.
	 */
	public static class AnimationListenerAdapter implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {			
		}
	}
}
