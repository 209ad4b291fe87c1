package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.controllers.MyCmeCertificateController;

import java.util.ArrayList;

/**
 * Certificate screen: a nav bar over either the HTML pane or the rendered certificate pages, with
 * a loading indicator over the content.
 */
public class MyCmeCertificateView extends LinearLayout {
	private final HtmlView navbar;
	private final HtmlView html;
	private final IndicatorContainer content;
	private final ScrollView pagesScroll;
	private final LinearLayout pages;

	public MyCmeCertificateView(Context context, MyCmeCertificateController controller) {
		super(context);
		setOrientation(VERTICAL);
		navbar = new HtmlView(context).setController(controller);
		navbar.setScrollEnabled(false);
		addView(navbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		content = new IndicatorContainer(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		html = new HtmlView(context).setController(controller);
		content.addView(html, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		pages = new LinearLayout(context);
		pages.setOrientation(VERTICAL);
		pages.setBackgroundColor(Color.WHITE);
		pagesScroll = new ScrollView(context);
		pagesScroll.addView(pages, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		pagesScroll.setVisibility(GONE);
		content.addView(pagesScroll, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The view starts loading, so the indicator is shown until the controller hides it.
		content.showIndicator();
	}

	public HtmlView getNavbar() {
		return navbar;
	}

	public HtmlView getHtml() {
		return html;
	}

	public void showIndicator() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				content.showIndicator();
			}
		});
	}

	public void hideIndicator() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				content.hideIndicator();
			}
		});
	}

	/** Shows the pages one under another, in a scroll view in place of the HTML pane. */
	public void renderCertificate(ArrayList<Bitmap> bitmaps) {
		pages.removeAllViews();
		for (Bitmap bitmap : bitmaps) {
			ImageView page = new ImageView(getContext());
			// Width fills the screen, and the height follows the page's aspect ratio.
			page.setAdjustViewBounds(true);
			page.setImageBitmap(bitmap);
			pages.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		html.setVisibility(GONE);
		pagesScroll.setVisibility(VISIBLE);
	}

	public void showHtmlView() {
		pagesScroll.setVisibility(GONE);
		html.setVisibility(VISIBLE);
	}

	private static void runOnMain(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			TroposphereActivity.handler.post(runnable);
		}
	}
}
