// Stand-in for the AATKit ad SDK's ad network list (the networks the extension maps to).
package com.taltator.addapptr;

public enum AdNetwork {
  ADCOLONY,
  ADMOB,
  ADX,
  AMAZONHB,
  APPLOVIN,
  APPNEXUS,
  CRITEOSDK,
  DFP,
  EMPTY,
  FACEBOOK,
  FLURRY,
  GENERICVAST,
  HUAWEI,
  INMOBI,
  MOPUB,
  OGURY,
  ONEBYAOL,
  PUBNATIVE,
  RUBICON,
  SMAATO,
  SMARTAD,
  SPOTX,
  TEADS,
  UNITYADS,
  YANDEX
}
