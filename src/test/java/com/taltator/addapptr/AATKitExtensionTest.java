/*
 * Tests AATKitExtension the way the AIR runtime uses it: by calling its functions by key with
 * FREObject arguments, against a Robolectric activity and the stub AATKit and AIR classes. Each
 * test checks one or more of four things: the static AATKit state, the status events gathered in
 * events, the messages logged under the extension's tag, and the views in the activity's content
 * FrameLayout. setUp must reset the static state first, because placement ids are list indexes and
 * a leftover configuration makes the next init a repeat. The stub context delivers events
 * synchronously, so the events list can be compared right after the calls that raised them.
 */
package com.taltator.addapptr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Drives the extension through getFunctions(), as the AIR runtime does. */
@RunWith(RobolectricTestRunner.class)
public class AATKitExtensionTest {
  private Activity activity;
  private AATKitExtension extension;
  private FREContext context;
  private Map<String, FREFunction> functions;
  /**
   * Each event is stored as "code:level", e.g. "aatkitHaveAd:f". JUnit makes a new instance for
   * each test, so the list starts empty in every test.
   */
  private final List<String> events = new ArrayList<>();

  @Before
  public void setUp() {
    // A null configuration makes AATKit.isInitialized false. Clearing placements restarts ids at
    // 0, which placements.get(0) and lastPlacement rely on.
    AATKit.configuration = null;
    AATKit.resumedActivity = null;
    AATKit.placements.clear();
    AATKit.disabledNetworks.clear();
    // Reset so that the init test can see the extension set the value.
    PluginVersioningTool.pluginInformation = null;
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    extension = new AATKitExtension();
    // Same order as the host: initialize, createContext, then the activity and the listener, and
    // only then the function map.
    extension.initialize();
    context = extension.createContext("");
    context.setActivity(activity);
    context.setStatusListener((code, level) -> events.add(code + ":" + level));
    functions = context.getFunctions();
  }

  /**
   * An unknown key gives null from the map and throws a NullPointerException, which fails the
   * test.
   */
  private FREObject call(String key, Object... args) {
    FREObject[] freArgs = new FREObject[args.length];
    for (int i = 0; i < args.length; i++) freArgs[i] = fre(args[i]);
    return functions.get(key).call(context, freArgs);
  }

  /**
   * Integer, Boolean and int[] map to their FREObject forms, with an int[] becoming an FREArray of
   * ints. Any other value is cast to String, so other types throw ClassCastException.
   */
  private static FREObject fre(Object value) {
    if (value instanceof Integer) return FREObject.newObject((Integer) value);
    if (value instanceof Boolean) return FREObject.newObject((Boolean) value);
    if (value instanceof int[]) {
      return new FREArray(Arrays.stream((int[]) value).mapToObj(FREObject::newObject).toArray(FREObject[]::new));
    }
    return FREObject.newObject((String) value);
  }

  /**
   * True only when a log line under AATKitExtension.TAG has exactly this message, as captured by
   * ShadowLog.
   */
  private boolean logged(String message) {
    return ShadowLog.getLogsForTag(AATKitExtension.TAG).stream().anyMatch(item -> item.msg.equals(message));
  }

  private FrameLayout content() {
    return activity.findViewById(android.R.id.content);
  }

  /**
   * The newest placement, since the stub appends. Throws IndexOutOfBoundsException when none was
   * created.
   */
  private AATKit.Placement lastPlacement() {
    return AATKit.placements.get(AATKit.placements.size() - 1);
  }

  /**
   * The other arguments stay fixed at "", "", false, false, true and false. The tests vary only
   * test mode, consent type, Ogury key, non-IAB index, AddApptr consent and the network index
   * list.
   */
  private void initWithConfiguration(int testModeId, int consentType, String oguryKey, int nonIAB, int forAddapptr, int[] networks) {
    call("initWithConfiguration", "", "", false, false, testModeId, true, false, consentType, oguryKey, nonIAB, forAddapptr, networks);
  }

  /**
   * Every nested FREFunction class must appear in the map under its simple name, and the map may
   * hold nothing else. A new function class that is not registered therefore fails here.
   */
  @Test
  public void getFunctionsHoldsEveryFunctionClassByItsName() {
    int count = 0;
    for (Class<?> type : AATKitExtension.class.getDeclaredClasses()) {
      if (!FREFunction.class.isAssignableFrom(type)) continue;
      count++;
      assertTrue(type.getSimpleName(), type.isInstance(functions.get(type.getSimpleName())));
    }
    assertEquals(count, functions.size());
  }

