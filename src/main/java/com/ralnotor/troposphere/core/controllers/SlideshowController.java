/*
 * Shows a slideshow of images as a full-screen modal on black, with a navbar reading "n of total"
 * and a bottom bar for each image's title and caption. handleJump accepts a jump only if checkLink
 * passes, then queues two tap-indicator icons and the other resources. createView builds the view
 * from the loaded "images" array, and once downloads finish, onUi installs the icons and makes the
 * indicator toggle the bars. toggleViews slides the bars in or out over 400 ms. Posted UI work
 * checks view first, because cancelDownloadingResources nulls view and the widgets.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.SlideshowView;

import java.util.Locale;

import org.jsonmap.JSONArray;

public class SlideshowController extends AsynchronousController {
	private SlideshowView slideshowView;
	private TextView captionText, navbarText, titleText;
	private View bottomBar, navbar, navbarContainer;
	private ImageView tapIndicator;
	private Drawable collapsed, expanded;
	/**
	 * Entries from the "images" array; each may hold optional "title" and "caption" HTML read by
	 * updateLabels.
	 */
	private JSONArray images;
    /**
     * of is the word between index and total, as in "3 of 10"; doneString labels the close button.
     */
    private String of, doneString, errorImageUrl;
    private int delay;
    private boolean animating;

	public SlideshowController(NavigationManager manager) {
		super(manager, "application/x-slideshow+json");
	}
	
	@Override
	public void init() throws Exception {
		of = Config.getString(getAddress("lang.label.of"));
		doneString = Config.getString(getAddress("lang.label.done"));
		// The config value is multiplied by 1000, e.g. 2 becomes 2000, before it goes to
		// slideshowView.
		delay = Config.getInt(getAddress("activity_indicator_delay")) * 1000;
		errorImageUrl = Config.getURL(getAddress("error_image_url"));
	}
	
	@Override
	public boolean handleJump(CacheResponse response){
		if(!checkLink(response))
			return false;
		handleResources();
		return true;
	}
	
	public void handleResources() {
		// Each icon URL passes through getAlternativeResourceUrl and is queued under the key that
		// onUi later reads it back by.
		String url = Utils.getAlternativeResourceUrl(Config.opt(getAddress("tap_indicator.icon_collapsed_url")));
		addAsynchronousRequest(url, "icon_collapsed");
		url = Utils.getAlternativeResourceUrl(Config.opt(getAddress("tap_indicator.icon_expanded_url")));
		addAsynchronousRequest(url, "icon_expanded");
		
		downloadAdditionalResources();
	}
	
	@Override
	protected void createView() {
		view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.slideshow, null);
		slideshowView = (SlideshowView)view.findViewById(R.id.slideshow);
		navbar = view.findViewById(R.id.navbar);
		navbarText = (TextView)navbar.findViewById(R.id.text);
		navbarContainer = view.findViewById(R.id.navbar_container);

		bottomBar = view.findViewById(R.id.scroll);
		captionText = (TextView)bottomBar.findViewById(R.id.caption);
		titleText = (TextView)bottomBar.findViewById(R.id.title);
		tapIndicator = (ImageView)view.findViewById(R.id.tap_notifier); 
		int padding_left = Utils.dpxString2px(Config.getString(getAddress("tap_indicator.left_margin")));
		int padding_top = Utils.dpxString2px(Config.getString(getAddress("tap_indicator.top_margin")));
		tapIndicator.setPadding(padding_left, padding_top, 0, 0);
		
		Button done = (Button)view.findViewById(R.id.done);
		done.setText(doneString);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				manager.getLayoutManager().removeModal();
			}
		});
		
		
		images = resources.getJSONArray("images");
		// The URL fragment picks the first slide, counting from 1. "#3" starts at index 2, while
		// "#0", a number past the last image or a non-numeric fragment all start at 0.
		String fragment = Utils.getFragment(baseUrl);
		int start = 0;
		if (fragment != null && fragment.matches("\\d+"))
			start = Integer.parseInt(fragment) - 1;
		if (start < 0 || start >= images.size())
			start = 0;

		slideshowView.init(start, images, this, baseUrl, errorImageUrl, delay);
		
		manager.getLayoutManager().setModal(view, this, true);
		manager.getLayoutManager().setModalBackgroundColor(Color.BLACK);
	}

	@Override
	public void destroyResources() {
		super.destroyResources();
		slideshowView = null;
		titleText = null;
		captionText = null;
		navbarText = null;
		bottomBar = null;
		navbar = null;
	}
	
	/**
	 * Takes a 0-based index and shows it from 1, so index 2 of 10 images reads "3 of 10". Title
	 * and caption are hidden when absent. The bottom bar follows them only while the navbar is
	 * showing, so hidden bars stay hidden.
	 */
	public void updateLabels(int index) {
		navbarText.setText(String.format(Locale.ENGLISH, "%d %s %d", index + 1, of, images.size()));
		
		boolean hasText = false;
		String caption = images.getJSONObject(index).optString("caption", null);
		if (caption == null) {
			captionText.setText("");
			captionText.setVisibility(View.GONE);
		} else {
			hasText = true;
			captionText.setText(Html.fromHtml(caption));
			captionText.setVisibility(View.VISIBLE);
		}
		
		String title = images.getJSONObject(index).optString("title", null);		
		if (title == null) {
			titleText.setVisibility(View.GONE);
			titleText.setText("");
		} else {
			hasText = true;
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(Html.fromHtml(title));
		}
		
		if (navbar.getVisibility() != View.GONE) {
			if (hasText) {
				// Showing is posted to the UI thread and skipped if the slideshow closed in
				// between; hiding happens at once.
				TroposphereActivity.handler.post(new Runnable() {
					public void run() {
						if (view != null) {	// Modal view is already closed?
							bottomBar.scrollTo(0, 1);
							bottomBar.setVisibility(View.VISIBLE);
							view.findViewById(R.id.scroll).scrollTo(0, 0);
						}
					}
				});
			} else {
				bottomBar.setVisibility(View.GONE);
			}
		}
	}
	
	
	public void toggleViews() {
		// Taps during the 400 ms slide are ignored until the animation's end listener, or closing
		// the slideshow, clears the flag.
		if (animating) return;
		// Read before any change, so the bottom bar slides only when the current slide shows a
		// title or caption.
		boolean hasText = (titleText.getVisibility() == View.VISIBLE || captionText.getVisibility() == View.VISIBLE);
		
		if (navbar.getVisibility() == View.GONE) {
			animating = true;
			navbar.setVisibility(View.VISIBLE);
			if (hasText) bottomBar.setVisibility(View.VISIBLE);
			
			Animation.AnimationListener listener = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {}
				@Override
				public void onAnimationRepeat(Animation anim) {}
				@Override
				public void onAnimationEnd(Animation anim) {
					animating = false;
					// The field may already be nulled by cancelDownloadingResources.
					if (tapIndicator != null) tapIndicator.setImageDrawable(expanded);
				}
			};

			// The navbar container slides down from one navbar height above, and the text bar
			// slides up from one own height below. Only the container's listener marks the end.
			Animation bar_in = new TranslateAnimation(0, 0, -navbar.getMeasuredHeight(), 0);
			bar_in.setDuration(400);
			bar_in.setAnimationListener(listener);
			navbarContainer.startAnimation(bar_in);
			
			if (hasText) {
				bar_in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
				bar_in.setDuration(400);
				bottomBar.startAnimation(bar_in);
			}
		} else {
			animating = true;
			Animation.AnimationListener listener = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {}
				@Override
				public void onAnimationRepeat(Animation anim) {}
				@Override
				public void onAnimationEnd(Animation anim) {
					// Views are hidden only after the slide-out ends, so they stay visible while
					// moving; the null check skips this if the slideshow closed meanwhile.
					if (navbar != null) {
						navbar.setVisibility(View.GONE);
						if (hasText) bottomBar.setVisibility(View.GONE);
						animating = false;
						tapIndicator.setImageDrawable(collapsed);
						
						// Zero-length animation to avoid flicker after sliding out.
						TranslateAnimation anim2 = new TranslateAnimation(0, 0, 0, 0);
						anim2.setDuration(1);
						navbarContainer.startAnimation(anim2);
					}
				}
			};

			Animation bar_out = new TranslateAnimation(0, 0, 0, -navbar.getMeasuredHeight());
			bar_out.setDuration(400);
			bar_out.setAnimationListener(listener);
			navbarContainer.startAnimation(bar_out);
			
			if (hasText) {
				bar_out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
				bar_out.setDuration(400);
				bottomBar.startAnimation(bar_out);
			}
		}
	}
	
	@Override
	protected void resourcesDownloaded() {
		super.resourcesDownloaded();
		callUi();
	}

	@Override
	protected void onUi(Object... params) {
		collapsed = (Drawable)getAsyncState("icon_collapsed").value;
		expanded = (Drawable)getAsyncState("icon_expanded").value;
		
		// The indicator starts on the expanded icon, and from then on each toggle's end sets the
		// icon for the new state.
		tapIndicator.setImageDrawable(expanded);
		tapIndicator.setVisibility(View.VISIBLE);
		tapIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleViews();
			}
		});
	}
	
	public void showError(CacheResponse request) {
		// The title comes from the status code; a null title clears the title line instead of
		// showing an error.
		final String message = getErrorTitle(request.getStatusCode());
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				if (view != null) {	// Modal view is already closed?
					captionText.setVisibility(View.GONE);
					if (message == null) {
						titleText.setVisibility(View.GONE);
						titleText.setText("");
					} else {
						if (navbar.getVisibility() == View.VISIBLE)
							bottomBar.setVisibility(View.VISIBLE);
						titleText.setVisibility(View.VISIBLE);
						titleText.setText(Html.fromHtml(message));
					}
				}
			}
		});
	}

	public void setHeight(int height) {
		if (view != null) {	// Modal view is already closed?
			// The text area gets 40% of the given height in integer math, e.g. 1280 gives 512. The
			// height is set now, and the relayout is posted.
			view.findViewById(R.id.scroll_parent).getLayoutParams().height = height * 40 / 100;
			TroposphereActivity.handler.post(new Runnable() {
				public void run() {
					if (view != null) {	// Modal view is already closed?
						view.requestLayout();
						view.postInvalidate();
					}
				}
			});
		}
	}
	
	@Override
	public void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		// Nulling view makes each posted runnable's view check skip its work once the slideshow
		// has closed.
		resources = null;
		images = null;
		
		view = null;
		slideshowView = null;
		titleText = null;
		captionText = null;
		navbarText = null;
		bottomBar = null;
		navbar = null;
		tapIndicator = null;
		navbarContainer = null;
		// A slide cut short by closing must not hold off the next slideshow's taps.
		animating = false;
	}
}
