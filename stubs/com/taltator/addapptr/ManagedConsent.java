// Stand-in for the AATKit ad SDK's managed consent: it wraps a consent management platform (CMP)
// stand-in, loads it when created and on reload, and "shows" it by taking the user's answer as given.
package com.taltator.addapptr;

import android.app.Activity;
import android.content.Context;

import com.taltator.addapptr.consent.CMP;

public class ManagedConsent extends Consent {
  public interface ManagedConsentDelegate {
    void managedConsentNeedsUserInterface(ManagedConsent sender);

    void managedConsentCMPFinished();

    void managedConsentCMPFailedToLoad(ManagedConsent sender, String networkName);

    void managedConsentCMPFailedToShow(ManagedConsent sender, String networkName);
  }

  private final CMP cmp;
  private final ManagedConsentDelegate delegate;
  private boolean loaded;
  private boolean answered;

  public ManagedConsent(CMP cmp, Context context, ManagedConsentDelegate delegate) {
    this.cmp = cmp;
    this.delegate = delegate;
    load();
  }

  private void load() {
    loaded = cmp.loads;
    if (!loaded) delegate.managedConsentCMPFailedToLoad(this, cmp.name);
    else if (!answered) delegate.managedConsentNeedsUserInterface(this);
  }

  /** Shows the CMP if it is loaded, else reports the failure; answers whether it was shown. */
  private boolean show() {
    if (!loaded) delegate.managedConsentCMPFailedToShow(this, cmp.name);
    else answered = true;
    return loaded;
  }

  public void reload(Activity activity) {
    load();
  }

  public void showIfNeeded(Activity activity) {
    if (!answered) editConsent(activity);
  }

  public void editConsent(Activity activity) {
    if (show()) delegate.managedConsentCMPFinished();
  }

  public void presentConsentDialog(Activity activity, Runnable completion) {
    if (show()) completion.run();
  }
}
