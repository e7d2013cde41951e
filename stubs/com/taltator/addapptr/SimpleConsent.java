// Stand-in for the AATKit ad SDK's fixed consent: one non-IAB state for all networks.
package com.taltator.addapptr;

public class SimpleConsent extends Consent {
  final NonIABConsent consent;

  public SimpleConsent(NonIABConsent consent) {
    this.consent = consent;
  }
}
