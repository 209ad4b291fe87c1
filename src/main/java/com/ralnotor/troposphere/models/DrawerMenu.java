/*
 * Turns a JSON menu description into the rows of a navigation drawer list, and on tablets adds one
 * extra row at the end for a background-update view. The constructor reads the items and fonts,
 * then asks the web cache for every distinct icon URL. Each success or failure lowers a shared
 * pending counter. When the counter reaches zero, the icons are built into per-item drawables on
 * the constructor thread's handler and the list is redrawn. Clicks select a row, close the drawer
 * and navigate, while notification messages can change badges or the selection from elsewhere.
 */
package com.ralnotor.troposphere.models;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.AsyncRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.views.BackgroundUpdateView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class DrawerMenu extends BaseAdapter implements WebCache.AsyncRequestListener, AdapterView.OnItemClickListener {

    private static final int VIEW_TYPE_ITEM              = 0;
    private static final int VIEW_TYPE_BACKGROUND_UPDATE = 1;

    private final JSONArray items;
    private final Font font;
    private final Font badgeFont;
    private final Drawable badgeDrawable;
    private final Handler handler;
    private final NavigationManager navigationManager;
    private final DrawerLayout drawerLayout;
    /**
     * Downloaded drawables keyed by URL. It exists only from getImages until createIcons finishes,
     * and stays null when no item has an icon URL.
     */
    private HashMap<String, Drawable> iconsByUrl;
    /**
     * Parallel to selectedIcons and indexed by item position. Both stay null until createIcons
     * fills them together, so getView checks only this one.
     */
    private ArrayList<Drawable> statefulIcons;
    private ArrayList<Drawable> selectedIcons;
    private BackgroundUpdateView backgroundUpdateView;
    /**
     * A row position rather than a JSON id; -1 means no row is selected.
     */
    private int selectedItemId = -1;
    /**
     * The number of items, plus one on tablets for the background-update row.
     */
    private int count;
    /**
     * Icon requests still outstanding; both requestFinished and requestFailed decrement it.
     */
    private int iconCount;

    public DrawerMenu(JSONObject menu, NavigationManager manager, DrawerLayout drawerLayout) {
        items = menu.getJSONArray("items");
        font = new Font(menu.getJSONObject("android_font"), false);
        badgeFont = new Font(Config.opt("basement_menu.badge.android_font", (JSONObject) null), false);

        count = items.size();
        // Tablets get an extra row for the background update view
        if (Utils.isTablet()) {
            ++count;
        }

        handler = new Handler();
        navigationManager = manager;
        this.drawerLayout = drawerLayout;

        badgeDrawable = Utils.getBadgeDrawable(Config.getColor("basement_menu.badge.background_color"), Utils.dp2px(8.0F));

        getImages();

        NotificationCenter.bind(this);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, which stay stable only because the items array is never
        // reordered.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disables the trailing background-update row, so the list never delivers clicks for it to
        // onItemClick.
        return position < items.size();
    }

    @Override
    public int getViewTypeCount() {
        // Keeping two view types stops the list from recycling an item row into the background
        // slot or the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position < items.size()) ? VIEW_TYPE_ITEM : VIEW_TYPE_BACKGROUND_UPDATE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (getItemViewType(position) == VIEW_TYPE_BACKGROUND_UPDATE) {
            // Ignores convertView and always returns the same lazily created instance.
            view = getBackgroundUpdateView();
        } else {
            view = convertView;
            if (view == null) {
                view = TroposphereActivity.getActivity().getLayoutInflater().inflate(R.layout.drawer_menu_item, parent, false);
                ViewHolder viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder)view.getTag();
            JSONObject item = items.getJSONObject(position);
            viewHolder.title.setText(item.getString("label"));

            boolean selected = position == selectedItemId;
            // Until icons are loaded, rows show only text and badge.
            if (statefulIcons != null) {
                if (selected) {
                    // A selected row shows its selected drawable permanently, while other rows get
                    // the state list, which shows that drawable only while pressed.
                    viewHolder.icon.setImageDrawable(selectedIcons.get(position));
                } else {
                    viewHolder.icon.setImageDrawable(statefulIcons.get(position));
                }
            }

            // A missing key or an empty string hides the badge.
            String badgeText = item.optString("badge", null);
            if (TextUtils.isEmpty(badgeText)) {
                viewHolder.badge.setVisibility(View.GONE);
            } else {
                viewHolder.badge.setVisibility(View.VISIBLE);
                viewHolder.badge.setText(badgeText);
            }

            // The typeface was already applied in ViewHolder; only the color depends on selection,
            // so it is reapplied on every bind.
            font.setFontColor(viewHolder.title, selected);
        }
        return view;
    }

    private View getBackgroundUpdateView() {
        if (backgroundUpdateView == null) {
            backgroundUpdateView = new BackgroundUpdateView(TroposphereActivity.getActivity());
            backgroundUpdateView.setDrawer(drawerLayout);
            backgroundUpdateView.setManager(navigationManager);
        }
        return backgroundUpdateView;
    }

    public void setSelectedItemId(int itemId) {
        selectedItemId = itemId;
        notifyDataSetChanged();
    }

    private void getImages() {
        // A sorted set removes duplicate URLs, so a shared icon is requested once. For example,
        // three items with the same normal icon and one selected icon give two requests and
        // iconCount 2.
        TreeSet<String> urls = new TreeSet<String>();
        for (int i = 0, n = items.size(); i < n; i++) {
            JSONObject item = items.getJSONObject(i);

            String urlString = Utils.getAlternativeResourceUrl(item.opt("icon_image"), null);
            if (urlString != null) urls.add(urlString);

            urlString = Utils.getAlternativeResourceUrl(item.opt("icon_image_selected"), null);
            if (urlString != null) urls.add(urlString);
        }

        if (!urls.isEmpty()) {
            iconCount = urls.size();
            iconsByUrl = new HashMap<String, Drawable>(iconCount);

            WebCache wc = WebCache.getInstance();
            for (String url : urls) {
                wc.get(new AsyncRequest(url, this));
            }
        }
    }

    @Override
    public void requestFinished(CacheResponse response) {
        Drawable icon = Utils.getDrawable(response);
        // Only successes are stored; a URL that failed has no entry, and createIcons then falls
        // back to a placeholder.
        iconsByUrl.put(response.getURL(), icon);

        // Only the last response schedules createIcons, and the work is posted to the handler
        // instead of running inside the callback. With two requests where one fails, the counter
        // goes 2, 1, 0 and createIcons runs once.
        if (--iconCount <= 0) handler.post(new Runnable() {
            @Override
            public void run() {
                createIcons();
            }
        });
    }

    @Override
    public void requestFailed(CacheResponse response) {
        if (--iconCount <= 0) handler.post(new Runnable() {
            @Override
            public void run() {
                createIcons();
            }
        });
    }

    @Override
    public void requestCancelled() {
    }


    private void createIcons() {
        // Transparent placeholder for items whose normal icon is missing or failed to load.
        ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);

        int itemCount = items.size();
        statefulIcons = new ArrayList<Drawable>(itemCount);
        selectedIcons = new ArrayList<Drawable>(itemCount);

        for (int i = 0; i < itemCount; i++) {
            JSONObject item = items.getJSONObject(i);
            StateListDrawable statefulIcon = new StateListDrawable();
            statefulIcon.setDither(true);
            statefulIcons.add(statefulIcon);

            Drawable normalState = null;
            String urlString = Utils.getAlternativeResourceUrl(item.opt("icon_image"), null);
            if (urlString != null) {
                normalState = iconsByUrl.get(urlString);
            }

            if (normalState == null) {
                // newDrawable gives each item its own instance, so rows that share a URL do not
                // share drawable state.
                normalState = transparent.getConstantState().newDrawable();
            } else {
                normalState = normalState.getConstantState().newDrawable();
            }

            Drawable selectedState = null;
            urlString = Utils.getAlternativeResourceUrl(item.opt("icon_image_selected"), null);
            if (urlString != null) {
                selectedState = iconsByUrl.get(urlString);
            }

            if (selectedState == null) {
                // Without its own selected icon, an item shows a copy of its normal icon when
                // selected or pressed.
                selectedState = normalState.getConstantState().newDrawable();
            } else {
                selectedState = selectedState.getConstantState().newDrawable();
            }

            // StateListDrawable uses the first state set that matches, and the empty set matches
            // everything, so the pressed entry must be added before it.
            statefulIcon.addState(new int[] { android.R.attr.state_pressed }, selectedState);
            statefulIcon.addState(new int[0], normalState);
            selectedIcons.add(selectedState);
        }

        notifyDataSetChanged();
        // Dropping the map releases the downloaded originals; only the per-item copies remain.
        iconsByUrl.clear();
        iconsByUrl = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selection and drawer closing happen before navigation. The label is broadcast last so
        // listeners see the finished choice.
        setSelectedItemId(position);
        drawerLayout.closeDrawers();
        JSONObject item = items.getJSONObject(position);
        navigationManager.handleUrl(Utils.getAlternativeResourceUrl(item.get("jump_url")));
        NotificationCenter.postNotification("basement_menu.select_item", "item_label", item.getString("label"));
    }

    @NotificationMethod(messages="basement_menu.set_badge")
    public void setBadge(NotificationCenter.AppMessage message) {
        // Only the first item whose name matches gets the badge text. With no match nothing
        // changes, but the refresh is still posted.
        String itemName = (String)message.extra.get("item_name");
        String text = (String)message.extra.get("text");
        for (int i = 0; i < items.size(); ++i) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("name").equals(itemName)) {
                item.put("badge", text);
                break;
            }
        }
        // The refresh goes through the activity's handler instead of being called directly from
        // the message.
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @NotificationMethod(messages="history.channel_changed")
    public void onHistoryChannelChange(NotificationCenter.AppMessage msg) {
        String channel = (String)msg.extra.get("channel");

        // A channel that matches no item name leaves the previous selection in place. This path
        // does not broadcast a select_item notification.
        for (int i = 0; i < items.size(); ++i) {
            if (items.getJSONObject(i).getString("name").equals(channel)) {
                selectedItemId = i;
                break;
            }
        }

        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Holds a row's child views so that binding a row does not search the view tree again.
     */
    private class ViewHolder {
        public ImageView icon;
        public TextView title, badge;

        public ViewHolder(View view) {
            icon = (ImageView)view.findViewById(R.id.left_icon);
            title = (TextView)view.findViewById(R.id.title);
            badge = (TextView)view.findViewById(R.id.badge);
            // Each row gets its own copy of the shared badge background.
            Utils.setBackground(badge, Utils.copyDrawable(badgeDrawable));

            font.setFont(title);
            badgeFont.setFont(badge);
        }
    }
}
