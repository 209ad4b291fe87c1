/*
 * Builds one screen tree and drives it: a drawer layout wraps a frame holding a vertical column
 * (top dock, content container, bottom dock) with the loading indicator drawn above it. A page
 * jump runs startMainTransition, which animates the old content out and shows the indicator, and
 * then setMainView, which swaps the new view in unless an animation is running. Modals go through
 * a lazily built full-screen dialog: setModal shows one, removeModal closes it with an animation
 * and clearModal closes it at once. The package-private fields are shared with the LayoutAnimator
 * built with this instance, and the animating and removingModal flags decide what setMainView,
 * setModal and removeModal do.
 */
package com.ralnotor.troposphere.core;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IndicatorContainer;

import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * The screen: the drawer layout holding the page content between its docked views, the loading
 * indicator, the modal dialog and the HUD. LayoutAnimator animates the fields it holds.
 */
public class LayoutManager {
	/**
	 * isTransitionModal compares a state's transition.type with MODAL; any other value counts as a
	 * normal page jump.
	 */
	public enum TRANSITION_TYPE {MODAL, NORMAL}

	public enum TRANSITION_ANIMATION {FADE, PUSH, COVER}

	public enum TRANSITION_DIRECTION {TOP, BOTTOM, LEFT, RIGHT}

	/**
	 * The ordinal picks the dock: TOP is docks[0] above the content and BOTTOM is docks[1] below
	 * it.
	 */
	public enum DOCKABLE_POSITION {TOP, BOTTOM}

	/**
	 * Thrown when a jump would close a modal that may not be dismissed.
	 */
	public static class IllegalModalStateException extends Exception {
	}

	/**
	 * In milliseconds, as postDelayed takes them, so a HUD stays for two seconds.
	 */
	private static final int HUD_DURATION = 2000;
	/**
	 * Fallback in two places: the entrance of a full-screen modal whose state has no
	 * transition.in, and the exit of a modal whose state has no transition.
	 */
	private static final JSONObject DEFAULT_MODAL_IN = new JSONObject("animation", TRANSITION_ANIMATION.FADE,
			"direction", TRANSITION_DIRECTION.BOTTOM);

	private final NavigationManager manager;
	private final LayoutAnimator animator;
	private final DrawerLayout drawerLayout;
	private final FrameLayout root;
	private final FrameLayout[] docks = new FrameLayout[2];
	/**
	 * Keys are position plus "/" plus the modal flag, e.g. "TOP/false" for the page's top dock and
	 * "BOTTOM/true" for the modal's bottom dock, so each slot holds at most one view.
	 */
	private final HashMap<String, View> dockedViews = new HashMap<String, View>();
	/**
	 * Built on first use by getModalDialog and then reused; clearModal dismisses it but keeps it.
	 */
	private Dialog modalDialog;
	/**
	 * The page that the last page jump moved out, kept so restoreContent can put it back if no new
	 * page arrives.
	 */
	private View previousContent;
	/**
	 * Read from the navigation manager when a modal is set; false makes startMainTransition refuse
	 * every jump.
	 */
	private boolean modalDismissable;
	private Object modalController;

	ViewGroup contentContainer;
	View content;
	/**
	 * The dialog's root view: it holds the dimming placeholder, the modal view, the modal docks
	 * and any HUD shown over a modal.
	 */
	RelativeLayout modalContent;
	View modalView;
	View modalPlaceholder;
	/**
	 * The jump state of the current modal, set when the jump starts, before any view exists; its
	 * transition and transition.in choose the exit and entrance animations.
	 */
	HashMap<String, Object> modalState;
	boolean modalFullScreen;
	final RelativeLayout.LayoutParams relativeFullScreenParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	final LinearLayout.LayoutParams linearFullScreenParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * True while a full-screen modal covers the page; clearModal shows the content container again
	 * when it is set.
	 */
	boolean hideContent;
	Integer modalBackgroundColor;
	/**
	 * While true, setMainView only records the new content and leaves the container as it is;
	 * setModal sets it for a modal that is not full screen.
	 */
	boolean animating;
	/**
	 * While true, removeModal ignores further requests and setModal cancels the running removal;
	 * clearModal resets it.
	 */
	boolean removingModal;
	IndicatorContainer defaultIndicator;
	boolean clearAds;
	/**
	 * The transition object of the current page jump, handed to the animator.
	 */
	HashMap<String, Object> transitionMap;
	View navigationBar;

