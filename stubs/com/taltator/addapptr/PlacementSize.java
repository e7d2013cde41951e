// Stand-in for the AATKit ad SDK's placement sizes.
package com.taltator.addapptr;

public enum PlacementSize {
  Banner320x53,
  Banner768x90,
  Banner300x250,
  Fullscreen,
  MultiSizeBanner
}
