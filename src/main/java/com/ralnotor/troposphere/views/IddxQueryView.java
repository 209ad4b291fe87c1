/*
 * Builds the IDDx query screen as a criteria list beside or above a results list, depending on
 * whether the device is a tablet. The controller feeds it in three separate steps:
 * setCriteriaNames gives group names, setQueryModel gives the model with its criteria and disease
 * adapter, and resourcesDownloaded gives images. Each step calls showCriteria, which draws only
 * once both names and model are present. Selection state lives in the model's adapter, which each
 * value row toggles.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.controllers.IddxQueryController;
import com.ralnotor.troposphere.models.IddxQueryModel;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * IDDx query screen: the criteria groups named by the page's search_criteria.groups ("A|B", group
 * names as stored in the database) with their values, and the diseases matching the chosen values.
 * Tapping a value toggles it; tapping a disease jumps to it.
 */
public class IddxQueryView {
	private final IddxQueryController controller;
	private final IndicatorContainer container;
	private final LinearLayout criteriaPane;
	private final LinearLayout resultsPane;
	private final TextView resultsTitle;
	private final ListView results;
	private String title;
	private String[] groups;
	private IddxQueryModel model;
	/**
	 * Set once in resourcesDownloaded and never reset, so shouldLoadResources is true only until
	 * the first download has been applied.
	 */
	private boolean resourcesLoaded;
	private Drawable barBackground, selectedIcon;

	public IddxQueryView(final IddxQueryController controller) {
		this.controller = controller;
		Context context = TroposphereActivity.getActivity();
		container = new IndicatorContainer(context);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(Utils.isTablet() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		criteriaPane = new LinearLayout(context);
		criteriaPane.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(criteriaPane);
		resultsPane = new LinearLayout(context);
		resultsPane.setOrientation(LinearLayout.VERTICAL);
		resultsTitle = header(context, "Results");
		resultsPane.addView(resultsTitle);
		results = new ListView(context);
		results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id from the model's adapter is passed on as the disease id.
				controller.jumpToDisease((int) id);
			}
		});
		resultsPane.addView(results, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		boolean tablet = Utils.isTablet();
		// Both panes get weight 1 with zero size along the root's orientation, so they split the
		// screen equally: widths on tablets, heights on phones.
		root.addView(scroll, new LinearLayout.LayoutParams(tablet ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, tablet ? ViewGroup.LayoutParams.MATCH_PARENT : 0, 1));
		root.addView(resultsPane, new LinearLayout.LayoutParams(tablet ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, tablet ? ViewGroup.LayoutParams.MATCH_PARENT : 0, 1));
		container.addView(root);
		container.showIndicator();
	}

	public IndicatorContainer getView() {
		return container;
	}

	/** The title comes from the URL's "title" parameter. */
	public void processUrl(String url) {
		String urlTitle = Utils.decodeParamFromUrl(url, "title");
		// A URL without a title parameter gives the title IDDx.
		title = urlTitle == null ? "IDDx" : urlTitle;
	}

	public String getTitle() {
		return title;
	}

	public void setCriteriaNames(JSONObject resources) {
		String names = (String) Utils.getFromMap("search_criteria.groups", resources);
		// A value such as "A|B" becomes {"A", "B"}; the brackets make | literal because split
		// takes a regex, and a missing value gives no groups.
		groups = names == null ? new String[0] : names.split("[|]");
		Object resultsLabel = Utils.getFromMap("results.title", resources);
		// Only a string replaces the default "Results" label; a missing or non-string value keeps
		// it.
		if (resultsLabel instanceof String) {
			resultsTitle.setText((String) resultsLabel);
		}
		showCriteria();
	}

	public boolean shouldLoadResources() {
		return !resourcesLoaded;
	}

	/** Called from a worker thread; the screen is filled on the UI thread. */
	public void setQueryModel(IddxQueryModel model) {
		this.model = model;
		// The field is written at once, but the adapter and views are touched only inside the
		// posted runnable.
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				// Reads the field, not the parameter, so if a newer model was set before this
				// runs, the newer one is shown.
				IddxQueryModel.DiseaseAdapter adapter = IddxQueryView.this.model.getAdapter();
				adapter.reload();
				// The adapter is installed on the first model or when the model returns a
				// different adapter; otherwise the reload above serves the one already in place.
				if (results.getAdapter() != adapter) {
					results.setAdapter(adapter);
				}
				showCriteria();
			}
		});
	}

	/** Applies the downloaded images; runs on the UI thread. */
	public void resourcesDownloaded() {
		barBackground = drawable("background");
		selectedIcon = drawable("search_criteria.criteria_selected_icon");
		Utils.setBackground(criteriaPane, drawable("search_criteria.table_list_background"));
		Utils.setBackground(results, drawable("results.background"));
		Utils.setBackground(resultsTitle, barBackground);
		if (Utils.isTablet()) {
			Utils.setBackground((View) criteriaPane.getParent(), drawable("tablet_pane_background.left"));
			Utils.setBackground(resultsPane, drawable("tablet_pane_background.right"));
		}
		if (model != null) {
			// Skipped when no model has arrived yet, since the icon is stored on the model's
			// adapter.
			model.getAdapter().icon = drawable("results.disclosure");
			model.getAdapter().notifyDataSetChanged();
		}
		resourcesLoaded = true;
		// Rebuilds the rows so they pick up selectedIcon.
		showCriteria();
	}

	/**
	 * Returns the named async value only when it is a Drawable; a missing state table, a missing
	 * entry or any other value type gives null.
	 */
	private Drawable drawable(String name) {
		HashMap<String, AsynchronousController.AsyncState> states = controller.getAsyncStates();
		AsynchronousController.AsyncState state = states == null ? null : states.get(name);
		return state != null && state.value instanceof Drawable ? (Drawable) state.value : null;
	}

	private TextView header(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setPadding(Utils.dp2px(10), Utils.dp2px(4), 0, Utils.dp2px(4));
		Utils.setBackground(view, barBackground);
		return view;
	}

	/** One header per group with a row for each of its values; needs the names and the model. */
	private void showCriteria() {
		// Whichever of setCriteriaNames and setQueryModel runs last is the call that draws the
		// pane.
		if (groups == null || model == null) {
			return;
		}
		criteriaPane.removeAllViews();
		final Context context = criteriaPane.getContext();
		final IddxQueryModel.DiseaseAdapter adapter = model.getAdapter();
		for (String group : groups) {
			criteriaPane.addView(header(context, group));
			for (Map.Entry<Integer, String> criterion : model.getCriteria(group).entrySet()) {
				final int id = criterion.getKey();
				final TextView row = new TextView(context);
				row.setText(criterion.getValue());
				row.setMinHeight(Utils.dp2px(44));
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(Utils.dp2px(20), 0, Utils.dp2px(10), 0);
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// After the toggle the row is re-marked from the adapter, so its look
						// follows the adapter's state.
						adapter.toggle(id);
						mark(row, adapter.isSelected(id));
					}
				});
				// Marking at creation keeps selections held in the adapter across rebuilds.
				mark(row, adapter.isSelected(id));
				criteriaPane.addView(row);
			}
		}
	}

	private void mark(TextView row, boolean selected) {
		row.setSelected(selected);
		// The icon goes on the right through Utils.copyDrawable; deselected rows show none.
		row.setCompoundDrawablesWithIntrinsicBounds(null, null, selected ? Utils.copyDrawable(selectedIcon) : null, null);
	}
}
