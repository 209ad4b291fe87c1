package com.ralnotor.troposphere.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;

import java.text.DateFormat;
import java.util.Date;

/**
 * The tablet drawer's last row: the time of the last update, refreshed whenever the drawer it is
 * in opens.
 */
public class BackgroundUpdateView extends TextView {

    public BackgroundUpdateView(Context context) {
        super(context);
        int padding = Utils.dp2px(16);
        setPadding(padding, padding, padding, padding);
    }

    public void setDrawer(DrawerLayout drawer) {
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                showLastUpdate();
            }
        });
    }

    /**
     * The row has no use for the manager the drawer hands it.
     */
    public void setManager(NavigationManager manager) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showLastUpdate();
    }

    private void showLastUpdate() {
        String time = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(Utils.getLastUpdateTime()));
        setText("Last update: " + time);
    }
}
