// Stand-in for the AATKit ad SDK: no ad server is reached. It keeps the state the extension sets,
// static like the real SDK, and fills ad requests only in test mode, from the first enabled network
// that the vendor consent (if any) allows; callbacks go to the delegate at once.
package com.taltator.addapptr;

import android.app.Activity;
import android.app.Application;

import com.taltator.addapptr.ad.VASTAdData;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AATKit {
  public interface Delegate {
    void aatkitHaveAd(int placementId);

    void aatkitNoAd(int placementId);

    void aatkitPauseForAd(int placementId);

    void aatkitResumeAfterAd(int placementId);

    void aatkitShowingEmpty(int placementId);

    void aatkitUserEarnedIncentive(int placementId);

    void aatkitObtainedAdRules(boolean fromTheServer);

    void aatkitUnknownBundleId();

    void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerView);

    void aatkitHaveVASTAd(int placementId, VASTAdData data);
  }

  static class Placement {
    final PlacementSize size;
    final boolean rewarded;
    final BannerPlacementLayout view;
    boolean hasAd;
    boolean autoReload;
    int autoReloadSeconds;
    int contentGravity;
    Map<String, List<String>> targetingInfo;

    Placement(PlacementSize size, boolean rewarded, BannerPlacementLayout view) {
      this.size = size;
      this.rewarded = rewarded;
      this.view = view;
    }
  }

  /** Null until init. */
  static AATKitConfiguration configuration;
  static Activity resumedActivity;
  /** A placement's id is its index here. */
  static final List<Placement> placements = new ArrayList<>();
  static final Set<AdNetwork> disabledNetworks = EnumSet.noneOf(AdNetwork.class);
  static final Set<AdNetwork> keywordTargetingNetworks = EnumSet.noneOf(AdNetwork.class);
  static Map<String, List<String>> targetingInfo;
  static boolean debugScreenEnabled;

  public static void init(Application application, Delegate delegate) {
    init(application, delegate, 0);
  }

  public static void init(Application application, Delegate delegate, int testModeAccountId) {
    AATKitConfiguration configuration = new AATKitConfiguration(application);
    configuration.setDelegate(delegate);
    configuration.setTestModeAccountId(testModeAccountId);
    init(configuration);
  }

  public static void init(
      Application application, Delegate delegate, boolean shouldCacheRules, String initialRules) {
    AATKitConfiguration configuration = new AATKitConfiguration(application);
    configuration.setDelegate(delegate);
    configuration.setShouldCacheRules(shouldCacheRules);
    configuration.setInitialRules(initialRules);
    init(configuration);
  }

  public static void init(AATKitConfiguration configuration) {
    AATKit.configuration = configuration;
    if (configuration.initialRules != null && !configuration.initialRules.isEmpty()) {
      configuration.delegate.aatkitObtainedAdRules(false);
    }
  }

  public static boolean isInitialized() {
    return configuration != null;
  }

  public static String getVersion() {
    // A fixed string here, whereas the real SDK reports its own build's version.
    return "3.0.0-standin";
  }

  public static void reconfigure(AATKitRuntimeConfiguration runtimeConfiguration) {
    // Only consentRequired and useGeoLocation are copied here, while the real SDK applies the
    // whole runtime configuration.
    configuration.setConsentRequired(runtimeConfiguration.consentRequired);
    configuration.setUseGeoLocation(runtimeConfiguration.useGeoLocation);
  }

  public static void onActivityResume(Activity activity) {
    resumedActivity = activity;
  }

  public static void onActivityPause(Activity activity) {
    resumedActivity = null;
  }

  public static void enableDebugScreen() {
    debugScreenEnabled = true;
  }

  public static void disableDebugScreen() {
    debugScreenEnabled = false;
  }

  public static void setNetworkEnabled(AdNetwork network, boolean enabled) {
    if (enabled) disabledNetworks.remove(network);
    else disabledNetworks.add(network);
  }

  public static boolean isNetworkEnabled(AdNetwork network) {
    return !disabledNetworks.contains(network);
  }

  public static void addAdNetworkForKeywordTargeting(AdNetwork network) {
    keywordTargetingNetworks.add(network);
  }

  public static void removeAdNetworkForKeywordTargeting(AdNetwork network) {
    keywordTargetingNetworks.remove(network);
  }

  public static void setTargetingInfo(Map<String, List<String>> info) {
    targetingInfo = info;
  }

  public static void setTargetingInfo(int placementId, Map<String, List<String>> info) {
    placements.get(placementId).targetingInfo = info;
  }

  public static int createPlacement(String name, PlacementSize size) {
    boolean hasView = size != PlacementSize.Fullscreen && size != PlacementSize.MultiSizeBanner;
    return addPlacement(
        new Placement(
            size, false, hasView ? new BannerPlacementLayout(configuration.application) : null));
  }

  public static int createRewardedVideoPlacement(String name) {
    return addPlacement(new Placement(PlacementSize.Fullscreen, true, null));
  }

  private static int addPlacement(Placement placement) {
    placements.add(placement);
    return placements.size() - 1;
  }

  public static BannerPlacementLayout getPlacementView(int placementId) {
    return placements.get(placementId).view;
  }

  public static void setPlacementContentGravity(int placementId, int gravity) {
    placements.get(placementId).contentGravity = gravity;
  }

  public static boolean hasAdForPlacement(int placementId) {
    return placements.get(placementId).hasAd;
  }

  public static boolean reloadPlacement(int placementId) {
    return reloadPlacement(placementId, false);
  }

  /** Answers whether a request was made: none while an unused ad is held and force is off. */
  public static boolean reloadPlacement(int placementId, boolean force) {
    Placement placement = placements.get(placementId);
    if (placement.hasAd && !force) return false;
    Delegate delegate = configuration.delegate;
    placement.hasAd = fillingNetwork() != null;
    if (!placement.hasAd) {
      delegate.aatkitNoAd(placementId);
      if (placement.size != PlacementSize.Fullscreen) delegate.aatkitShowingEmpty(placementId);
    } else if (placement.size == PlacementSize.MultiSizeBanner) {
      delegate.aatkitHaveAdForPlacementWithBannerView(
          placementId, new BannerPlacementLayout(configuration.application));
    } else {
      delegate.aatkitHaveAd(placementId);
    }
    return true;
  }

  /** The network that fills a request, or null: only test mode fills, within the vendor consent. */
  private static AdNetwork fillingNetwork() {
    if (configuration.testModeAccountId == 0) return null;
    VendorConsent vendorConsent =
        configuration.consent instanceof VendorConsent ? (VendorConsent) configuration.consent : null;
    if (vendorConsent != null && vendorConsent.getConsentForAddapptr() == NonIABConsent.WITHHELD) {
      return null;
    }
    for (AdNetwork network : AdNetwork.values()) {
      if (isNetworkEnabled(network)
          && (vendorConsent == null
              || vendorConsent.getConsentForNetwork(network) == NonIABConsent.OBTAINED)) {
        return network;
      }
    }
    return null;
  }

  /** Shows a loaded fullscreen or rewarded ad, which uses it up. */
  public static boolean showPlacement(int placementId) {
    Placement placement = placements.get(placementId);
    if (placement.size != PlacementSize.Fullscreen || !placement.hasAd) return false;
    Delegate delegate = configuration.delegate;
    delegate.aatkitPauseForAd(placementId);
    if (placement.rewarded) delegate.aatkitUserEarnedIncentive(placementId);
    delegate.aatkitResumeAfterAd(placementId);
    placement.hasAd = false;
    return true;
  }

  public static void startPlacementAutoReload(int placementId) {
    startPlacementAutoReload(placementId, placements.get(placementId).autoReloadSeconds);
  }

  /** Switches autoreload on and loads at once. */
  public static void startPlacementAutoReload(int placementId, int seconds) {
    Placement placement = placements.get(placementId);
    placement.autoReload = true;
    placement.autoReloadSeconds = seconds;
    reloadPlacement(placementId, true);
  }

  public static void stopPlacementAutoReload(int placementId) {
    placements.get(placementId).autoReload = false;
  }
}
