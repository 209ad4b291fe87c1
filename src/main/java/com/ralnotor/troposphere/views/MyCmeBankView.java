package com.ralnotor.troposphere.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.ralnotor.troposphere.core.controllers.MyCmeBankController;

/**
 * Certificate bank modal: the form page, the provider page (nav bar over the list) and the credit
 * type page, one shown at a time. Links of every pane go to the controller's processUrl.
 */
public class MyCmeBankView extends ViewAnimator {
	private static final int FORM = 0;
	private static final int PROVIDER = 1;
	private static final int CREDIT_TYPE = 2;

	private final HtmlView formHtml;
	private final HtmlView providerNavbar;
	private final HtmlView providerHtml;
	private final HtmlView creditTypeHtml;

	public MyCmeBankView(Context context, MyCmeBankController controller) {
		super(context);
		formHtml = new HtmlView(context).setController(controller);
		addView(formHtml);

		LinearLayout provider = new LinearLayout(context);
		provider.setOrientation(LinearLayout.VERTICAL);
		providerNavbar = new HtmlView(context).setController(controller);
		providerNavbar.setScrollEnabled(false);
		provider.addView(providerNavbar, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		providerHtml = new HtmlView(context).setController(controller);
		provider.addView(providerHtml, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(provider);

		creditTypeHtml = new HtmlView(context).setController(controller);
		addView(creditTypeHtml);
	}

	public HtmlView getFormHtml() {
		return formHtml;
	}

	public HtmlView getProviderNavbar() {
		return providerNavbar;
	}

	public HtmlView getProviderHtml() {
		return providerHtml;
	}

	public HtmlView getCreditTypeHtml() {
		return creditTypeHtml;
	}

	public void showProviderView() {
		setDisplayedChild(PROVIDER);
	}

	public void showCreditTypeView() {
		setDisplayedChild(CREDIT_TYPE);
	}

	/** Returns to the form page. */
	public void goBack() {
		setDisplayedChild(FORM);
	}

	/** True while the provider or credit type page is shown. */
	public boolean canGoBack() {
		return getDisplayedChild() != FORM;
	}
}