  /**
   * The second init (initWithTestMode) must leave the first configuration in place, so repeated
   * inits are ignored. init also resumes the current activity.
   */
  @Test
  public void initRegistersThePluginResumesAndIgnoresARepeat() {
    call("init");
    AATKitConfiguration first = AATKit.configuration;
    assertTrue(AATKit.isInitialized());
    assertEquals("Adobe 1.13.0", PluginVersioningTool.pluginInformation);
    assertSame(activity, AATKit.resumedActivity);

    call("initWithTestMode", 7);
    assertSame(first, AATKit.configuration);
  }

  /**
   * The stub's init fires aatkitObtainedAdRules(false) only for non-empty initial rules, so
   * "{rules}" yields exactly one event.
   */
  @Test
  public void initWithRulesCachingKeepsRulesAndReportsThem() {
    call("initWithRulesCaching", true, "{rules}");
    assertTrue(AATKit.configuration.shouldCacheRules);
    assertEquals("{rules}", AATKit.configuration.initialRules);
    assertEquals(Arrays.asList("aatkitObtainedAdRules:false"), events);
  }

  /**
   * Before init, reloadPlacement answers null and createPlacement adds nothing but logs the fatal
   * message.
   */
  @Test
  public void callsBeforeInitDoNothing() {
    assertNull(call("reloadPlacement", "b"));
    call("createPlacement", "b", 0);
    assertTrue(AATKit.placements.isEmpty());
    assertTrue(logged("Fatal error! aatkit is not initialized!"));
  }

  /**
   * Consent type 3 with network indexes 1 and 9 is expected to obtain ADMOB and FACEBOOK and to
   * withhold an unlisted network such as ADCOLONY. forAddapptr 1 gives OBTAINED.
   */
  @Test
  public void vendorConsentObtainsOnlyTheListedNetworks() {
    initWithConfiguration(1, 3, "", 0, 1, new int[] {1, 9});
    assertTrue(AATKit.configuration.consent instanceof VendorConsent);
    assertTrue(AATKit.configuration.consentRequired);
    assertEquals(NonIABConsent.OBTAINED, extension.getConsentForNetwork(AdNetwork.ADMOB));
    assertEquals(NonIABConsent.OBTAINED, extension.getConsentForNetwork(AdNetwork.FACEBOOK));
    assertEquals(NonIABConsent.WITHHELD, extension.getConsentForNetwork(AdNetwork.ADCOLONY));
    assertEquals(NonIABConsent.OBTAINED, extension.getConsentForAddapptr());
  }

  @Test
  public void simpleConsentMapsTheNonIABIndex() {
    NonIABConsent[] expected = {NonIABConsent.UNKNOWN, NonIABConsent.OBTAINED, NonIABConsent.WITHHELD, NonIABConsent.UNKNOWN};
    // The configuration is cleared on each pass because a second init would be ignored, as the
    // init test shows. Non-IAB indexes 0 to 3 map to UNKNOWN, OBTAINED, WITHHELD, UNKNOWN.
    for (int index = 0; index < expected.length; index++) {
      AATKit.configuration = null;
      initWithConfiguration(0, 2, "", index, 0, new int[0]);
      assertEquals(expected[index], ((SimpleConsent) AATKit.configuration.consent).consent);
    }
  }

  /**
   * Consent type 0 gives ManagedConsent. Five calls must produce exactly these four events in this
   * order, so one of the calls dispatches nothing.
   */
  @Test
  public void googleCMPNeedsUIThenShowsEditsAndPresents() {
    initWithConfiguration(0, 0, "", 0, 0, new int[0]);
    assertTrue(AATKit.configuration.consent instanceof ManagedConsent);
    call("showConsentDialogIfNeeded");
    call("showConsentDialogIfNeeded");
    call("editConsent");
    call("showConsentDialog");
    call("reloadConsent");
    assertEquals(
        Arrays.asList(
            "aatkitManagedConsentNeedsUserInterface:",
            "managedConsentCMPFinished:",
            "managedConsentCMPFinished:",
            "aatkitManagedConsentCompletion:"),
        events);
  }

  /**
   * Consent type 1 with an empty key: two calls yield one load failure and then two show failures,
   * each with level "Ogury".
   */
  @Test
  public void oguryCMPWithoutAssetKeyFailsToLoadAndToShow() {
    initWithConfiguration(0, 1, "", 0, 0, new int[0]);
    call("showConsentDialogIfNeeded");
    call("showConsentDialog");
    assertEquals(
        Arrays.asList(
            "managedConsentCMPFailedToLoad:Ogury",
            "managedConsentCMPFailedToShow:Ogury",
            "managedConsentCMPFailedToShow:Ogury"),
        events);
  }

