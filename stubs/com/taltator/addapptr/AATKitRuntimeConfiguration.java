// Stand-in for the AATKit ad SDK's run-time configuration: the settings AATKit.reconfigure applies.
package com.taltator.addapptr;

public class AATKitRuntimeConfiguration {
  boolean consentRequired;
  boolean useGeoLocation;

  public void setConsentRequired(boolean consentRequired) {
    this.consentRequired = consentRequired;
  }

  public void setUseGeoLocation(boolean useGeoLocation) {
    this.useGeoLocation = useGeoLocation;
  }
}
