// Stand-in for the AATKit ad SDK's banner view: an empty frame that destroy() takes off its parent.
package com.taltator.addapptr;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BannerPlacementLayout extends FrameLayout {
  public BannerPlacementLayout(Context context) {
    super(context);
  }

  public void destroy() {
    if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
  }
}
