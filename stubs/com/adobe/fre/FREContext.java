// Stand-in for the Adobe AIR runtime's Java API (FREContext): the host hands the context its
// activity and a listener for status events; AIR itself cannot be had here.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class FREContext {
  private Activity activity;
  private BiConsumer<String, String> statusListener;

  /** Host side: the activity of the AIR app. */
  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  /** Host side: receives each status event as (code, level). */
  public void setStatusListener(BiConsumer<String, String> statusListener) {
    this.statusListener = statusListener;
  }

  public Activity getActivity() {
    return activity;
  }

  /**
   * The listener runs at once on the caller's thread, where AIR queues the event for ActionScript.
   */
  public void dispatchStatusEventAsync(String code, String level) {
    if (statusListener != null) statusListener.accept(code, level);
  }

  public abstract Map<String, FREFunction> getFunctions();

  public abstract void dispose();
}
