// Stand-in for the AATKit ad SDK's Google CMP: it always loads.
package com.taltator.addapptr.consent;

import android.app.Activity;

public class CMPGoogle extends CMP {
  public CMPGoogle(Activity activity) {
    super("Google", true);
  }
}
