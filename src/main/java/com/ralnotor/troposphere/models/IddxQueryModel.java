/*
 * Opens a read-only SQLite database of criteria and diseases, and fills a list adapter with the
 * diseases that match the criteria the user has selected. The adapter owns both the selection and
 * the current rows. Each toggle makes it rerun the model's query and swap in fresh lists before
 * notifying the list. The model and the adapter point at each other, so an existing adapter passed
 * to the second constructor is rebound to the new database and keeps its selection. Its rows stay
 * those of the old query until reload runs.
 */
package com.ralnotor.troposphere.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The IDDx database: criteria(id, group_name, name), diseases(id, name) and
 * disease_criteria(disease_id, criterion_id). The adapter lists the diseases having every selected
 * criterion; it keeps the selection, so a model opened on a new file can take it over.
 */
public class IddxQueryModel {
	private final SQLiteDatabase db;
	private final DiseaseAdapter adapter;

	public IddxQueryModel(String dbPath) {
		this(dbPath, null);
	}

	public IddxQueryModel(String dbPath, BaseAdapter reused) {
		db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		// The cast assumes the reused adapter was created by this class; any other BaseAdapter
		// throws ClassCastException here.
		adapter = reused == null ? new DiseaseAdapter() : (DiseaseAdapter) reused;
		// Rebinding here makes every later reload or toggle query this database instead of the one
		// the adapter came from.
		adapter.model = this;
	}

	public DiseaseAdapter getAdapter() {
		return adapter;
	}

	public void close() {
		db.close();
	}

	/** Criterion id to name for one group, ordered by name. */
	public LinkedHashMap<Integer, String> getCriteria(String group) {
		// The LinkedHashMap keeps the cursor's name order; a group with no criteria gives an empty
		// map.
		LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
		Cursor c = db.rawQuery("SELECT id, name FROM criteria WHERE group_name = ? ORDER BY name", new String[] {group});
		try {
			while (c.moveToNext()) {
				result.put(c.getInt(0), c.getString(1));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Fills ids and names in parallel, ordered by disease name. With no selection, every disease
	 * is listed. Otherwise a disease qualifies only when its number of matching disease_criteria
	 * rows equals the number of selected criteria. For example, selecting 3 and 7 binds
	 * {"3","7","2"}: a disease linked to both counts 2 and passes, while one linked only to 3
	 * counts 1 and is dropped.
	 */
	private void query(Set<Integer> selected, ArrayList<Integer> ids, ArrayList<String> names) {
		String sql = "SELECT id, name FROM diseases";
		// There is one placeholder per selected criterion plus a last one for the required count,
		// and no arguments at all when nothing is selected.
		String[] args = new String[selected.size() + (selected.isEmpty() ? 0 : 1)];
		if (!selected.isEmpty()) {
			StringBuilder marks = new StringBuilder();
			int i = 0;
			for (Integer id : selected) {
				marks.append(i == 0 ? "?" : ",?");
				args[i++] = id.toString();
			}
			// rawQuery binds only strings, so the count is passed as text and cast back to an
			// integer in the SQL.
			args[i] = String.valueOf(selected.size());
			sql += " WHERE id IN (SELECT disease_id FROM disease_criteria WHERE criterion_id IN (" + marks
					+ ") GROUP BY disease_id HAVING COUNT(*) = CAST(? AS INTEGER))";
		}
		Cursor c = db.rawQuery(sql + " ORDER BY name", args);
		try {
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
				names.add(c.getString(1));
			}
		} finally {
			c.close();
		}
	}

	public static class DiseaseAdapter extends BaseAdapter {
		/** Shown at the right of each row when set. */
		public Drawable icon;
		private IddxQueryModel model;
		private final Set<Integer> selected = new HashSet<Integer>();
		private ArrayList<Integer> ids = new ArrayList<Integer>();
		private ArrayList<String> names = new ArrayList<String>();

		public boolean isSelected(int criterionId) {
			return selected.contains(criterionId);
		}

		/** Selects or unselects a criterion and lists the matching diseases again. */
		public void toggle(int criterionId) {
			// remove returns false when the id is absent, so this one call flips its membership.
			if (!selected.remove(criterionId)) {
				selected.add(criterionId);
			}
			reload();
		}

		public void reload() {
			// Fresh lists are filled and then swapped in, so if the query throws, the adapter
			// keeps its previous rows.
			ArrayList<Integer> newIds = new ArrayList<Integer>();
			ArrayList<String> newNames = new ArrayList<String>();
			model.query(selected, newIds, newNames);
			ids = newIds;
			names = newNames;
			notifyDataSetChanged();
		}

		public int getCount() {
			return ids.size();
		}

		public Object getItem(int position) {
			return names.get(position);
		}

		/** The disease id. */
		public long getItemId(int position) {
			// Returns the disease id, widened from int, so list click handlers receive it as the
			// row id.
			return ids.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; padding, gravity and minimum height are set only
			// on newly made rows.
			TextView view = (TextView) convertView;
			if (view == null) {
				view = new TextView(parent.getContext());
				view.setPadding(Utils.dp2px(10), 0, Utils.dp2px(10), 0);
				view.setGravity(Gravity.CENTER_VERTICAL);
				view.setMinHeight(Utils.dp2px(44));
			}
			view.setText(names.get(position));
			// The drawable is set on every bind, so a recycled row always shows the current icon.
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, Utils.copyDrawable(icon), null);
			return view;
		}
	}
}