  /**
   * The first two arguments are expected to land in consentRequired and useGeoLocation through the
   * stub's reconfigure.
   */
  @Test
  public void reconfigureAppliesConsentAndGeoLocation() {
    call("init");
    call("reconfigureUsingConfiguration", true, true, 0, false, 0);
    assertTrue(AATKit.configuration.consentRequired);
    assertTrue(AATKit.configuration.useGeoLocation);
  }

  /**
   * getVersion is logged only after setDebugEnabled. The shake flag toggles
   * AATKit.debugScreenEnabled both ways.
   */
  @Test
  public void debugLogAndDebugScreen() {
    call("init");
    call("getVersion");
    assertFalse(logged("getVersion"));
    call("setDebugEnabled");
    call("getVersion");
    assertTrue(logged("getVersion"));

    call("setDebugShakeEnabled", true);
    assertTrue(AATKit.debugScreenEnabled);
    call("setDebugShakeEnabled", false);
    assertFalse(AATKit.debugScreenEnabled);
  }

  /**
   * No init is done here, so getVersion works before init. The stub version "3.0.0-standin" is cut
   * at the first "-", which gives "1.13.0 (internal 3.0.0)".
   */
  @Test
  public void getVersionJoinsThePluginAndSdkVersions() {
    assertEquals("1.13.0 (internal " + AATKit.getVersion().split("-")[0] + ")", call("getVersion").getAsString());
  }

  /**
   * Each AATKitAdNetwork constant's position is its index, and its name must also exist in
   * AdNetwork, because valueOf throws otherwise. Index 1 disabled must leave index 2 enabled.
   */
  @Test
  public void networkIndexMapsToItsNetwork() {
    call("init");
    call("setNetworkEnabled", 1, false);
    assertFalse(call("isNetworkEnabled", 1).getAsBool());
    assertTrue(call("isNetworkEnabled", 2).getAsBool());
    AATKitExtension.AATKitAdNetwork[] indexes = AATKitExtension.AATKitAdNetwork.values();
    for (int i = 0; i < indexes.length; i++) {
      call("setNetworkEnabled", i, false);
      assertFalse(indexes[i].name(), AATKit.isNetworkEnabled(AdNetwork.valueOf(indexes[i].name())));
    }
  }

