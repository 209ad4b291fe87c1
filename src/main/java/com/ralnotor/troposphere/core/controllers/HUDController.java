/*
 * Downloads the images listed under the config's "images" key and shows HUD messages that use
 * them. init starts the downloads; when the batch finishes, resourcesDownloaded stores each result
 * under its config key, and the "show" action looks an image up by that key. A failed request
 * still counts toward completion and sets retry, so the next handleJump downloads the whole set
 * again.
 */
package com.ralnotor.troposphere.core.controllers;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.util.HashMap;

import org.jsonmap.JSONObject;

@TroposphereController
public class HUDController extends AsynchronousController<View> {

  private HashMap<String, Drawable> images;
  /**
   * Set when any image request fails; consumed by the next handleJump.
   */
  private boolean retry;

  public HUDController(NavigationManager navManager) {
    super(navManager);
  }

  @Override
  protected void init() throws Exception {
    this.images = new HashMap<String, Drawable>();
    downloadImages();
  }

  @Override
  public boolean handleJump(CacheResponse response) {
    if (retry) {
      downloadImages();
      retry = false;
    }
    return false;
  }

  private void downloadImages() {
    // Calls the parent directly because this class's own override does nothing.
    super.cancelDownloadingResources();
    JSONObject imageConfig = Config.opt(getAddress("images"), null);

    if (imageConfig != null && !imageConfig.isEmpty()) {
      for (String key : imageConfig.keySet()) {
        String url = Utils.getAlternativeResourceUrl(imageConfig.get(key));
        addAsynchronousRequest(url, key);
      }
      downloadAdditionalResources();
    }
  }

  @Override
  protected void resourcesDownloaded() {
    super.resourcesDownloaded();
    JSONObject imageConfig = Config.opt(getAddress("images"), null);

    if (imageConfig != null && !imageConfig.isEmpty()) {
      for (String key : imageConfig.keySet()) {
        this.images.put(key, (Drawable)(getAsyncState(key).value));
      }
    }
  }

  /**
   * Left empty so outside calls cannot stop image downloads; internal restarts go through super.
   */
  @Override
  public synchronized void cancelDownloadingResources() {
    //Suppresses parent's method.
  }

  @Override
  public void requestFailed(CacheResponse response) {
    // Counting a failure as finished lets resourcesDownloaded still run once every request has
    // ended.
    finishedTasksCount++;
    if (finishedTasksCount == totalTasksCount) {
      resourcesDownloaded();
    }
    retry = true;
  }

  @Override
  public boolean handleAction(String action, JSONObject params) {
    boolean result = false;

    switch (action) {
      // An image key that is unknown or not yet downloaded gives a null drawable; any other action
      // returns false.
      case "show":
        String text = params.optString("text", null);
        String image = params.optString("image", null);
        String details = params.optString("details", null);

        Drawable drawable = null;
        if (image != null) {
          drawable = this.images.get(image);
        }

        manager.getLayoutManager().showHudMessage(drawable, text, details);
        result = true;
        break;
    }

    return result;
  }
}
