// Stand-in for the AATKit ad SDK's consent states outside the IAB framework.
package com.taltator.addapptr;

public enum NonIABConsent {
  OBTAINED,
  WITHHELD,
  UNKNOWN
}