  /**
   * Codes 0 to 2 make banners that are attached at bottom centre. Codes 3 and 4 add no view, and 5
   * is rewarded, so the child count stays 3. Unknown code 99 falls back to a 320x53 banner and
   * adds a fourth view.
   */
  @Test
  public void createPlacementAttachesOnlyBanners() {
    call("initWithTestMode", 1);
    PlacementSize[] sizes = {PlacementSize.Banner320x53, PlacementSize.Banner768x90, PlacementSize.Banner300x250};
    for (int code = 0; code < sizes.length; code++) {
      call("createPlacement", "b" + code, code);
      assertEquals(sizes[code], lastPlacement().size);
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lastPlacement().view.getLayoutParams();
      assertSame(content(), lastPlacement().view.getParent());
      assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, params.gravity);
    }
    call("createPlacement", "f", 3);
    call("createPlacement", "m", 4);
    call("createPlacement", "r", 5);
    assertTrue(lastPlacement().rewarded);
    assertEquals(3, content().getChildCount());
    call("createPlacement", "other", 99);
    assertEquals(PlacementSize.Banner320x53, lastPlacement().size);
    assertEquals(4, content().getChildCount());
  }

  /**
   * Code 10 picks the banner size from the screen: the default Robolectric screen gives 320x53,
   * and the 1280dp-wide tablet below gives 768x90.
   */
  @Test
  public void autoBannerOnASmallScreenIs320x53() {
    call("init");
    call("createPlacement", "auto", 10);
    assertEquals(PlacementSize.Banner320x53, lastPlacement().size);
    assertEquals(1, content().getChildCount());
  }

  @Test
  @Config(qualifiers = "w1280dp-h800dp")
  public void autoBannerOnATabletIs768x90() {
    call("init");
    call("createPlacement", "auto", 10);
    assertEquals(PlacementSize.Banner768x90, lastPlacement().size);
  }

  /**
   * In test mode, startPlacementAutoReload also loads at once. Removing the view must turn
   * autoreload off, and adding it back must turn it on again because it had been started.
   */
  @Test
  public void removeAndAddViewStopAndRestartFlaggedAutoReload() {
    call("initWithTestMode", 1);
    call("createPlacement", "b", 0);
    call("startPlacementAutoReload", "b");
    AATKit.Placement banner = lastPlacement();
    call("removePlacementFromView", "b");
    assertEquals(0, content().getChildCount());
    assertFalse(banner.autoReload);
    call("addPlacementToView", "b");
    assertSame(content(), banner.view.getParent());
    assertTrue(banner.autoReload);
  }

  /**
   * Ids 0 to 2 follow creation order. Deactivation stops only the placement started without
   * seconds; the 45-second one keeps running. Activation restarts the flagged one but not the one
   * stopped by hand.
   */
  @Test
  public void deactivateAndActivateTouchOnlyFlaggedPlacements() {
    call("initWithTestMode", 1);
    call("createPlacement", "flagged", 3);
    call("createPlacement", "seconds", 3);
    call("createPlacement", "stopped", 3);
    AATKit.Placement flagged = AATKit.placements.get(0);
    AATKit.Placement seconds = AATKit.placements.get(1);
    AATKit.Placement stopped = AATKit.placements.get(2);
    call("startPlacementAutoReload", "flagged");
    call("startPlacementAutoReloadWithSeconds", "seconds", 45);
    call("startPlacementAutoReload", "stopped");
    call("stopPlacementAutoReload", "stopped");
    assertEquals(45, seconds.autoReloadSeconds);

    call("onDeactivate");
    assertNull(AATKit.resumedActivity);
    assertFalse(flagged.autoReload);
    assertTrue(seconds.autoReload);

    call("onActivate");
    assertSame(activity, AATKit.resumedActivity);
    assertTrue(flagged.autoReload);
    assertFalse(stopped.autoReload);
  }

  /**
   * Test mode 1 fills from the first enabled network. The second reload returns false because the
   * unused ad is still held. The forced reload requests again, so two HaveAd events arrive.
   */
  @Test
  public void reloadAnswersWhetherItRequestedAndReportsTheAd() {
    call("initWithTestMode", 1);
    call("createPlacement", "f", 3);
    assertFalse(call("hasAdForPlacement", "f").getAsBool());
    assertTrue(call("reloadPlacement", "f").getAsBool());
    assertTrue(call("hasAdForPlacement", "f").getAsBool());
    assertFalse(call("reloadPlacement", "f").getAsBool());
    assertTrue(call("reloadPlacementForced", "f", true).getAsBool());
    assertEquals(Arrays.asList("aatkitHaveAd:f", "aatkitHaveAd:f"), events);
  }

  /**
   * Without test mode the stub never fills, so a banner gets NoAd and then ShowingEmpty. The
   * reload still answers true because a request was made.
   */
  @Test
  public void bannerWithoutFillReportsNoAdAndShowingEmpty() {
    call("init");
    call("createPlacement", "b", 0);
    assertTrue(call("reloadPlacement", "b").getAsBool());
    assertEquals(Arrays.asList("aatkitNoAd:b", "aatkitShowingEmpty:b"), events);
  }

  /**
   * Show fails with no ad loaded. After a load it fires pause, incentive and resume, then the ad
   * is used up.
   */
  @Test
  public void showingARewardedAdEarnsTheIncentiveAndUsesItUp() {
    call("initWithTestMode", 1);
    call("createPlacement", "r", 5);
    assertFalse(call("showPlacement", "r").getAsBool());
    call("reloadPlacement", "r");
    events.clear();
    assertTrue(call("showPlacement", "r").getAsBool());
    assertEquals(Arrays.asList("aatkitPauseForAd:r", "aatkitUserEarnedIncentive:r", "aatkitResumeAfterAd:r"), events);
    assertFalse(call("hasAdForPlacement", "r").getAsBool());
  }

  /**
   * Code 4 gives a multi-size banner, which has no view until an ad arrives. Setting the position
   * before the first ad must not log an error. The first ad's view still sits at bottom centre.
   * After a second position call and a forced reload, the new view replaces the old one at
   * top-left with margins 10 and 20.
   */
  @Test
  public void multiSizeBannerTakesOverItsPredecessorsLayout() {
    call("initWithTestMode", 1);
    call("createPlacement", "m", 4);
    call("setPlacementPosition", "m", 10, 20);
    assertFalse(logged("setPlacementPosition passedArgs error!"));
    call("reloadPlacement", "m");
    assertEquals(Arrays.asList("aatkitHaveMultisizeAd:m"), events);
    View first = content().getChildAt(0);
    assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) first.getLayoutParams()).gravity);

    call("setPlacementPosition", "m", 10, 20);
    call("reloadPlacementForced", "m", true);
    assertEquals(1, content().getChildCount());
    View second = content().getChildAt(0);
    assertNotSame(first, second);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) second.getLayoutParams();
    assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
    assertEquals(10, params.leftMargin);
    assertEquals(20, params.topMargin);
  }

  /**
   * A negative offset moves into the opposite margin as its absolute value: alignment 2 with x -20
   * gives right margin 20 and top 15. Alignment 3 with y -7 gives left 5 and bottom 7. Plain
   * alignment 5 resets the margins to 0.
   */
  @Test
  public void alignmentMarginsFollowTheOffsetSigns() {
    call("init");
    call("createPlacement", "b", 0);
    View view = lastPlacement().view;
    call("setPlacementAlignmentWithOffset", "b", 2, -20, 15);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
    assertEquals(Gravity.RIGHT | Gravity.TOP, params.gravity);
    assertEquals(Arrays.asList(0, 15, 20, 0), Arrays.asList(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));

    call("setPlacementAlignmentWithOffset", "b", 3, 5, -7);
    params = (FrameLayout.LayoutParams) view.getLayoutParams();
    assertEquals(Gravity.LEFT | Gravity.BOTTOM, params.gravity);
    assertEquals(Arrays.asList(5, 0, 0, 7), Arrays.asList(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin));

    call("setPlacementAlignment", "b", 5);
    params = (FrameLayout.LayoutParams) view.getLayoutParams();
    assertEquals(Gravity.RIGHT | Gravity.BOTTOM, params.gravity);
    assertEquals(0, params.rightMargin);
  }

  /**
   * Code 2 sets CENTER. Code 7 is outside the three accepted codes and leaves CENTER unchanged.
   */
  @Test
  public void contentGravityAcceptsOnlyItsThreeCodes() {
    call("init");
    call("createPlacement", "b", 0);
    call("setPlacementContentGravity", "b", 2);
    assertEquals(Gravity.CENTER, lastPlacement().contentGravity);
    call("setPlacementContentGravity", "b", 7);
    assertEquals(Gravity.CENTER, lastPlacement().contentGravity);
  }

  /**
   * Each line is split on ";" into a key followed by its values. A lone key gets an empty list.
   */
  @Test
  public void targetingInfoIsParsedIntoKeysAndValues() {
    call("init");
    call("setTargetingInfo", "age;18;25\ngender;m\nempty");
    assertEquals(Arrays.asList("18", "25"), AATKit.targetingInfo.get("age"));
    assertEquals(Arrays.asList("m"), AATKit.targetingInfo.get("gender"));
    assertEquals(Arrays.asList(), AATKit.targetingInfo.get("empty"));
    call("createPlacement", "b", 0);
    call("setTargetingInfoForPlacement", "b", "k;v");
    assertEquals(Arrays.asList("v"), lastPlacement().targetingInfo.get("k"));
  }

  /**
   * Works before init. Index 6 is expected to be CRITEOSDK.
   */
  @Test
  public void keywordTargetingNetworksFollowTheIndex() {
    call("addAdNetworkForKeywordTargeting", 6);
    assertTrue(AATKit.keywordTargetingNetworks.contains(AdNetwork.CRITEOSDK));
    call("removeAdNetworkForKeywordTargeting", 6);
    assertFalse(AATKit.keywordTargetingNetworks.contains(AdNetwork.CRITEOSDK));
  }

  /**
   * Debug is enabled so that the "not supported" message is logged. enablePromo answers null and
   * showPromo answers false.
   */
  @Test
  public void promoIsNotSupported() {
    call("init");
    call("setDebugEnabled");
    assertNull(call("enablePromo"));
    assertTrue(logged("enablePromo not supported."));
    assertFalse(call("showPromo", 0, true).getAsBool());
  }

  /**
   * Too few arguments or a wrong type gives null and "<name> passedArgs error!". An out-of-range
   * index 25 logs the same message, while -1 in isNetworkEnabled logs a call error and answers
   * null.
   */
  @Test
  public void mistakenArgumentsAreLoggedAndAnswerNull() {
    call("initWithTestMode", 1);
    assertNull(call("createPlacement", "b"));
    assertTrue(logged("createPlacement passedArgs error!"));
    assertNull(call("setPlacementContentGravity", "b", "top"));
    assertTrue(logged("setPlacementContentGravity passedArgs error!"));
    call("setNetworkEnabled", 25, true);
    assertTrue(logged("setNetworkEnabled passedArgs error!"));
    assertNull(call("isNetworkEnabled", -1));
    assertTrue(logged("isNetworkEnabled call error!"));
  }
}
