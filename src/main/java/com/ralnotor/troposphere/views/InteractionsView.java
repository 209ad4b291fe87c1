/*
 * Builds the interactions screen as a drug picker stacked over an HtmlView inside an
 * IndicatorContainer, and setViewType shows one of the two. Tapping a listed drug adds it once to
 * the picked rows, and tapping a picked row removes it. The search button is enabled while a drug
 * is picked; it builds a fragment URL from the current response and the picked names and hands it
 * to the controller. setData keeps the data for getInxSearch and fills the list only in the drug
 * view.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.controllers.InteractionsController;
import com.ralnotor.troposphere.core.controllers.InteractionsController.InteractionViewType;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.proto.InxSearch;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * Drug interactions screen. DRUGS: the data's drugs to pick from, the picked ones (tap to drop)
 * and a button that opens #SearchInteractions?names=a|b. SEARCH and RESULTS: the HtmlView the
 * controller renders into.
 */
public class InteractionsView {
	private final InteractionsController controller;
	private final IndicatorContainer container;
	private final HtmlView htmlView;
	private final LinearLayout drugsPane;
	private final LinearLayout picked;
	private final Button searchButton;
	private final ListView drugList;
	/**
	 * Names in the order picked, without duplicates; they are joined into the search URL.
	 */
	private final ArrayList<String> pickedNames = new ArrayList<String>();
	private InteractionViewType viewType;
	private CacheResponse response;
	private JSONObject data;
	private Drawable deleteIcon;

	public InteractionsView(final InteractionsController controller) {
		this.controller = controller;
		Context context = TroposphereActivity.getActivity();
		container = new IndicatorContainer(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		drugsPane = new LinearLayout(context);
		drugsPane.setOrientation(LinearLayout.VERTICAL);
		picked = new LinearLayout(context);
		picked.setOrientation(LinearLayout.VERTICAL);
		drugsPane.addView(picked);
		searchButton = new Button(context);
		searchButton.setText("Find interactions");
		searchButton.setEnabled(false);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
		drugsPane.addView(searchButton);
		drugList = new ListView(context);
		drugList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick((String) parent.getItemAtPosition(position));
			}
		});
		drugsPane.addView(drugList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(drugsPane, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		htmlView = new HtmlView(controller);
		root.addView(htmlView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		container.addView(root);
		htmlView.setHasIndicator(true);
		container.showIndicator();
	}

	public IndicatorContainer getView() {
		return container;
	}

	public HtmlView getHtmlView() {
		return htmlView;
	}

	public void setViewType(InteractionViewType type) {
		viewType = type;
		final boolean drugs = type == InteractionViewType.DRUGS;
		// Only the visibility change is posted, so setData can read the new type at once.
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				drugsPane.setVisibility(drugs ? View.VISIBLE : View.GONE);
				htmlView.setVisibility(drugs ? View.GONE : View.VISIBLE);
			}
		});
	}

	public void setResponse(CacheResponse response) {
		this.response = response;
	}

	/** The data_link response; in the DRUGS view its drugs are listed. */
	public void setData(CacheResponse dataResponse) {
		data = dataResponse.getResources();
		// For the other view types the data is kept for getInxSearch, but nothing is listed and
		// the spinner is left as it is.
		if (viewType != InteractionViewType.DRUGS) {
			return;
		}
		final Drawable delete = drawable("deleteIcon");
		final Drawable result = drawable("resultIcon");
		// The drugs are copied into a new list on the calling thread; ArrayAdapter shows each
		// element's toString.
		final ArrayList<Object> drugs = new ArrayList<Object>(data.getJSONArray("drugs"));
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				// deleteIcon and the views are changed only in this runnable on the UI thread.
				deleteIcon = delete;
				searchButton.setCompoundDrawablesWithIntrinsicBounds(result, null, null, null);
				drugList.setAdapter(new ArrayAdapter<Object>(container.getContext(), android.R.layout.simple_list_item_1, drugs));
				container.hideIndicator();
			}
		});
	}

	public InxSearch getInxSearch() {
		return new InxSearch(data);
	}

	/** Keeps the html scroll position in the jump state, where the controller restores it from. */
	public void saveState() {
		if (response != null) {
			response.state.put("html_scroll", htmlView.getScrollY());
		}
	}

	private Drawable drawable(String name) {
		HashMap<String, AsynchronousController.AsyncState> states = controller.getAsyncStates();
		AsynchronousController.AsyncState state = states == null ? null : states.get(name);
		return state != null && state.value instanceof Drawable ? (Drawable) state.value : null;
	}

	private void pick(final String name) {
		// A drug that is already picked is ignored, so tapping it twice still gives one row.
		if (pickedNames.contains(name)) {
			return;
		}
		pickedNames.add(name);
		final TextView row = new TextView(picked.getContext());
		row.setText(name);
		row.setMinHeight(Utils.dp2px(44));
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(Utils.dp2px(10), 0, Utils.dp2px(10), 0);
		// The delete icon goes on the row's right through Utils.copyDrawable.
		row.setCompoundDrawablesWithIntrinsicBounds(null, null, Utils.copyDrawable(deleteIcon), null);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickedNames.remove(name);
				picked.removeView(row);
				// Removing the last pick disables the button again; e.g. picking A and B and then
				// dropping both leaves it off.
				searchButton.setEnabled(!pickedNames.isEmpty());
			}
		});
		picked.addView(row);
		searchButton.setEnabled(true);
	}

	private void search() {
		// The response URL goes through Utils.removeFragment before the search fragment is added;
		// picks A then B give names set to A|B, passed through Utils.encode.
		String url = Utils.removeFragment(response.getURL()) + "#" + InteractionsController.FRAGMENT_SEARCH_INTERACTIONS
				+ "?names=" + Utils.encode(Utils.join(pickedNames, "|"));
		// The URL is handed to the controller's processUrl rather than loaded here.
		controller.processUrl(url);
	}
}
