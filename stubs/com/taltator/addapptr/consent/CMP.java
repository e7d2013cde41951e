// Stand-in for the AATKit ad SDK's consent management platform (CMP) type: no platform is reached;
// each CMP only tells its name and whether it can load.
package com.taltator.addapptr.consent;

public abstract class CMP {
  public final String name;
  public final boolean loads;

  CMP(String name, boolean loads) {
    this.name = name;
    this.loads = loads;
  }
}
