// Stand-in for the AATKit ad SDK's VAST ad data; the stand-in delivers no VAST ads.
package com.taltator.addapptr.ad;

public class VASTAdData {}
