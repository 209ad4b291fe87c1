/*
 * Opens the system share chooser when an app.share message arrives, sharing its url as plain text
 * with an optional title in front. init reads the localized chooser title and binds the annotated
 * handler to NotificationCenter. The intent is built and started in a Runnable posted to
 * TroposphereActivity's handler. Page jumps are never handled here.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Intent;
import android.text.TextUtils;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

@TroposphereController
public class ShareActionsController extends Controller {
    private String chooserTitle;

    public ShareActionsController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() throws Exception {
        // Chooser title comes from the config label for sharing on Android.
        chooserTitle = Config.getString(getAddress("lang.label.android_share_with"));
        NotificationCenter.bind(this);
    }

    @NotificationMethod(messages = "app.share")
    public void onAppShare(NotificationCenter.AppMessage message) {
        final String url = (String) message.extra.get("url");
        // The optional title goes before the URL in the shared text.
        final String title = (String) message.extra.get("title");

        // The message extras are read first; the intent is built and started inside the posted
        // Runnable.
        TroposphereActivity.handler.post(new Runnable() {

            @Override
            public void run() {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // E.g. title T and url U give T U; an empty or null title shares U alone.
                sendIntent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(title) ? url : String.format("%s %s", title, url));
                sendIntent.setType("text/plain");
                // Prestitials are turned off before the chooser is started.
                TroposphereActivity.getActivity().setPrestitialAllowed(false);
                TroposphereActivity.getActivity().startActivity(Intent.createChooser(sendIntent, chooserTitle));
            }
        });
    }

    @Override
    public boolean handleJump(CacheResponse response) {
        // Returns false for every jump, taking no part in jump handling.
        return false;
    }
}
