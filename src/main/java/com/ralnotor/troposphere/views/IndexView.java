/*
 * Shows an index screen as an optional HtmlView header, a search field and a list, all inside an
 * IndicatorContainer. The controller supplies row styling through resourcesDownloaded, items
 * through setData and a last-viewed adapter through setLastViewed. Each of these paths ends in
 * filter, which switches the list between the last-viewed adapter and the internal ItemsAdapter.
 * Typing saves the text to the controller, refilters, and reports a non-empty search with no hits
 * through noResults.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.controllers.IndexController;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jsonmap.JSONObject;

/**
 * Index screen: optional header html, a search field and the list of index items. With an empty
 * search the last viewed pages are listed when there are any.
 */
public class IndexView extends IndicatorContainer {
	public final ListView items;
	private final IndexController controller;
	private final LinearLayout header;
	private final HtmlView htmlView;
	private final EditText search;
	private final ItemsAdapter adapter = new ItemsAdapter();
	/**
	 * Replaced as a whole on the UI thread by setData; filter reads it there.
	 */
	private List<JSONObject> all = new ArrayList<JSONObject>();
	private BaseAdapter lastViewed;
	/**
	 * Defaults to showing the keyboard when the view is attached; the controller may turn this off
	 * before attaching.
	 */
	private boolean showKeyboardOnAttach = true;
	private boolean hasHtml;
	/**
	 * Set by cancel and never cleared; it stops saving and the no-results report, while filtering
	 * still runs.
	 */
	private boolean cancelled;

