package com.ralnotor.troposphere.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;

import java.text.DateFormat;
import java.util.Date;

/**
 * The tablet drawer's last row: the time of the last update, refreshed whenever it is shown.
 */
public class BackgroundUpdateView extends TextView {

    private DrawerLayout drawer;
    private NavigationManager manager;

    public BackgroundUpdateView(Context context) {
        super(context);
        int padding = Utils.dp2px(16);
        setPadding(padding, padding, padding, padding);
    }

    public void setDrawer(DrawerLayout drawer) {
        this.drawer = drawer;
    }

    public void setManager(NavigationManager manager) {
        this.manager = manager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        String time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(Utils.getLastUpdateTime()));
        setText("Last update: " + time);
    }
}