	public LayoutManager(NavigationManager manager) {
		this.manager = manager;
		TroposphereActivity activity = TroposphereActivity.getActivity();
		animator = new LayoutAnimator(this);
		drawerLayout = new DrawerLayout(activity);
		root = new FrameLayout(activity);
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		contentContainer = new LinearLayout(activity);
		for (int i = 0; i < docks.length; i++) {
			docks[i] = new FrameLayout(activity);
		}
		// The content container gets height 0 with weight 1, so it takes whatever height the two
		// wrap-content docks leave.
		column.addView(docks[0], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		column.addView(contentContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		column.addView(docks[1], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(column);
		// Added after the column so it draws above the page; it shows from the start until the
		// first setMainView hides it.
		defaultIndicator = new IndicatorContainer(activity);
		defaultIndicator.showIndicator();
		root.addView(defaultIndicator);
		drawerLayout.addView(root, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static boolean isTransitionModal(JSONObject state) {
		// The stored type must be the enum constant itself, so a type kept as any other object,
		// such as the text MODAL, does not count as modal.
		return Utils.getFromMap("transition.type", state) == TRANSITION_TYPE.MODAL;
	}

	public boolean isAnimating() {
		return animating;
	}

	public boolean requiresDelay() {
		return animating;
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	/**
	 * Starts the transition of a jump: a page jump animates the content out while the indicator
	 * shows; a modal jump leaves the page as it is.
	 */
	@SuppressWarnings("unchecked")
	public void startMainTransition(JSONObject state) throws IllegalModalStateException {
		// Any open modal is closed before a jump; one that may not be dismissed makes the jump
		// fail and leaves the modal and all state untouched.
		if (modalView != null) {
			if (!modalDismissable) {
				throw new IllegalModalStateException();
			}
			clearModal();
		}
		// A modal jump counts as modal mode from its start, so the page beneath keeps its work.
		modalState = isTransitionModal(state) ? state : null;
		if (modalState != null) {
			return;
		}
		transitionMap = (HashMap<String, Object>) state.get("transition");
		clearAds = true;
		// Clearing content marks that no page is showing yet, which restoreContent and setModal
		// check.
		previousContent = content;
		content = null;
		// The indicator shows while the old content animates out; setMainView hides it again.
		defaultIndicator.setVisibility(View.VISIBLE);
		defaultIndicator.showIndicator();
		animator.animateTransition(transitionMap);
	}

	public void show() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				animator.showContent();
			}
		});
	}

	public void restoreContent() {
		// Acts only if no page arrived after the last transition: a jump that never delivers
		// leaves content null, and the old page goes back.
		if (content == null && previousContent != null) {
			setMainView(previousContent);
		}
	}

	public void setMainView(final View view) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// Recorded before the animating check, so during an animation the view is
				// remembered without touching the container.
				content = view;
				if (animating) {
					return;
				}
				contentContainer.removeAllViews();
				// A view can have only one parent, so it is taken out of any earlier one before it
				// is added.
				detach(view);
				contentContainer.addView(view, linearFullScreenParams);
				// Transitions fade and move the container, so its alpha and offsets are reset
				// before the new page shows.
				contentContainer.setAlpha(1);
				contentContainer.setTranslationX(0);
				contentContainer.setTranslationY(0);
				defaultIndicator.setVisibility(View.GONE);
			}
		});
	}

	public void setModal(View view, Object controller) {
		setModal(view, controller, false);
	}

	/**
	 * Shows the view over the page in the modal dialog; a full-screen one covers everything.
	 */
	public void setModal(final View view, final Object controller, final boolean fullScreen) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// A modal opened during a page jump gets the previous page back behind it.
				if (content == null) {
					restoreContent();
				}
				// A modal set while the previous one's removal animates stops that removal.
				if (removingModal) {
					animator.cancelModalTransition();
				}
				modalView = view;
				modalController = controller;
				modalFullScreen = fullScreen;
				hideContent = fullScreen;
				modalDismissable = manager.isModalDismissable();
				// Builds the dialog and modalContent on first use; modalContent is used right
				// after.
				getModalDialog();
				modalContent.removeAllViews();
				// The placeholder goes in first so it lies beneath the modal view added later.
				modalContent.addView(modalPlaceholder, relativeFullScreenParams);
				detach(view);
				if (!modalDialog.isShowing()) {
					modalDialog.show();
				}
				// Back goes to the controller when it handles Back itself; otherwise it closes the
				// modal with its animation.
				TroposphereActivity.getActivity().setModalBackHandler(controller instanceof BackHandler
						? (BackHandler) controller : new BackHandler() {
							@Override
							public void backPressed() {
								removeModal();
							}
						});
				@SuppressWarnings("unchecked")
				HashMap<String, Object> in = (HashMap<String, Object>) Utils.getFromMap("transition.in", modalState);
				if (fullScreen) {
					animator.animateModalView(in != null ? in : DEFAULT_MODAL_IN);
				} else {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(relativeFullScreenParams);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					modalContent.addView(view, params);
					animator.animateNonFullscreenModalPlaceholder();
					// A modal with no transition.in in its state fades in.
					animator.setFadeInAnimationForModal(in == null);
					// Set before the transition starts, so a setMainView during the entrance does
					// not swap the page beneath.
					animating = true;
					animator.startModalTransition();
				}
			}
		});
	}

	public boolean isModalMode() {
		// True from the start of a modal jump, before any view is set, until clearModal clears
		// both fields.
		return modalView != null || modalState != null;
	}

	public Dialog getModalDialog() {
		if (modalDialog == null) {
			TroposphereActivity activity = TroposphereActivity.getActivity();
			modalDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			modalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Not cancelable, so the dialog never closes itself; Back is passed on by the key
			// listener below.
			modalDialog.setCancelable(false);
			// Back in the dialog goes where the activity's Back goes: the modal back handler.
			modalDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(android.content.DialogInterface dialog, int keyCode, KeyEvent event) {
					// Acts on key up only, so one press goes back once; both down and up of Back
					// are consumed.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						TroposphereActivity.getActivity().onBackPressed();
					}
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});
			modalContent = new RelativeLayout(activity);
			modalPlaceholder = new View(activity);
			// ARGB half-transparent black, dimming the page around a modal that is not full
			// screen.
			modalPlaceholder.setBackgroundColor(0x80000000);
			modalDialog.setContentView(modalContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return modalDialog;
	}

	/**
	 * Closes the modal with its transition.
	 */
	@SuppressWarnings("unchecked")
	public void removeModal() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// A modal jump that never got its view only needs its state cleared, with no
				// animation.
				if (modalView == null) {
					clearModal();
					return;
				}
				if (removingModal) {
					return;
				}
				// The modal state's own transition serves as the exit; for a modal link from
				// History that is COVER toward TOP, while it came in as COVER from BOTTOM.
				HashMap<String, Object> out = (HashMap<String, Object>) Utils.getFromMap("transition", modalState);
				animator.removeModal(out != null ? out : DEFAULT_MODAL_IN);
			}
		});
	}

	/**
	 * Closes the modal at once.
	 */
	public void clearModal() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// The dialog is kept for reuse, so its content and background color are cleared.
				if (modalDialog != null) {
					modalDialog.dismiss();
					modalContent.removeAllViews();
					modalContent.setBackgroundColor(Color.TRANSPARENT);
				}
				// Removes the modal's docked views only; the page's docks stay.
				clearDockableViews(true);
				modalView = null;
				modalState = null;
				modalFullScreen = false;
				modalBackgroundColor = null;
				removingModal = false;
				if (hideContent) {
					contentContainer.setVisibility(View.VISIBLE);
					hideContent = false;
				}
				// Back returns to the activity's normal handling.
				TroposphereActivity.getActivity().setModalBackHandler(null);
				// The closed modal's controller lets go of its view, as a page's does on a jump.
				Object closed = modalController;
				modalController = null;
				if (closed instanceof Controller) {
					((Controller<?>) closed).cancelDownloadingResources();
				}
			}
		});
	}

	public void setModalBackgroundColor(int color) {
		// Kept even before the dialog exists, and applied now only if modalContent is already
		// built.
		modalBackgroundColor = color;
		if (modalContent != null) {
			modalContent.setBackgroundColor(color);
		}
	}

	public void hideContent() {
		// INVISIBLE keeps the container's size, so the docks around it do not move.
		contentContainer.setVisibility(View.INVISIBLE);
	}

	public void showHudMessage(Drawable image, String text) {
		showHudMessage(image, text, null);
	}

	/**
	 * Shows the image and texts in a box in the middle of the screen for a moment.
	 */
	public void showHudMessage(final Drawable image, final String text, final String details) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				TroposphereActivity activity = TroposphereActivity.getActivity();
				final LinearLayout hud = new LinearLayout(activity);
				hud.setOrientation(LinearLayout.VERTICAL);
				hud.setGravity(Gravity.CENTER);
				hud.setBackground(new ColorDrawable(0xCC000000));
				// 16 dp converted to pixels for the current screen.
				int padding = Utils.dp2px(16);
				hud.setPadding(padding, padding, padding, padding);
				if (image != null) {
					ImageView imageView = new ImageView(activity);
					imageView.setImageDrawable(image);
					hud.addView(imageView);
				}
				// Each text line is added only when it is not null, so a HUD may show only an
				// image.
				for (String line : new String[] {text, details}) {
					if (line != null) {
						TextView textView = new TextView(activity);
						textView.setTextColor(Color.WHITE);
						textView.setGravity(Gravity.CENTER);
						textView.setText(line);
						hud.addView(textView);
					}
				}
				// Over a modal the HUD goes into the dialog, since the dialog covers the page's
				// root.
				if (modalView != null) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					modalContent.addView(hud, params);
				} else {
					root.addView(hud, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				}
				// Removed after HUD_DURATION from wherever it was placed; detach does nothing if
				// it is already gone.
				hud.postDelayed(new Runnable() {
					@Override
					public void run() {
						detach(hud);
					}
				}, HUD_DURATION);
			}
		});
	}

	public View getDockableView(DOCKABLE_POSITION position, boolean modal) {
		return dockedViews.get(position + "/" + modal);
	}

	/**
	 * Docks the view at the top or bottom of the page, or of the modal.
	 */
	public void setDockableView(final View view, final DOCKABLE_POSITION position, final boolean modal) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// put returns the view the slot held before, which is taken off the screen so each
				// slot shows one view.
				detach(dockedViews.put(position + "/" + modal, view));
				detach(view);
				// Without a built dialog a modal view goes into the page's dock, though it stays
				// keyed as modal.
				if (modal && modalContent != null) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(position == DOCKABLE_POSITION.TOP ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
					modalContent.addView(view, params);
				} else {
					docks[position.ordinal()].addView(view);
				}
			}
		});
	}

	public void clearDockableViews() {
		clearDockableViews(false);
	}

	/**
	 * Clears both positions for one flag: clearDockableViews() clears the page's docks, and
	 * clearModal the modal's.
	 */
	private void clearDockableViews(boolean modal) {
		for (DOCKABLE_POSITION position : DOCKABLE_POSITION.values()) {
			detach(dockedViews.remove(position + "/" + modal));
		}
	}

	private static void detach(View view) {
		// Null-safe; the parent is taken to be a ViewGroup.
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	private static void runOnUi(Runnable runnable) {
		// Runs at once on the UI thread, keeping the caller's order; from another thread it is
		// posted and runs later, so its effects are not in place when the call returns.
		if (Utils.isUiThread()) {
			runnable.run();
		} else {
			TroposphereActivity.handler.post(runnable);
		}
	}
}
