// Stand-in for the Adobe AIR runtime's Java API (FREFunction): a function ActionScript calls by
// its key in FREContext.getFunctions().
package com.adobe.fre;

public interface FREFunction {
  FREObject call(FREContext context, FREObject[] args);
}
