// Stand-in for the AATKit ad SDK's vendor consent: it asks its delegate for each network's consent
// and for the SDK's own.
package com.taltator.addapptr;

public class VendorConsent extends Consent {
  public interface VendorConsentDelegate {
    NonIABConsent getConsentForNetwork(AdNetwork network);

    NonIABConsent getConsentForAddapptr();
  }

  private final VendorConsentDelegate delegate;

  public VendorConsent(VendorConsentDelegate delegate) {
    this.delegate = delegate;
  }

  NonIABConsent getConsentForNetwork(AdNetwork network) {
    return delegate.getConsentForNetwork(network);
  }

  NonIABConsent getConsentForAddapptr() {
    return delegate.getConsentForAddapptr();
  }
}
