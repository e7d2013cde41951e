// Stand-in for the AATKit ad SDK's Ogury CMP: it loads only with an asset key that is not empty.
package com.taltator.addapptr.consent;

import android.app.Activity;

public class CMPOgury extends CMP {
  public CMPOgury(Activity activity, String assetKey) {
    super("Ogury", assetKey != null && !assetKey.isEmpty());
  }
}