	public IndexView(IndexController controller) {
		super(TroposphereActivity.getActivity());
		this.controller = controller;
		Context context = getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		htmlView = new HtmlView(controller);
		htmlView.setVisibility(View.GONE);
		header.addView(htmlView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		search = new EditText(context);
		search.setSingleLine(true);
		search.setHint("Search");
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				// Text set through search() also arrives here, so it is saved too unless the view
				// is cancelled.
				if (!cancelled) {
					IndexView.this.controller.saveSearchText(s.toString());
				}
				filter(true);
			}
		});
		header.addView(search);
		root.addView(header);
		items = new ListView(context);
		items.setOnItemClickListener(controller);
		root.addView(items, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		addView(root);
		// Keeps the search field from taking focus by itself when the keyboard is not wanted.
		setFocusableInTouchMode(true);
		showIndicator();
	}

	public IndicatorContainer getView() {
		return this;
	}

	public void setShowKeyboardOnAttach(boolean show) {
		showKeyboardOnAttach = show;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (showKeyboardOnAttach) {
			search.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
		} else {
			// The container, made focusable in touch mode by the constructor, takes focus instead
			// of the field, so no keyboard opens.
			requestFocus();
		}
	}

	public void setHasHtml(boolean hasHtml) {
		this.hasHtml = hasHtml;
		htmlView.setVisibility(hasHtml ? View.VISIBLE : View.GONE);
	}

	public boolean hasHtml() {
		return hasHtml;
	}

	public HtmlView getHtmlView() {
		return htmlView;
	}

	/**
	 * Returns the row style (color, background, typeface, height) read from the page's "row"
	 * entry; "height" is the text size in pixels. Page and header backgrounds are applied on the UI
	 * thread.
	 */
	public HashMap<String, Object> resourcesDownloaded(JSONObject resources, IndexController controller) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		String color = (String) Utils.getFromMap("row.color", resources);
		// A missing row.color falls back to black.
		row.put("color", Utils.string2color(color == null ? "#000000" : color));
		Object size = Utils.getFromMap("row.font_size", resources);
		// The value goes through Utils.dp2px; a missing or non-numeric font_size uses 16.
		row.put("height", Utils.dp2px(size instanceof Number ? ((Number) size).floatValue() : 16));
		row.put("typeface", Utils.getFont((String) Utils.getFromMap("row.font", resources)));
		row.put("background", drawable(controller, "row.background.image"));
		final Drawable background = drawable(controller, "background.image");
		final Drawable headerBackground = drawable(controller, "header.background.image");
		// Only the view changes go through the handler; the row map is built and returned on the
		// calling thread.
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				// A background is applied only when its image was found; otherwise the current
				// background stays.
				if (background != null) {
					Utils.setBackground(IndexView.this, background);
				}
				if (headerBackground != null) {
					Utils.setBackground(header, headerBackground);
				}
			}
		});
		// getView applies this style only when it creates a new TextView, so rows made before this
		// call keep their earlier look.
		adapter.rowData = row;
		return row;
	}

	private static Drawable drawable(AsynchronousController<?> controller, String name) {
		HashMap<String, AsynchronousController.AsyncState> states = controller.getAsyncStates();
		AsynchronousController.AsyncState state = states == null ? null : states.get(name);
		return state != null && state.value instanceof Drawable ? (Drawable) state.value : null;
	}

	/**
	 * The data is a JSON array of items: {"title", "url" (or "u"), "type"}; a missing type is
	 * defaultType.
	 */
	public void setData(CacheResponse data, SparseArray<Drawable> itemTypes, int defaultType) {
		// Parsing runs on the calling thread; only the list swap and the filtering are posted.
		final List<JSONObject> list = Utils.json2list(data.getStringValue()).toJSONList();
		adapter.icons = itemTypes;
		adapter.defaultType = defaultType;
		TroposphereActivity.handler.post(new Runnable() {
			public void run() {
				all = list;
				filter(false);
			}
		});
	}

	public void setLastViewed(BaseAdapter lastViewed) {
		this.lastViewed = lastViewed;
		// Refilters so that an empty search switches to the new last-viewed list at once.
		filter(false);
	}

	public void search(String text) {
		search.setText(text);
		// Moves the cursor after the text; setText has already fired the watcher.
		search.setSelection(search.getText().length());
	}

	public String getSearchText() {
		return search.getText().toString();
	}

	public void cancel() {
		cancelled = true;
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	private void filter(boolean typed) {
		// Matching ignores case and surrounding spaces; e.g. "  Heart " becomes "heart", which
		// matches the title "Heart failure".
		String text = getSearchText().trim().toLowerCase(Locale.ROOT);
		// The last-viewed list is used only for an empty search and only if it has rows; otherwise
		// an empty search lists all items.
		if (text.length() == 0 && lastViewed != null && lastViewed.getCount() > 0) {
			items.setAdapter(lastViewed);
			return;
		}
		adapter.shown.clear();
		for (JSONObject item : all) {
			if (item.optString("title", "").toLowerCase(Locale.ROOT).contains(text)) {
				adapter.shown.add(item);
			}
		}
		// Switching back from the last-viewed list needs setAdapter; when this adapter is already
		// shown, a change notice is enough.
		if (items.getAdapter() != adapter) {
			items.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// noResults fires only for typed changes, not for refilters from setData or setLastViewed,
		// and only while not cancelled.
		if (typed && !cancelled && text.length() > 0 && adapter.shown.isEmpty()) {
			controller.noResults();
		}
	}

	/**
	 * Holds the filtered items plus the style and icons the view pushes into it; row ids are
	 * positions.
	 */
	private static class ItemsAdapter extends BaseAdapter {
		final ArrayList<JSONObject> shown = new ArrayList<JSONObject>();
		HashMap<String, Object> rowData;
		SparseArray<Drawable> icons;
		int defaultType;

		public int getCount() {
			return shown.size();
		}

		public Object getItem(int position) {
			return shown.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = (TextView) convertView;
			if (view == null) {
				view = new TextView(parent.getContext());
				view.setPadding(Utils.dp2px(10), 0, 0, 0);
				view.setGravity(Gravity.CENTER_VERTICAL);
				view.setMinHeight(Utils.dp2px(44));
				view.setCompoundDrawablePadding(Utils.dp2px(10));
				if (rowData != null) {
					// The color and height entries are Integers, as resourcesDownloaded stores
					// them; height is a pixel text size.
					view.setTextColor(((Integer) rowData.get("color")).intValue());
					Utils.setBackground(view, (Drawable) rowData.get("background"));
					view.setTypeface((Typeface) rowData.get("typeface"));
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((Integer) rowData.get("height")).intValue());
				}
			}
			JSONObject item = shown.get(position);
			// Titles may carry HTML markup, which is rendered rather than shown as tags.
			view.setText(Html.fromHtml(item.optString("title", "")));
			// An item without a type uses defaultType; a type with no icon, or no icon table,
			// leaves the row without one.
			Drawable icon = icons == null ? null : icons.get(item.optInt("type", defaultType));
			// Setting the drawables on every call clears an icon left on a recycled row.
			view.setCompoundDrawablesWithIntrinsicBounds(Utils.copyDrawable(icon), null, null, null);
			return view;
		}
	}
}
