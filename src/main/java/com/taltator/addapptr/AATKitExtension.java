/*
 * Connects an AIR native extension to the AATKit ad library on Android. Each FREFunction
 * registered in getFunctions reads its arguments from AIR, most then check for an activity and an
 * initialized kit, and many post the library call to the UI thread. AIR names placements with
 * strings and the library with integer ids, so placementsMap links the two and event callbacks
 * turn ids back into names before dispatching status events. An init function must succeed before
 * most other functions act. Consent choices made at initialization stay in fields that the consent
 * delegate methods read later.
 */
package com.taltator.addapptr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.taltator.addapptr.ad.VASTAdData;
import com.taltator.addapptr.consent.CMPGoogle;
import com.taltator.addapptr.consent.CMPOgury;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * One instance serves as the extension, as the only context handed out by createContext, and as
 * delegate for the library and both consent types, so all shared state below lives in this single
 * object.
 */
public class AATKitExtension extends FREContext
    implements FREExtension,
        AATKit.Delegate,
        ManagedConsent.ManagedConsentDelegate,
        VendorConsent.VendorConsentDelegate {

  /* Constants */
  private static final String VERSION = "1.13.0";

  /* ConsentType */
  private static final int Obtained = 1;
  /**
   * Integer codes from AIR that getNonIABConsent maps, Obtained being 1; any other value maps to
   * UNKNOWN.
   */
  private static final int Withheld = 2;

  /* For consent */
  private ManagedConsent managedConsent;
  /**
   * Set by managedConsentNeedsUserInterface and cleared after showConsentDialogIfNeeded shows it
   * once; while set it takes precedence over managedConsent.
   */
  private ManagedConsent managedConsentNeedingUI;
  /**
   * Filled by initWithConfiguration for consent type 3 and read by getConsentForNetwork; a network
   * absent from it counts as withheld.
   */
  private List<AdNetwork> vendorConsentObtainedNetworks = new LinkedList<AdNetwork>();
  /**
   * Stays UNKNOWN unless consent type 3 set it at initialization; getConsentForAddapptr returns it
   * unchanged.
   */
  private NonIABConsent vendorConsentForAddapptr = NonIABConsent.UNKNOWN;

  /* For debug logs */
  private Boolean debugLog = false;

  /**
   * AIR passes networks as integers that are used as indexes into values(), so the constant order
   * is part of the interface: inserting or reordering constants changes which network an integer
   * selects. An index outside 0 to 24 throws ArrayIndexOutOfBoundsException.
   */
  enum AATKitAdNetwork {
    ADCOLONY,
    ADMOB,
    ADX,
    AMAZONHB,
    APPLOVIN,
    APPNEXUS,
    CRITEOSDK,
    DFP,
    EMPTY,
    FACEBOOK,
    FLURRY,
    GENERICVAST,
    HUAWEI,
    INMOBI,
    MOPUB,
    OGURY,
    ONEBYAOL,
    PUBNATIVE,
    RUBICON,
    SMAATO,
    SMARTAD,
    SPOTX,
    TEADS,
    UNITYADS,
    YANDEX
  };

  /**
   * Maps the name AIR chose to the id the library returned; written only in createPlacement, on
   * the UI thread. Creating the same name again overwrites the entry, so events for the old id no
   * longer find a name.
   */
  private HashMap<String, Integer> placementsMap = new HashMap<String, Integer>();
  /**
   * Whether autoreload is wanted for each name: false on creation and toggled by start and
   * stopPlacementAutoReload. onActivate, onDeactivate, addPlacementToView and
   * removePlacementFromView read it to restart or stop reloading without changing it.
   */
  private HashMap<String, Boolean> placementsAutoreload = new HashMap<String, Boolean>();

  /**
   * Holds the latest banner view per multi-size placement id, replaced on each
   * aatkitHaveAdForPlacementWithBannerView; the positioning functions fall back to it when
   * getPlacementView returns null.
   */
  private HashMap<Integer, BannerPlacementLayout> loadedMultiSizeBanners = new HashMap<Integer, BannerPlacementLayout>();

  protected static final String TAG = "AATKitAdobeAIR";
  /**
   * Set to this in createContext and then used as the library delegate, the consent delegate and
   * the event dispatcher; it is null until createContext runs.
   */
  AATKitExtension context;
  /**
   * Refreshed by every isActivity call; runnables and the banner callback read it later, so it
   * holds the activity of the most recent checked call.
   */
  private Activity activity;

  /**
   * Set true only inside the init tasks, after AATKit.init and onActivityResume have both
   * returned.
   */
  private Boolean isInitialized = false;

  /* BannerPosition */
  private static final int TopLeft = 0;
  /**
   * Alignment codes from AIR, starting with TopLeft at 0, turned into gravity by
   * getLayoutParamsForAlignment; any other value leaves gravity at the constructor default.
   */
  private static final int TopCenter = 1;
  private static final int TopRight = 2;
  private static final int BottomLeft = 3;
  private static final int BottomCenter = 4;
  private static final int BottomRight = 5;

  /* PlacementSize */
  private static final int Banner320x53 = 0;
  /**
   * Size codes from AIR read by createPlacement; BannerAuto picks a banner size from the screen
   * diagonal, and any code not listed falls back to Banner320x53.
   */
  private static final int Banner768x90 = 1;
  private static final int Banner300x250 = 2;
  private static final int Fullscreen = 3;
  private static final int MultiSizeBanner = 4;
  private static final int Rewarded = 5;
  private static final int BannerAuto = 10;

  /**
   * Content gravity codes for setPlacementContentGravity; any other value is logged and ignored.
   */
  private static final int GravityTop = 0;
  private static final int GravityBottom = 1;
  private static final int GravityCenter = 2;

  @Override
  public void initialize() {}

  @Override
  public FREContext createContext(String contextType) {
    // The extension and its context are the same object, so every context type gets this instance.
    context = this;
    return context;
  }

  @Override
  public void dispose() {}

  /**
   * The keys are the names AIR calls by; a new FREFunction inner class takes effect only once it
   * is put here. Each call builds a fresh map with new function objects.
   */
  public Map<String, FREFunction> getFunctions() {
    Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
    functions.put("onActivate", new onActivate());
    functions.put("onDeactivate", new onDeactivate());
    functions.put("init", new init());
    functions.put("initWithTestMode", new initWithTestMode());
    functions.put("initWithRulesCaching", new initWithRulesCaching());
    functions.put("initWithConfiguration", new initWithConfiguration());
    functions.put("reconfigureUsingConfiguration", new reconfigureUsingConfiguration());
    functions.put("editConsent", new editConsent());
    functions.put("reloadConsent", new reloadConsent());
    functions.put("showConsentDialogIfNeeded", new showConsentDialogIfNeeded());
    functions.put("showConsentDialog", new showConsentDialog());
    functions.put("setDebugEnabled", new setDebugEnabled());
    functions.put("setDebugShakeEnabled", new setDebugShakeEnabled());
    functions.put("getVersion", new getVersion());
    functions.put("isNetworkEnabled", new isNetworkEnabled());
    functions.put("setNetworkEnabled", new setNetworkEnabled());
    functions.put("createPlacement", new createPlacement());
    functions.put("addPlacementToView", new addPlacementToView());
    functions.put("removePlacementFromView", new removePlacementFromView());
    functions.put("startPlacementAutoReload", new startPlacementAutoReload());
    functions.put("stopPlacementAutoReload", new stopPlacementAutoReload());
    functions.put("reloadPlacement", new reloadPlacement());
    functions.put("reloadPlacementForced", new reloadPlacementForced());
    functions.put("hasAdForPlacement", new hasAdForPlacement());
    functions.put("startPlacementAutoReloadWithSeconds", new startPlacementAutoReloadWithSeconds());
    functions.put("setPlacementAlignment", new setPlacementAlignment());
    functions.put("setPlacementAlignmentWithOffset", new setPlacementAlignmentWithOffset());
    functions.put("setPlacementPosition", new setPlacementPosition());
    functions.put("setPlacementContentGravity", new setPlacementContentGravity());
    functions.put("addAdNetworkForKeywordTargeting", new addAdNetworkForKeywordTargeting());
    functions.put("removeAdNetworkForKeywordTargeting", new removeAdNetworkForKeywordTargeting());
    functions.put("setTargetingInfoForPlacement", new setTargetingInfoForPlacement());
    functions.put("setTargetingInfo", new setTargetingInfo());
    functions.put("showPlacement", new showPlacement());
    functions.put("enablePromo", new enablePromo());
    functions.put("disablePromo", new disablePromo());
    functions.put("preparePromo", new preparePromo());
    functions.put("showPromo", new showPromo());
    return functions;
  }

  /**
   * Writes only after setDebugEnabled has run; the error messages in this class go through Log.e
   * directly and are written regardless.
   */
  public void log(String log) {
    if (debugLog) {
      Log.d(TAG, log);
    }
  }

  /**
   * Besides checking, stores the activity in the field that later runnables and the banner
   * callback use, so it has to run before any of them is posted. Logs an error and returns false
   * when AIR has no activity.
   */
  public Boolean isActivity(FREContext ctx) {
    activity = ctx.getActivity();
    if (activity != null) return true;
    else {
      Log.e(TAG, "Fatal error! Activity is null.");
      return false;
    }
  }

  /**
   * Requires both this class's flag and the library's, so a library initialized without one of
   * this class's init functions still counts as not initialized here.
   */
  public Boolean isAATKit() {
    if (isInitialized && AATKit.isInitialized()) return true;
    else {
      Log.e(TAG, "Fatal error! aatkit is not initialized!");
      return false;
    }
  }

  /**
   * Builds wrap-content params whose gravity picks a corner or edge and whose signed offsets
   * become margins: positive x is a left margin, negative x a right margin of its absolute value,
   * and y likewise for top and bottom. For example BottomRight with x = -10 and y = -20 gives
   * rightMargin 10 and bottomMargin 20, moving the view in from that corner; zero offsets leave
   * every margin at 0.
   */
  public LayoutParams getLayoutParamsForAlignment(int align, int x, int y) {
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

    switch (align) {
      case TopLeft:
        params.gravity = Gravity.LEFT | Gravity.TOP;
        break;
      case TopCenter:
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        break;
      case TopRight:
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        break;
      case BottomLeft:
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        break;
      case BottomCenter:
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        break;
      case BottomRight:
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        break;
    }

    if (x != 0) {
      if (x > 0) {
        params.leftMargin = x;
      } else {
        params.rightMargin = -x;
      }
    }

    if (y != 0) {
      if (y > 0) {
        params.topMargin = y;
      } else {
        params.bottomMargin = -y;
      }
    }

    return params;
  }

  /**
   * Returns the physical diagonal in inches as the hypotenuse of width over xdpi and height over
   * ydpi. A 1080 by 1920 pixel screen at 400 dpi on both axes gives 2.7 and 4.8 inches, so
   * sqrt(7.29 + 23.04) is about 5.51.
   */
  @SuppressLint("NewApi")
  public double getDeviceScreenDiagonal(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics dm = new DisplayMetrics();
    display.getMetrics(dm);
    double x = 0, y = 0;
    // Starts from the getMetrics sizes, which may exclude system decorations; they remain the
    // result below API 14 or when the reflection below throws.
    float realWidth = dm.widthPixels, realHeight = dm.heightPixels;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
        && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      // API levels 14 to 16 have no public raw-size accessor, so getRawWidth and getRawHeight are
      // called by reflection; any exception silently keeps the getMetrics values.
      try {
        realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
        realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
      } catch (Exception ignored) {
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      // getRealMetrics replaces dm, including its dpi values, and getRealSize fills in the full
      // pixel size; if an exception follows, the sizes keep the getMetrics values while dm keeps
      // whatever getRealMetrics already wrote.
      try {
        display.getRealMetrics(dm);
        Point realSize = new Point();
        Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
        realWidth = realSize.x;
        realHeight = realSize.y;
      } catch (Exception ignored) {
      }
    }
    // Pixels divided by dots per inch give the length in inches along each axis.
    x = realWidth / dm.xdpi;
    y = realHeight / dm.ydpi;
    return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
  }

  /**
   * Reverse lookup by a linear scan of placementsMap; the comparison unboxes the stored Integer,
   * so values are compared, not references. An unknown id returns the initial empty name, and if
   * two names share an id the one met first in the HashMap's unspecified order wins.
   */
  private String getPlacementNameById(int placementId) {
    String placementName = "";
    for (Map.Entry<String, Integer> entry : placementsMap.entrySet()) {
      if (entry.getValue() == placementId) {
        placementName = entry.getKey();
        break;
      }
    }
    return placementName;
  }

  /**
   * Lacks CRITEOSDK, HUAWEI, PUBNATIVE and TEADS, so keyword targeting uses getAdNetwork instead.
   * A network without a case logs and falls back to EMPTY.
   */
  private AdNetwork getAATKitNetwork(AATKitAdNetwork network) {
    // Each case maps the enum constant to the library constant of the same name.
    AdNetwork aatkit;

    switch (network) {
      case ADCOLONY:
        aatkit = AdNetwork.ADCOLONY;
        break;
      case ADMOB:
        aatkit = AdNetwork.ADMOB;
        break;
      case ADX:
        aatkit = AdNetwork.ADX;
        break;
      case APPLOVIN:
        aatkit = AdNetwork.APPLOVIN;
        break;
      case APPNEXUS:
        aatkit = AdNetwork.APPNEXUS;
        break;
      case DFP:
        aatkit = AdNetwork.DFP;
        break;
      case EMPTY:
        aatkit = AdNetwork.EMPTY;
        break;
      case FACEBOOK:
        aatkit = AdNetwork.FACEBOOK;
        break;
      case FLURRY:
        aatkit = AdNetwork.FLURRY;
        break;
      case GENERICVAST:
        aatkit = AdNetwork.GENERICVAST;
        break;
      case INMOBI:
        aatkit = AdNetwork.INMOBI;
        break;
      case MOPUB:
        aatkit = AdNetwork.MOPUB;
        break;
      case OGURY:
        aatkit = AdNetwork.OGURY;
        break;
      case ONEBYAOL:
        aatkit = AdNetwork.ONEBYAOL;
        break;
      case SMAATO:
        aatkit = AdNetwork.SMAATO;
        break;
      case SMARTAD:
        aatkit = AdNetwork.SMARTAD;
        break;
      case SPOTX:
        aatkit = AdNetwork.SPOTX;
        break;
      case UNITYADS:
        aatkit = AdNetwork.UNITYADS;
        break;
      case RUBICON:
        aatkit = AdNetwork.RUBICON;
        break;
      case AMAZONHB:
        aatkit = AdNetwork.AMAZONHB;
        break;
      case YANDEX:
        aatkit = AdNetwork.YANDEX;
        break;
      default:
        aatkit = AdNetwork.EMPTY;
        log("This network does not exist or it's not supported!");
    }

    return aatkit;
  }

  /**
   * Parses one entry per newline-separated row, where the first semicolon-separated field is the
   * key and the rest are its values. For "age;30\ngenre;rock;pop" the result is {age=[30],
   * genre=[rock, pop]}. A row without semicolons gives its text as key with an empty list, split
   * drops trailing empty fields so "k;a;" gives [a], and a repeated key keeps only the last row
   * because put replaces it.
   */
  private HashMap<String, List<String>> createTargetInfoDictionary(String targetInfo) {
    HashMap<String, List<String>> targetInfoMap = new HashMap<String, List<String>>();
    String[] targetInfoByRow = targetInfo.split("\n");
    for (String row : targetInfoByRow) {
      String[] parameters = row.split(";");
      List<String> targetInfoStringArray = new ArrayList<String>();
      // Position within the row; only index 0 becomes the key.
      Integer counter = 0;
      String paramID = "";
      for (String param : parameters) {
        if (counter == 0) {
          paramID = param;
        } else {
          targetInfoStringArray.add(param);
        }
        counter++;
      }
      targetInfoMap.put(paramID, targetInfoStringArray);
    }
    return targetInfoMap;
  }

  /**
   * Positions from the top-left corner, with margins given in pixels. It falls back to the
   * multi-size banner view when the placement has no regular view, and does nothing when it has
   * neither (a fullscreen placement, or a multi-size one before its first ad).
   */
  class setPlacementPosition implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();
        final int posX = args[1].getAsInt();
        final int posY = args[2].getAsInt();

        log("setPlacementPosition: " + placementName + " - " + posX + "x" + posY);
        if (isActivity(ctx) && isAATKit()) {
          // The name is resolved inside the runnable on the UI thread, so a createPlacement posted
          // earlier from the same thread has already stored its id.
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  View view = AATKit.getPlacementView(placementsMap.get(placementName));

                  if (view == null) {
                    view = loadedMultiSizeBanners.get(placementsMap.get(placementName));
                  }

                  LayoutParams params =
                      new FrameLayout.LayoutParams(
                          FrameLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                  // Top-left gravity makes the margins absolute offsets from the content view's
                  // corner: posX 10 and posY 50 put the view 10 pixels right and 50 pixels down.
                  params.gravity = Gravity.TOP | Gravity.LEFT;
                  params.leftMargin = posX;
                  params.topMargin = posY;
                  if (view != null) {
                    view.setLayoutParams(params);
                  }
                }
              });
        }
      } catch (Exception e) {
        Log.e(TAG, "setPlacementPosition passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Uses zero offsets, so the view sits flush against the chosen corner or edge. When neither
   * lookup finds a view, the NullPointerException from setLayoutParams is caught below and logged
   * as an argument error.
   */
  class setPlacementAlignment implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        String placementName = args[0].getAsString();
        final int align = args[1].getAsInt();

        log("setPlacementAlignment: " + placementName + " - " + align);
        if (isActivity(ctx) && isAATKit()) {
          View view = AATKit.getPlacementView(placementsMap.get(placementName));

          if (view == null) {
            view = loadedMultiSizeBanners.get(placementsMap.get(placementName));
          }
          view.setLayoutParams(getLayoutParamsForAlignment(align, 0, 0));
        }
      } catch (Exception e) {
        Log.e(TAG, "setPlacementAlignment passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Same lookup as setPlacementAlignment, with x and y passed through as signed margins whose
   * signs pick the margin side in getLayoutParamsForAlignment.
   */
  class setPlacementAlignmentWithOffset implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        String placementName = args[0].getAsString();
        final int align = args[1].getAsInt();
        final int x = args[2].getAsInt();
        final int y = args[3].getAsInt();

        log(
            "setPlacementAlignmentWithOffset: "
                + placementName
                + " - "
                + align
                + " - "
                + x
                + " - "
                + y);
        if (isActivity(ctx) && isAATKit()) {
          View view = AATKit.getPlacementView(placementsMap.get(placementName));

          if (view == null) {
            view = loadedMultiSizeBanners.get(placementsMap.get(placementName));
          }
          view.setLayoutParams(getLayoutParamsForAlignment(align, x, y));
        }
      } catch (Exception e) {
        Log.e(TAG, "setPlacementAlignmentWithOffset passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Maps AIR codes 0, 1 and 2 to top, bottom and center gravity and applies the result through the
   * library on the UI thread.
   */
  class setPlacementContentGravity implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();
        final int gravityInt = args[1].getAsInt();

        log("setPlacementContentGravity: " + placementName + " - " + gravityInt);
        if (isActivity(ctx) && isAATKit()) {
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  // -1 marks an unsupported code, so the library is never called with it.
                  int gravity = -1;
                  switch (gravityInt) {
                    case GravityTop:
                      gravity = Gravity.TOP;
                      break;
                    case GravityBottom:
                      gravity = Gravity.BOTTOM;
                      break;
                    case GravityCenter:
                      gravity = Gravity.CENTER;
                      break;
                    default:
                      log("Unsupported gravity value: " + gravityInt);
                  }
                  if (gravity != -1) {
                    AATKit.setPlacementContentGravity(placementsMap.get(placementName), gravity);
                  }
                }
              });
        }
      } catch (Exception e) {
        Log.e(TAG, "setPlacementContentGravity passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Leaves placementsAutoreload untouched, so the lifecycle functions stop and restart this
   * placement only if startPlacementAutoReload flagged it earlier, and a restart there uses the
   * library's default interval rather than these seconds.
   */
  class startPlacementAutoReloadWithSeconds implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();
        final int seconds = args[1].getAsInt();

        log("startPlacementAutoReloadWithSeconds: " + placementName + " - " + seconds);
        if (isActivity(ctx) && isAATKit()) {
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  AATKit.startPlacementAutoReload(placementsMap.get(placementName), seconds);
                }
              });
        }
      } catch (Exception e) {
        Log.e(TAG, "startPlacementAutoReloadWithSeconds passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Passes the parsed map to the library without a placement id, unlike
   * setTargetingInfoForPlacement; there is no activity or initialization check, so it runs on the
   * calling thread straight away.
   */
  class setTargetingInfo implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        String targetInfo = args[0].getAsString();

        log("setTargetingInfo: " + targetInfo);
        AATKit.setTargetingInfo(createTargetInfoDictionary(targetInfo));
      } catch (Exception e) {
        Log.e(TAG, "setTargetingInfo passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Takes the same text format as setTargetingInfo, parsed by createTargetInfoDictionary, and
   * binds it to the named placement's id.
   */
  class setTargetingInfoForPlacement implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        String placementName = args[0].getAsString();
        String targetInfo = args[1].getAsString();

        log("setTargetingInfoForPlacement: " + placementName);
        AATKit.setTargetingInfo(placementsMap.get(placementName), createTargetInfoDictionary(targetInfo));
      } catch (Exception e) {
        Log.e(TAG, "setTargetingInfoForPlacement passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * The integer is an AATKitAdNetwork ordinal; an out-of-range value throws inside the try and is
   * logged as an argument error.
   */
  class removeAdNetworkForKeywordTargeting implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        int network = args[0].getAsInt();

        log("removeAdNetworkForKeywordTargeting " + network);
        AATKitAdNetwork aatkitNetwork = AATKitAdNetwork.values()[network];
        AdNetwork adNetwork = getAdNetwork(aatkitNetwork);
        if (adNetwork != null) AATKit.removeAdNetworkForKeywordTargeting(adNetwork);
      } catch (Exception e) {
        Log.e(TAG, "removeAdNetworkForKeywordTargeting passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Mirrors removeAdNetworkForKeywordTargeting, with the same index rules.
   */
  class addAdNetworkForKeywordTargeting implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        int network = args[0].getAsInt();

        log("addAdNetworkForKeywordTargeting " + network);
        AATKitAdNetwork aatkitNetwork = AATKitAdNetwork.values()[network];
        AdNetwork adNetwork = getAdNetwork(aatkitNetwork);
        if (adNetwork != null) AATKit.addAdNetworkForKeywordTargeting(adNetwork);
      } catch (Exception e) {
        Log.e(TAG, "addAdNetworkForKeywordTargeting passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * AIR needs a synchronous answer, so the query is wrapped in a FutureTask posted to the UI
   * thread and the caller blocks on get until the library has answered. Called on the UI thread
   * itself, runOnUiThread runs the task at once, so get does not wait. A failure inside the task
   * arrives as an ExecutionException whose cause is logged, and the function then returns null
   * rather than a Boolean.
   */
  class hasAdForPlacement implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();

        log("hasAdForPlacement: " + placementName);
        if (isActivity(ctx) && isAATKit()) {
          FutureTask<Boolean> futureTask =
              new FutureTask<Boolean>(
                  new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                      return AATKit.hasAdForPlacement(placementsMap.get(placementName));
                    }
                  });

          activity.runOnUiThread(futureTask);

          try {
            return FREObject.newObject(futureTask.get());
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "hasAdForPlacement call error!", e.getCause());
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "hasAdForPlacement passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Same blocking pattern as hasAdForPlacement; the force flag goes to the library's two-argument
   * reloadPlacement and its Boolean result is returned.
   */
  class reloadPlacementForced implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();
        final Boolean force = args[1].getAsBool();

        log("reloadPlacementForced: " + placementName);
        if (isActivity(ctx) && isAATKit()) {
          FutureTask<Boolean> futureTask =
              new FutureTask<Boolean>(
                  new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                      return AATKit.reloadPlacement(placementsMap.get(placementName), force);
                    }
                  });

          activity.runOnUiThread(futureTask);

          try {
            return FREObject.newObject(futureTask.get());
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "reloadPlacementForced call error!", e.getCause());
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "reloadPlacementForced passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Same blocking pattern as hasAdForPlacement with the one-argument reloadPlacement; it leaves
   * placementsAutoreload unchanged.
   */
  class reloadPlacement implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();

        log("reloadPlacement: " + placementName);
        if (isActivity(ctx) && isAATKit()) {
          FutureTask<Boolean> futureTask =
              new FutureTask<Boolean>(
                  new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                      return AATKit.reloadPlacement(placementsMap.get(placementName));
                    }
                  });

          activity.runOnUiThread(futureTask);

          try {
            return FREObject.newObject(futureTask.get());
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "reloadPlacement call error!", e.getCause());
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "reloadPlacement passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Clears the flag in the same UI-thread runnable as the library call, so onActivate and
   * addPlacementToView will not restart this placement.
   */
  class stopPlacementAutoReload implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();

        log("stopPlacementAutoReload: " + placementName);
        if (isActivity(ctx) && isAATKit()) {
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  AATKit.stopPlacementAutoReload(placementsMap.get(placementName));
                  placementsAutoreload.put(placementName, false);
                }
              });
        }
      } catch (Exception e) {
        Log.e(TAG, "stopPlacementAutoReload passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Sets the flag so onActivate and addPlacementToView restart reloading after a pause or a
   * re-add.
   */
  class startPlacementAutoReload implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();

        log("startPlacementAutoReload: " + placementName);
        if (isActivity(ctx) && isAATKit()) {
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  AATKit.startPlacementAutoReload(placementsMap.get(placementName));
                  placementsAutoreload.put(placementName, true);
                }
              });
        }
      } catch (Exception e) {
        Log.e(TAG, "startPlacementAutoReload passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Detaches only the regular placement view from the activity's content view; a multi-size banner
   * held in loadedMultiSizeBanners is not removed here. The flag stays as it was, so a later
   * addPlacementToView restarts reloading if it was on.
   */
  class removePlacementFromView implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();

        log("removePlacementFromView: " + placementName);
        if (isActivity(ctx) && isAATKit()) {
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  FrameLayout contentView =
                      activity.getWindow().getDecorView().findViewById(android.R.id.content);
                  contentView.removeView(AATKit.getPlacementView(placementsMap.get(placementName)));
                  // Needs an entry made by createPlacement, because the stored Boolean is unboxed
                  // for the test.
                  if (placementsAutoreload.get(placementName)) {
                    AATKit.stopPlacementAutoReload(placementsMap.get(placementName));
                  }
                }
              });
        }
      } catch (Exception e) {
        Log.e(TAG, "removePlacementFromView passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Attaches the placement view at bottom center, the same default createPlacement uses, so a
   * position set before removal is replaced. It expects the view to be detached, as after
   * removePlacementFromView, since createPlacement already attaches banners and ViewGroup.addView
   * throws IllegalStateException for a view that has a parent.
   */
  class addPlacementToView implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();

        log("addPlacementToView: " + placementName);
        if (isActivity(ctx) && isAATKit()) {
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  FrameLayout contentView =
                      activity.getWindow().getDecorView().findViewById(android.R.id.content);
                  View view = AATKit.getPlacementView(placementsMap.get(placementName));

                  FrameLayout.LayoutParams params =
                      new FrameLayout.LayoutParams(
                          FrameLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                  params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

                  contentView.addView(view, params);

                  if (placementsAutoreload.get(placementName)) {
                    AATKit.startPlacementAutoReload(placementsMap.get(placementName));
                  }
                }
              });
        }
      } catch (Exception e) {
        Log.e(TAG, "addPlacementToView passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Creates the library placement inside a UI-thread runnable and returns to AIR before it exists,
   * so AIR never sees the id and later functions resolve it by name.
   */
  class createPlacement implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();
        final int placementSize = args[1].getAsInt();

        log("createPlacement: " + placementName + " - " + placementSize);

        if (isActivity(ctx) && isAATKit()) {
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  int placementId = 0;

                  // Screens with a diagonal of at least 6.5 inches get Banner768x90; the 5.51-inch
                  // screen traced in getDeviceScreenDiagonal gets Banner320x53.
                  if (placementSize == BannerAuto) {
                    if (getDeviceScreenDiagonal(activity) >= 6.5) {
                      placementId = AATKit.createPlacement(placementName, PlacementSize.Banner768x90);
                    } else {
                      placementId = AATKit.createPlacement(placementName, PlacementSize.Banner320x53);
                    }
                  } else if (placementSize == Rewarded) {
                    placementId = AATKit.createRewardedVideoPlacement(placementName);
                  } else {
                    PlacementSize size;

                    switch (placementSize) {
                      case Banner320x53:
                        size = PlacementSize.Banner320x53;
                        break;
                      case Banner768x90:
                        size = PlacementSize.Banner768x90;
                        break;
                      case Banner300x250:
                        size = PlacementSize.Banner300x250;
                        break;
                      case Fullscreen:
                        size = PlacementSize.Fullscreen;
                        break;
                      case MultiSizeBanner:
                        size = PlacementSize.MultiSizeBanner;
                        break;
                      default:
                        size = PlacementSize.Banner320x53;
                        break;
                    }

                    placementId = AATKit.createPlacement(placementName, size);
                  }

                  // Only fixed-size banners are attached here, at bottom center; fullscreen and
                  // rewarded placements are not attached, and a multi-size banner is attached
                  // later by aatkitHaveAdForPlacementWithBannerView.
                  if (placementSize != Fullscreen
                      && placementSize != MultiSizeBanner
                      && placementSize != Rewarded) {
                    FrameLayout contentView =
                        activity.getWindow().getDecorView().findViewById(android.R.id.content);
                    View view = AATKit.getPlacementView(placementId);

                    FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

                    contentView.addView(view, params);
                  }
                  // Recorded only after the library has returned an id; a repeated name replaces
                  // the old id and resets its autoreload flag to false.
                  placementsMap.put(placementName, placementId);
                  placementsAutoreload.put(placementName, false);
                }
              });
        }
      } catch (Exception e) {
        Log.e(TAG, "createPlacement passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * The index is resolved inside the runnable on the UI thread, so the surrounding try covers only
   * reading the arguments.
   */
  class setNetworkEnabled implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final int network = args[0].getAsInt();
        final Boolean doEnable = args[1].getAsBool();

        log("setNetworkEnabled " + network);
        if (isActivity(ctx) && isAATKit()) {
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  AATKitAdNetwork aatkitNetwork = AATKitAdNetwork.values()[network];
                  AATKit.setNetworkEnabled(getAdNetwork(aatkitNetwork), doEnable);
                }
              });
        }
      } catch (Exception e) {
        Log.e(TAG, "setNetworkEnabled passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Same blocking pattern as hasAdForPlacement; the index is resolved inside the task, so an
   * out-of-range value comes back as an ExecutionException and the function returns null.
   */
  class isNetworkEnabled implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final int network = args[0].getAsInt();

        if (isActivity(ctx) && isAATKit()) {
          FutureTask<Boolean> futureTask =
              new FutureTask<Boolean>(
                  new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                      AATKitAdNetwork aatkitNetwork = AATKitAdNetwork.values()[network];
                      Boolean isEnabled = AATKit.isNetworkEnabled(getAdNetwork(aatkitNetwork));
                      log("isNetworkEnabled" + network + " = " + isEnabled);
                      return isEnabled;
                    }
                  });

          activity.runOnUiThread(futureTask);

          try {
            return FREObject.newObject(futureTask.get());
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "isNetworkEnabled call error!", e.getCause());
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "isNetworkEnabled passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Combines this extension's VERSION with the part of the library version before its first
   * hyphen; a version without a hyphen is kept whole. Returns null if building the FREObject
   * fails.
   */
  class getVersion implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      log("getVersion");

      FREObject result = null;
      try {
        result = FREObject.newObject(VERSION + " (internal " + AATKit.getVersion().split("-")[0] + ")");
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
    }
  }

  /**
   * Turns on this class's own debug output for the rest of the session; the library's verbose logs
   * depend on the system log property named in the message, not on this flag.
   */
  class setDebugEnabled implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      Log.d(TAG, "Please use: 'adb shell setprop log.tag.AATKit VERBOSE' to get detailed debug logs.");
      debugLog = true;
      return null;
    }
  }

  /**
   * Switches the library's debug screen on or off from the UI thread.
   */
  class setDebugShakeEnabled implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final Boolean enabled = args[0].getAsBool();

        log("setDebugShakeEnabled = " + enabled);
        if (isActivity(ctx) && isAATKit()) {
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  if (enabled) {
                    AATKit.enableDebugScreen();
                  } else {
                    AATKit.disableDebugScreen();
                  }
                }
              });
        }
      } catch (Exception e) {
        Log.e(TAG, "setDebugShakeEnabled passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Prefers the consent that last reported needing user interface and forgets it after showing it
   * once; otherwise falls back to the consent created at initialization. Does nothing when neither
   * is set, as with consent types 2 and 3.
   */
  class showConsentDialogIfNeeded implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      log("showConsentDialogIfNeeded");
      if (isActivity(ctx) && isAATKit()) {
        activity.runOnUiThread(
            new Runnable() {
              public void run() {
                if (managedConsentNeedingUI != null) {
                  managedConsentNeedingUI.showIfNeeded(activity);
                  managedConsentNeedingUI = null;
                } else if (managedConsent != null) {
                  managedConsent.showIfNeeded(activity);
                }
              }
            });
      }
      return null;
    }
  }

  /**
   * Acts only on the ManagedConsent created by initWithConfiguration with consent type 0 or 1.
   */
  class reloadConsent implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      log("reloadConsent");
      if (isActivity(ctx) && isAATKit()) {
        activity.runOnUiThread(
            new Runnable() {
              public void run() {

                if (managedConsent != null) {
                  managedConsent.reload(activity);
                }
              }
            });
      }
      return null;
    }
  }

  /**
   * Opens the editing flow of the managed consent; for other consent types the null check skips
   * it.
   */
  class editConsent implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      log("editConsent");
      if (isActivity(ctx) && isAATKit()) {
        activity.runOnUiThread(
            new Runnable() {
              public void run() {

                if (managedConsent != null) {
                  managedConsent.editConsent(activity);
                }
              }
            });
      }
      return null;
    }
  }

  /**
   * Builds a fresh runtime configuration with the consent-required and geolocation flags and hands
   * it to the library on the UI thread. Reading arguments 3 and 4 still throws inside the try when
   * AIR passes fewer than five.
   */
  class reconfigureUsingConfiguration implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final Boolean consentRequired = args[0].getAsBool();
        final Boolean useGeoLocation = args[1].getAsBool();
        final int consentType = args[2].getAsInt();
        // The remaining arguments are read but not used on Android.
        args[3].getAsBool();
        args[4].getAsInt();
        log("reconfigureUsingConfiguration");
        if (isActivity(ctx) && isAATKit()) {
          activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  AATKitRuntimeConfiguration runtimeConfig = new AATKitRuntimeConfiguration();
                  runtimeConfig.setConsentRequired(consentRequired);
                  runtimeConfig.setUseGeoLocation(useGeoLocation);
                  AATKit.reconfigure(runtimeConfig);
                }
              });
        }
      } catch (Exception e) {
        Log.e(TAG, "reconfigureUsingConfiguration passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Expects twelve arguments, the last an FREArray of network indexes. The configuration is built
   * and AATKit.init called on the UI thread while the calling thread blocks on the FutureTask, so
   * initialization is complete when the call returns.
   */
  class initWithConfiguration implements FREFunction {
    public FREObject call(FREContext ctx, final FREObject[] args) {
      try {
        final String alternativeBundleID = args[0].getAsString();
        final String initialRules = args[1].getAsString();
        final Boolean shouldCacheRules = args[2].getAsBool();
        final Boolean shouldReportMetricsUsingAlternativeBundleID = args[3].getAsBool();
        final int testModeAccountID = args[4].getAsInt();
        // advanced configuration
        final Boolean consentRequired = args[5].getAsBool();
        final Boolean useGeoLocation = args[6].getAsBool();
        final int consentType = args[7].getAsInt();
        final String assetKeyCMPOgury = args[8].getAsString();
        final int nonIABConsent = args[9].getAsInt();
        final int consentForAddapptr = args[10].getAsInt();
        // The cast is unchecked: anything other than an FREArray throws ClassCastException and is
        // logged as an argument error.
        final FREArray freVendorObtainedNetworks = (FREArray) args[11];

        Log.d(TAG, "initWithConfiguration");

        // Checks the library's own flag rather than isAATKit, which would log an error in the
        // normal not-yet-initialized case; nothing happens if the library is already initialized.
        if (isActivity(ctx) && !AATKit.isInitialized()) {
          Callable<Boolean> initTask =
              new Callable<Boolean>() {
                public Boolean call() throws Exception {
                  AATKitConfiguration configuration = new AATKitConfiguration(activity.getApplication());
                  // An empty string means no alternative bundle id, so null is passed instead; the
                  // initial rules get the same treatment.
                  configuration.setAlternativeBundleId(
                      alternativeBundleID.length() == 0 ? null : alternativeBundleID);
                  configuration.setInitialRules(initialRules.length() == 0 ? null : initialRules);
                  configuration.setShouldCacheRules(shouldCacheRules);
                  configuration.setShouldReportUsingAlternativeBundleId(
                      shouldReportMetricsUsingAlternativeBundleID);
                  configuration.setTestModeAccountId(testModeAccountID);
                  // advanced configuration
                  configuration.setConsentRequired(consentRequired);
                  configuration.setUseGeoLocation(useGeoLocation);
                  // Consent types 0 and 1 wrap the CMP of that branch in a ManagedConsent kept for
                  // the consent functions, 2 sets a fixed consent from nonIABConsent, 3 makes this
                  // class the vendor consent delegate, and any other value sets no consent.
                  if (consentType == 0) {
                    CMPGoogle cmpGoogle = new CMPGoogle(activity);
                    managedConsent = new ManagedConsent(cmpGoogle, activity, context);
                    configuration.setConsent(managedConsent);
                  } else if (consentType == 1) {
                    CMPOgury cmpOgury = new CMPOgury(activity, assetKeyCMPOgury);
                    managedConsent = new ManagedConsent(cmpOgury, activity, context);
                    configuration.setConsent(managedConsent);
                  } else if (consentType == 2) {
                    NonIABConsent consent = getNonIABConsent(nonIABConsent);
                    configuration.setConsent(new SimpleConsent(consent));
                  } else if (consentType == 3) {
                    configuration.setConsent(new VendorConsent(context));
                    // Vendor answers are captured now and served later by the delegate methods;
                    // the list is cleared first so only the networks passed in this call count. An
                    // index outside the enum throws before AATKit.init runs, so the error is
                    // logged below and nothing is initialized.
                    vendorConsentForAddapptr = getNonIABConsent(consentForAddapptr);
                    vendorConsentObtainedNetworks.clear();
                    // getLength returns a long, hence the long counter.
                    for (long i = 0; i < freVendorObtainedNetworks.getLength(); i++) {
                      int networkIndex = freVendorObtainedNetworks.getObjectAt(i).getAsInt();
                      AATKitAdNetwork aatkitNetwork = AATKitAdNetwork.values()[networkIndex];
                      AdNetwork adNetwork = getAdNetwork(aatkitNetwork);
                      vendorConsentObtainedNetworks.add(adNetwork);
                    }
                  }
                  // Set before init so the configuration handed to AATKit.init already carries
                  // this delegate.
                  configuration.setDelegate(context);

                  PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Adobe, VERSION);

                  // isInitialized is set only after both calls return, so an exception in either
                  // leaves isAATKit false and is logged through get below.
                  AATKit.init(configuration);
                  AATKit.onActivityResume(activity);
                  isInitialized = true;
                  return true;
                }
              };

          FutureTask<Boolean> futureTask = new FutureTask<Boolean>(initTask);
          activity.runOnUiThread(futureTask);

          // get blocks until the UI thread has run the task; an exception thrown there arrives
          // wrapped, and its cause is what gets logged.
          try {
            if (!futureTask.get()) Log.e(TAG, "Can't init aatkit!");
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initWithConfiguration call error!", e.getCause());
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "initWithConfiguration passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Shorter init taking rule caching and initial rules directly; unlike initWithConfiguration it
   * sets no consent and passes initialRules as given, even when empty.
   */
  class initWithRulesCaching implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final Boolean isCachingEnabled = args[0].getAsBool();
        final String initialRules = args[1].getAsString();

        Log.d(TAG, "initWithRulesCaching");
        if (isActivity(ctx) && !AATKit.isInitialized()) {
          FutureTask<Boolean> futureTask =
              new FutureTask<Boolean>(
                  new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                      PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Adobe, VERSION);
                      AATKit.init(activity.getApplication(), context, isCachingEnabled.booleanValue(), initialRules);
                      AATKit.onActivityResume(activity);
                      isInitialized = true;
                      return true;
                    }
                  });

          activity.runOnUiThread(futureTask);

          try {
            if (!futureTask.get()) Log.e(TAG, "Can't init aatkit!");
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initWithRulesCaching call error!", e.getCause());
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "initWithRulesCaching passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Initializes with a test account id; like the other init functions it blocks until the UI
   * thread has finished and does nothing when the library is already initialized.
   */
  class initWithTestMode implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final int testID = args[0].getAsInt();

        Log.d(TAG, "initWithTestMode");
        if (isActivity(ctx) && !AATKit.isInitialized()) {
          FutureTask<Boolean> futureTask =
              new FutureTask<Boolean>(
                  new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                      Log.d(TAG, "Init testID = " + testID);
                      PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Adobe, VERSION);
                      AATKit.init(activity.getApplication(), context, testID);
                      AATKit.onActivityResume(activity);
                      isInitialized = true;
                      return true;
                    }
                  });

          activity.runOnUiThread(futureTask);

          try {
            if (!futureTask.get()) Log.e(TAG, "Can't init aatkit!");
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initWithTestMode call error!", e.getCause());
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "initWithTestMode passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Init without arguments, so there is no outer argument try; a failure inside the task is still
   * caught and logged around get.
   */
  class init implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      Log.d(TAG, "init");
      if (isActivity(ctx) && !AATKit.isInitialized()) {
        FutureTask<Boolean> futureTask =
            new FutureTask<Boolean>(
                new Callable<Boolean>() {
                  public Boolean call() throws Exception {
                    PluginVersioningTool.appendPluginInformation(PluginVersioningTool.PluginName.Adobe, VERSION);
                    AATKit.init(activity.getApplication(), context);
                    AATKit.onActivityResume(activity);
                    isInitialized = true;
                    return true;
                  }
                });

        activity.runOnUiThread(futureTask);

        try {
          if (!futureTask.get()) Log.e(TAG, "Can't init aatkit!");
        } catch (Exception e) {
          e.printStackTrace();
          Log.e(TAG, "init call error!", e.getCause());
        }
      }
      return null;
    }
  }

  /**
   * Turns the AIR deactivate event into a pause and stops reloading for each placement flagged in
   * placementsAutoreload, without clearing the flags so onActivate restarts the same set. The work
   * runs on the calling thread, not through runOnUiThread.
   */
  class onDeactivate implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      log("onPause");
      if (isInitialized && isActivity(ctx) && isAATKit()) {
        AATKit.onActivityPause(activity);
        for (Map.Entry<String, Boolean> entry : placementsAutoreload.entrySet()) {
          if (entry.getValue()) {
            AATKit.stopPlacementAutoReload(placementsMap.get(entry.getKey()));
          }
        }
      }
      return null;
    }
  }

  /**
   * Mirrors onDeactivate: resumes the library and restarts default autoreload for each flagged
   * placement.
   */
  class onActivate implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      log("onResume");
      if (isInitialized && isActivity(ctx) && isAATKit()) {
        AATKit.onActivityResume(activity);
        for (Map.Entry<String, Boolean> entry : placementsAutoreload.entrySet()) {
          if (entry.getValue()) {
            AATKit.startPlacementAutoReload(placementsMap.get(entry.getKey()));
          }
        }
      }
      return null;
    }
  }

  /** ManagedConsent delegate */
  public void managedConsentNeedsUserInterface(ManagedConsent sender) {
    // Remembers which consent asked, so showConsentDialogIfNeeded shows that one once AIR, told by
    // the status event, decides to call it.
    managedConsentNeedingUI = sender;
    context.dispatchStatusEventAsync("aatkitManagedConsentNeedsUserInterface", "");
  }

  /**
   * The consent callbacks only forward to AIR as status events; where a network name is given it
   * becomes the event level.
   */
  public void managedConsentCMPFinished() {
    context.dispatchStatusEventAsync("managedConsentCMPFinished", "");
  }

  public void managedConsentCMPFailedToLoad(ManagedConsent sender, String networkName) {
    context.dispatchStatusEventAsync("managedConsentCMPFailedToLoad", networkName);
  }

  public void managedConsentCMPFailedToShow(ManagedConsent sender, String networkName) {
    context.dispatchStatusEventAsync("managedConsentCMPFailedToShow", networkName);
  }

  /** VendorConsent delegate */
  public NonIABConsent getConsentForNetwork(AdNetwork toNetwork) {
    // Answers from the list captured at initialization: listed networks are OBTAINED and all
    // others WITHHELD, so this never returns UNKNOWN.
    return vendorConsentObtainedNetworks.contains(toNetwork) ? NonIABConsent.OBTAINED : NonIABConsent.WITHHELD;
  }

  public NonIABConsent getConsentForAddapptr() {
    return vendorConsentForAddapptr;
  }

  /**
   * Maps AIR codes through the Obtained and Withheld constants, so 2 gives WITHHELD while 0, 3 or
   * any other value gives UNKNOWN.
   */
  private NonIABConsent getNonIABConsent(int index) {
    NonIABConsent consent;
    switch (index) {
      case Obtained:
        consent = NonIABConsent.OBTAINED;
        break;
      case Withheld:
        consent = NonIABConsent.WITHHELD;
        break;
      default:
        consent = NonIABConsent.UNKNOWN;
        break;
    }
    return consent;
  }

  /**
   * Used for enabling networks, keyword targeting and vendor consent. A network without a case
   * logs and falls back to EMPTY.
   */
  private AdNetwork getAdNetwork(AATKitAdNetwork network) {
    // Has a case for every AATKitAdNetwork constant, each mapped to the library constant of the
    // same name.
    AdNetwork adNetwork;
    switch (network) {
      case ADCOLONY:
        adNetwork = AdNetwork.ADCOLONY;
        break;
      case ADMOB:
        adNetwork = AdNetwork.ADMOB;
        break;
      case ADX:
        adNetwork = AdNetwork.ADX;
        break;
      case APPLOVIN:
        adNetwork = AdNetwork.APPLOVIN;
        break;
      case APPNEXUS:
        adNetwork = AdNetwork.APPNEXUS;
        break;
      case DFP:
        adNetwork = AdNetwork.DFP;
        break;
      case EMPTY:
        adNetwork = AdNetwork.EMPTY;
        break;
      case FACEBOOK:
        adNetwork = AdNetwork.FACEBOOK;
        break;
      case FLURRY:
        adNetwork = AdNetwork.FLURRY;
        break;
      case GENERICVAST:
        adNetwork = AdNetwork.GENERICVAST;
        break;
      case INMOBI:
        adNetwork = AdNetwork.INMOBI;
        break;
      case MOPUB:
        adNetwork = AdNetwork.MOPUB;
        break;
      case OGURY:
        adNetwork = AdNetwork.OGURY;
        break;
      case ONEBYAOL:
        adNetwork = AdNetwork.ONEBYAOL;
        break;
      case SMAATO:
        adNetwork = AdNetwork.SMAATO;
        break;
      case SMARTAD:
        adNetwork = AdNetwork.SMARTAD;
        break;
      case SPOTX:
        adNetwork = AdNetwork.SPOTX;
        break;
      case UNITYADS:
        adNetwork = AdNetwork.UNITYADS;
        break;
      case RUBICON:
        adNetwork = AdNetwork.RUBICON;
        break;
      case AMAZONHB:
        adNetwork = AdNetwork.AMAZONHB;
        break;
      case YANDEX:
        adNetwork = AdNetwork.YANDEX;
        break;
      case CRITEOSDK:
        adNetwork = AdNetwork.CRITEOSDK;
        break;
      case HUAWEI:
        adNetwork = AdNetwork.HUAWEI;
        break;
      case PUBNATIVE:
        adNetwork = AdNetwork.PUBNATIVE;
        break;
      case TEADS:
        adNetwork = AdNetwork.TEADS;
        break;
      default:
        adNetwork = AdNetwork.EMPTY;
        log("This network does not exist or it's not supported!");
    }
    return adNetwork;
  }

  /**
   * Status events carry string levels, so the boolean is sent as "true" or "false".
   */
  public void aatkitObtainedAdRules(boolean fromTheServer) {
    log("EventObtainedAdRules: " + fromTheServer);
    String rulesObtained = fromTheServer ? "true" : "false";
    context.dispatchStatusEventAsync("aatkitObtainedAdRules", rulesObtained);
  }

  /**
   * Placement callbacks look the id up twice with getPlacementNameById, once for the log and once
   * for the event, and send the AIR name as the event level.
   */
  public void aatkitHaveAd(int placementId) {
    log("EventHaveAd: " + getPlacementNameById(placementId));
    context.dispatchStatusEventAsync("aatkitHaveAd", getPlacementNameById(placementId));
  }

  public void aatkitNoAd(int placementId) {
    log("EventNoAds: " + getPlacementNameById(placementId));
    context.dispatchStatusEventAsync("aatkitNoAd", getPlacementNameById(placementId));
  }

  public void aatkitShowingEmpty(int placementId) {
    log("EventShowingEmpty: " + getPlacementNameById(placementId));
    context.dispatchStatusEventAsync("aatkitShowingEmpty", getPlacementNameById(placementId));
  }

  @Override
  public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {
      // Do nothing on Android.
  }

  @Override
  public void aatkitUnknownBundleId() {
      // Do nothing on Android.
  }

  @Override
  public void aatkitPauseForAd(int placementId) {
    log("EventPauseForAd: " + getPlacementNameById(placementId));
    context.dispatchStatusEventAsync("aatkitPauseForAd", getPlacementNameById(placementId));
  }

  public void aatkitResumeAfterAd(int placementId) {
    log("EventResumeAfterAd: " + getPlacementNameById(placementId));
    context.dispatchStatusEventAsync("aatkitResumeAfterAd", getPlacementNameById(placementId));
  }

  public void aatkitUserEarnedIncentive(int placementId) {
    log("EventUserEarnedIncentive: " + getPlacementNameById(placementId));
    context.dispatchStatusEventAsync("aatkitUserEarnedIncentive", getPlacementNameById(placementId));
  }

  /**
   * Swaps in the newly loaded multi-size banner: the previous banner's layout params are taken
   * before it is destroyed and reused for the new view, so a position set through the placement
   * functions survives each new ad. Only a placement's first banner gets the default bottom-center
   * params. It relies on the activity stored by the last isActivity call.
   */
  public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout bannerView) {
    log("EventHaveAdForPlacementWithBannerView: " + getPlacementNameById(placementId));
    FrameLayout.LayoutParams lastParams = null;
    BannerPlacementLayout lastBanner = loadedMultiSizeBanners.get(placementId);
    
    if(lastBanner != null) {
      // The cast holds because this method added the previous banner to the content FrameLayout,
      // which gave it FrameLayout params.
      lastParams = (LayoutParams) lastBanner.getLayoutParams();
      lastBanner.destroy();
    }
    
    loadedMultiSizeBanners.put(placementId, bannerView);
    
    FrameLayout contentView =
        activity.getWindow().getDecorView().findViewById(android.R.id.content);

    LayoutParams params = lastParams;

    if(params == null)
    {
      params =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    }
    contentView.addView(bannerView, params);

    context.dispatchStatusEventAsync("aatkitHaveMultisizeAd", getPlacementNameById(placementId));
  }

  /**
   * Same blocking pattern as hasAdForPlacement; returns the library's Boolean from showPlacement,
   * or null when the checks fail or the task throws.
   */
  class showPlacement implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        final String placementName = args[0].getAsString();

        log("showPlacement: " + placementName);
        if (isActivity(ctx) && isAATKit()) {
          FutureTask<Boolean> futureTask =
              new FutureTask<Boolean>(
                  new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                      return AATKit.showPlacement(placementsMap.get(placementName));
                    }
                  });

          activity.runOnUiThread(futureTask);

          try {
            return FREObject.newObject(futureTask.get());
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "showPlacement call error!", e.getCause());
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "showPlacement passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * The promo functions are registered so AIR calls resolve, but on Android they only log.
   */
  class enablePromo implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      log("enablePromo not supported.");
      return null;
    }
  }

  class disablePromo implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      log("disablePromo not supported.");
      return null;
    }
  }

  class preparePromo implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      log("preparePromo not supported.");
      return null;
    }
  }

  /**
   * Answers false through the same blocking UI-thread task used elsewhere, or null when the checks
   * fail; reading args[1] first makes a call with fewer than two arguments log an argument error.
   */
  class showPromo implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      try {
        args[1].getAsBool();
        log("showPromo not supported.");
        if (isActivity(ctx) && isAATKit()) {
          FutureTask<Boolean> futureTask =
              new FutureTask<Boolean>(
                  new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                      return false;
                    }
                  });

          activity.runOnUiThread(futureTask);

          try {
            return FREObject.newObject(futureTask.get());
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "showPromo call error!", e.getCause());
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "showPromo passedArgs error!");
        e.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Presents the managed consent dialog on the UI thread and, when it completes, sends
   * aatkitManagedConsentCompletion to AIR. Requires managedConsent to be set, which happens only
   * in initWithConfiguration with consent type 0 or 1.
   */
  class showConsentDialog implements FREFunction {
    public FREObject call(FREContext ctx, FREObject[] args) {
      log("showConsentDialog");
      if (isActivity(ctx) && isAATKit()) {
        activity.runOnUiThread(
            new Runnable() {
              public void run() {
                managedConsent.presentConsentDialog( activity, new Runnable() {
                  public void run() {
                    context.dispatchStatusEventAsync("aatkitManagedConsentCompletion", "");
                  }
                });
              }
            });
      }
      return null;
    }
  }
}
