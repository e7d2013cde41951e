// Stand-in for the AATKit ad SDK's start configuration: it keeps every setting AATKit.init reads.
package com.taltator.addapptr;

import android.app.Application;

/**
 * Each setter only stores its argument in a package-visible field, with no check; nothing is
 * applied until that field is read.
 */
public class AATKitConfiguration extends AATKitRuntimeConfiguration {
  final Application application;
  AATKit.Delegate delegate;
  String alternativeBundleId;
  String initialRules;
  boolean shouldCacheRules;
  boolean shouldReportUsingAlternativeBundleId;
  int testModeAccountId;
  Consent consent;

  public AATKitConfiguration(Application application) {
    this.application = application;
  }

  public void setDelegate(AATKit.Delegate delegate) {
    this.delegate = delegate;
  }

  public void setAlternativeBundleId(String alternativeBundleId) {
    this.alternativeBundleId = alternativeBundleId;
  }

  public void setInitialRules(String initialRules) {
    this.initialRules = initialRules;
  }

  public void setShouldCacheRules(boolean shouldCacheRules) {
    this.shouldCacheRules = shouldCacheRules;
  }

  public void setShouldReportUsingAlternativeBundleId(boolean shouldReport) {
    this.shouldReportUsingAlternativeBundleId = shouldReport;
  }

  public void setTestModeAccountId(int testModeAccountId) {
    this.testModeAccountId = testModeAccountId;
  }

  public void setConsent(Consent consent) {
    this.consent = consent;
  }
}
