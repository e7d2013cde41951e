// Stand-in for the AATKit ad SDK's consent type: what AATKitConfiguration.setConsent takes.
package com.taltator.addapptr;

public abstract class Consent {}
