/*
 * Places banner ads in dockable layout slots and requests a full-screen interstitial, the
 * prestitial, on first navigation and on return from background. init reads config, registers
 * notification observers and installs this object as the manager's ad handler; handleJump then
 * takes the "meta.ad" description from each response and passes it to loadAd. loadAd schedules a
 * runnable that reuses or creates an AdContainer, which calls back through getAdView, refreshAd
 * and startLoad. Those methods merge tags from the ad data, environment campaign codes and
 * orientation into AdMob extras through createRequest. The fields prestitialJump and
 * prestitialAdTask, together with the activity's prestitial-allowed flag, decide when an
 * interstitial is requested.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AdContainer;

import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class GoogleAdsController extends Controller implements AdHandler<AdViewWrapper<AdView>> {

  /**
   * Last ad description read from a response; loadAd compares against it by identity to decide
   * whether the docked container can be reused.
   */
  private JSONObject data;

  /**
   * True when the current transition is modal; it selects which set of dockable slots the ad is
   * read from and written to.
   */
  private boolean modalMode;

  /**
   * Makes the first handleJump request a prestitial; showPrestitialAd clears it, so it fires at
   * most once per controller.
   */
  private boolean prestitialJump = true;
  /**
   * Both delays are held in milliseconds, converted from the config's seconds in init.
   */
  private int prestitialFirstLaunchAdDelay;
  private int prestitialAdDelay;

  private String adUnitPrefix;
  private JSONObject prestitial;

  /**
   * Pending delayed prestitial; while it is non-null handleJump does not schedule another one.
   */
  private PrestitialAdTask prestitialAdTask;

  public GoogleAdsController(NavigationManager navManager) {
    super(navManager);
  }

  @Override
  public void init() throws Exception {
    this.prestitial = Config.getJSONObject(getAddress("prestitial"));
    // The activity flag is cleared after an interstitial is shown, so the launch that follows
    // skips its prestitial once and re-enables it for next time.
    if (!TroposphereActivity.getActivity().isPrestitialAllowed()) {
      prestitialJump = false;
      TroposphereActivity.getActivity().setPrestitialAllowed(true);
    }

    if (prestitial == null || prestitial.isEmpty()) {
      prestitialJump = false;
    }

    // Config values are seconds: a value of 5 becomes 5000 ms, and an absent key gives 0.
    this.prestitialFirstLaunchAdDelay = Config.opt(getAddress("prestitial.first_launch_prestitial_delay"), 0) * 1000;
    this.prestitialAdDelay = Config.opt(getAddress("prestitial.ad_delay"), 0) * 1000;
    this.adUnitPrefix = Config.getString(getAddress("ad_unit_prefix"));

    // The third argument names the method of this class to call, so renaming
    // showPrestitialAfterReturn, cancelPrestitialTask, load or hide needs the matching string
    // changed too.
    NotificationCenter.addObserver(this, "app.launch_from_background", "showPrestitialAfterReturn");
    NotificationCenter.addObserver(this, "app.exit_to_background", "cancelPrestitialTask");
    NotificationCenter.addObserver(this, "google_ads.load", "load");
    NotificationCenter.addObserver(this, "google_ads.hide", "hide");
    Utils.refreshCountryCode();
    manager.setAdHandler(this);
  }

  @Override
  public boolean handleJump(CacheResponse response) {

    // A prestitial already waiting for its delay is not requested again.
    if (prestitialJump && prestitialAdTask == null) {
      showPrestitialAdDelayed();
    }

    if (!isErrorResponse(response)) {
      HashMap<String, Object> resources = response.getResources();
      if (resources != null) {
        // Reset before reading so a response without an ad does not keep the previous modal flag.
        this.modalMode = false;
        this.data = (JSONObject) Utils.getFromMap("meta.ad", resources);
        if (this.data != null) {
          this.modalMode = (Utils.getFromMap("transition.type", response.state) == LayoutManager.TRANSITION_TYPE.MODAL);
          loadAd(this.data);
        }
      }
    }
    return false;
  }

  /**
   * With extras, the merge goes into a deep copy so this.data stays unchanged; since the copy is
   * not identical to this.data, loadAd builds a new container instead of reusing the docked one.
   */
  public void load(NotificationCenter.AppMessage appMessage) {
    if (appMessage.extra == null) {
      loadAd(this.data);
    } else {
      JSONObject adData = Utils.deepCopy(this.data);
      Utils.merge(adData, appMessage.extra);
      loadAd(adData);
    }
  }

  public void hide() {
    this.manager.getLayoutManager().clearDockableViews();
  }

  /**
   * Any position other than "top" docks at the bottom, and the work runs 800 ms later on the
   * activity handler.
   */
  private void loadAd(JSONObject data) {
    if (data == null) return;

    final String positionString = (String) data.get("position");
    if (positionString == null) return;

    final JSONObject adData = data;
    final LayoutManager.DOCKABLE_POSITION position = positionString.equals("top") ? LayoutManager.DOCKABLE_POSITION.TOP : LayoutManager.DOCKABLE_POSITION.BOTTOM;

    TroposphereActivity.handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // If we are loading the main ad then try to reuse it.
        AdContainer ad = null;
        // Only the stored description itself, not an equal copy, may reuse the existing docked
        // view.
        if (adData == GoogleAdsController.this.data) {
          ad = (AdContainer) GoogleAdsController.this.manager.getLayoutManager().getDockableView(position, GoogleAdsController.this.modalMode);
        }

        if (ad == null) {
          ad = new AdContainer(TroposphereActivity.getActivity(), GoogleAdsController.this, adData);
          GoogleAdsController.this.manager.getLayoutManager().setDockableView(ad, position, GoogleAdsController.this.modalMode);
        } else {
          ad.requestAd();
        }

        // Override refresh_time config with JSON data.
        Integer refreshTime = (Integer) adData.get("refresh_time");
        if (refreshTime != null) {
          ad.setRefreshInterval(refreshTime);
        }
      }
    }, 800);
  }

  public void showPrestitialAfterReturn() {
    Utils.refreshCountryCode();

    // If the last return already showed an interstitial the flag is false; this return only
    // re-enables it, so the next return shows one again.
    if (TroposphereActivity.getActivity().isPrestitialAllowed()) {
      showPrestitialAdDelayed();
    }
    else {
      TroposphereActivity.getActivity().setPrestitialAllowed(true);
    }
  }

  /**
   * A queued task cannot be removed here, so it is flagged to do nothing when the handler runs it.
   */
  public void cancelPrestitialTask() {
    if (prestitialAdTask != null) {
      prestitialAdTask.cancel();
    }
    prestitialAdTask = null;
  }

  /**
   * A delay of zero or less shows the prestitial at once and stores no task.
   */
  private void showPrestitialAdDelayed() {
    if (Utils.isLoggingEnabled()) {
      Logger.logf(TAG, "requesting prestitial delayed by %dms", this.prestitialAdDelay);
    }

    if (this.prestitialAdDelay > 0) {
      this.prestitialAdTask = new PrestitialAdTask();
      TroposphereActivity.handler.postDelayed(prestitialAdTask, this.prestitialAdDelay);
    } else {
      showPrestitialAd();
    }
  }

  private void showPrestitialAd() {
    // Cleared before any check, so a prestitial skipped for login, WiFi or timing is not retried
    // on later jumps.
    prestitialJump = false;
    if (prestitial == null) return;
    
    // If login is required, check if the user is logged in and only show the ad if they are logged in.
    Environment env = Environment.getInstance();
    if (!env.optBoolean("login_required", false) || env.optBoolean("is_logged_in", false)) {
      // Unless Wifi is explicitly not required, check that it's connected before showing the ad.
      if ((prestitial.containsKey("require_wifi") ? !((Boolean) prestitial.get("require_wifi")) : false) || Utils.isWiFiConnected()) {
        final String adUnitId = prestitial.optString("ad_unit");
        if (adUnitId != null) {
          long firstRun = env.optLong("first_run", 0);
          // With first_run at time T and a first-launch delay of 86400 s, no interstitial is
          // requested before T + 86400000 ms; an absent first_run of 0 lets any delay pass.
          if (System.currentTimeMillis() >= this.prestitialFirstLaunchAdDelay + firstRun) {
            JSONObject tags = new JSONObject();
            if (prestitial.containsKey("tags")) {
              tags.putAll(prestitial.getJSONObject("tags"));
            }

            // Environment tags are added after the config tags and override equal keys, and CPN is
            // set last so it overrides both.
            JSONObject envTags = (JSONObject) Environment.getInstance().search("google_ads.tags");
            if (envTags != null) {
              tags.putAll(envTags);
            }

            // Add campaign codes if available
            Object codesFromPastYears = Environment.getInstance().search(String.format("%s.codes_from_past_year", "campaign"));
            if (codesFromPastYears != null) {
              tags.put("CPN", codesFromPastYears);
            }

            final AdRequest adRequest = createRequest(tags);

            TroposphereActivity.handler.post(new Runnable() {
              @Override
              public void run() {
                final InterstitialAd interstitialAd = new InterstitialAd(TroposphereActivity.getActivity());
                interstitialAd.setAdUnitId(adUnitId);
                interstitialAd.setAdListener(new AdListener() {
                  public void onAdLoaded() {
                    // After a shown interstitial the activity flag is cleared, which makes the
                    // next launch or return skip its prestitial.
                    if (interstitialAd.isLoaded()) {
                      interstitialAd.show();
                      TroposphereActivity.getActivity().setPrestitialAllowed(false);
                    }
                  }
                });
                interstitialAd.loadAd(adRequest);
              }
            });
          }
        }
      }
    }
  }

  /**
   * A suffix wins over a full unit: prefix "/p/" with suffix "home" gives "/p/home"; with neither
   * key the bare prefix is used.
   */
  private String getUnit(HashMap<String, Object> metadata) {
    String unit = null;
    String suffix = (String) metadata.get("ad_unit_suffix");
    if (suffix != null) {
      unit = this.adUnitPrefix + suffix;
    } else {
      unit = (String) metadata.get("ad_unit");
      if (unit == null) {
        unit = this.adUnitPrefix;
      }
    }
    return unit;
  }

  @Override
  public AdViewWrapper<AdView> getAdView(JSONObject data, AdLoadListener owner, int layoutWidthPx) {
    AdViewWrapper<AdView> result = null;
    if (data != null) {
      // Preset widths are compared in density-independent pixels, so the layout width is converted
      // first.
      int layoutWidthDpx = Utils.px2dpx(layoutWidthPx);

      String adUnitId = getUnit(data);
      if (adUnitId == null) return null;

      JSONObject tags = new JSONObject();
      if (data.containsKey("tags")) {
        tags.putAll(data.getJSONObject("tags"));
      }

      // Add campaign codes if available
      Object codesFromPastYears = Utils.getFromMap("campaign.codes_from_past_year", Environment.getInstance());
      if (codesFromPastYears != null) {
        tags.put("CPN", codesFromPastYears);
      }

      // Unlike the prestitial path, environment tags are merged after CPN here, so an environment
      // CPN overrides the campaign codes.
      JSONObject envTags = (JSONObject) Utils.getFromMap("google_ads.tags", Environment.getInstance());
      if (envTags != null) {
        tags.putAll(envTags);
      }

      // Add the current screen orientation to the tags
      tags.put("orientation", Environment.getInstance().get("orientation"));

      // recover presets size or compute best display size
      AdViewSize adSize = (AdViewSize) data.get("size");
      if (adSize == null) {
        JSONArray sizes = data.optJSONArray("sizes");
        if (sizes == null || sizes.isEmpty()) return null;

        int sz = sizes.size();
        for (int i = 0; i < sz; i++) {
          // An entry without an "x" or with non-numeric parts throws here.
          String[] dimension = sizes.getString(i).split("x");
          int width = Integer.parseInt(dimension[0]);
          if (width <= layoutWidthDpx) {
            // pick the widest size that fits, then the tallest of that width
            int height = Integer.parseInt(dimension[1]);
            // For a 400 dp layout and sizes ["320x50", "320x100", "468x60"], 468 is too wide and
            // 320x100 is chosen as the tallest at width 320.
            if (adSize == null || width > adSize.width || (adSize.width == width && adSize.height < height)) {
              adSize = new AdViewSize(width, height);
            }
          }
        }
      }

      // Returns null when every listed width exceeds the layout.
      if (adSize == null) return null;

      // Create ad view
      AdView adView = new AdView(TroposphereActivity.getActivity());
      adView.setAdSize(new AdSize(adSize.width, adSize.height));
      Logger.logf(TAG, "AdSize, maxPx: %d, maxDpx: %d, requestedSize: %s", layoutWidthPx, layoutWidthDpx, adView.getAdSize());

      adView.setAdUnitId(adUnitId);
      // The view starts hidden.
      adView.setVisibility(AdView.GONE);

      // Without an owner no listener is set, so load success or failure is not reported to anyone.
      if (owner != null) {
        adView.setAdListener(new Listener(owner));
      }

      AdRequest adRequest = createRequest(tags);
      adView.loadAd(adRequest);

      result = new AdViewWrapper<AdView>(adView);
    }
    return result;
  }

  /**
   * Builds the same tags as getAdView from plain maps, but only reloads when an owner is given;
   * the request is stored in the wrapper so startLoad can issue it again.
   */
  @Override
  public void refreshAd(AdViewWrapper<AdView> adWrapper, JSONObject data, AdLoadListener owner) {
    if (data == null || adWrapper == null) return;

    HashMap<String, Object> tags = new HashMap<String, Object>();
    if (data.containsKey("tags")) {
      tags.putAll((HashMap) data.get("tags"));
    }

    Object codesFromPastYears = Utils.getFromMap("campaign.codes_from_past_year", Environment.getInstance());
    if (codesFromPastYears != null) {
      tags.put("CPN", codesFromPastYears);
    }

    HashMap<String, Object> envTags = (HashMap) Utils.getFromMap("google_ads.tags", Environment.getInstance());
    if (envTags != null) {
      tags.putAll(envTags);
    }

    // Add the current screen orientation to the tags
    tags.put("orientation", Environment.getInstance().get("orientation"));

    if (owner != null) {
      adWrapper.getAdView().setAdListener(new Listener(owner));
      AdRequest adRequest = createRequest(tags);
      adWrapper.setParams(adRequest);
      adWrapper.getAdView().loadAd(adRequest);
    }
  }

  /**
   * Every tag value is sent as its string form; a null value is stored as a null string, and an
   * empty map adds no extras.
   */
  private AdRequest createRequest(HashMap<String, Object> tags) {
    AdRequest.Builder builder = new AdRequest.Builder();
    if (tags != null && !tags.isEmpty())  {
      Bundle bundle = new Bundle();
      for (String key : tags.keySet()) {
        Object value = tags.get(key);
        if (value == null) {
          bundle.putString(key, (String)value);
        } else {
          bundle.putString(key, value.toString());
        }
      }
      AdMobExtras extras = new AdMobExtras(bundle);
      builder.addNetworkExtras(extras);
    }
    return builder.build();
  }

  @Override
  public void destroyAdView(AdViewWrapper<AdView> adWrapper) {
    if (adWrapper != null) {
      adWrapper.getAdView().destroy();
    }
  }

  @Override
  public void startLoad(AdViewWrapper<AdView> adWrapper) {
    Object[] params = adWrapper.getParams();

    // A wrapper with no stored params is left unloaded.
    if (params == null || params.length == 0) return;

    AdRequest adRequest = (AdRequest) params[0];
    adWrapper.getAdView().loadAd(adRequest);
  }

  /**
   * Forwards AdMob load results to the container that owns the view.
   */
  private class Listener extends AdListener {

    private AdLoadListener adLoadListener;

    public Listener(AdLoadListener adLoadListener) {
      this.adLoadListener = adLoadListener;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
      super.onAdFailedToLoad(errorCode);
      adLoadListener.onAdLoadFail();
    }

    @Override
    public void onAdLoaded() {
      super.onAdLoaded();
      adLoadListener.onAdLoadSuccess();
    }
  }

  @Override
  public AdViewSize getBigAdSize() {
    // Fixed 728x90 size reported to callers as the big ad size.
    return new AdViewSize(728, 90);
  }

  /**
   * Cancellation is a flag checked when the handler runs the task, not removal from the queue.
   */
  private class PrestitialAdTask implements Runnable {
    private boolean cancelled;

    public void run() {
      if (!cancelled) {
        showPrestitialAd();
      }
    }

    public void cancel() {
      cancelled = true;
    }
  }
}
