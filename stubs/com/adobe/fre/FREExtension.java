// Stand-in for the Adobe AIR runtime's Java API (FREExtension): the initializer AIR creates for
// an extension.
package com.adobe.fre;

public interface FREExtension {
  void initialize();

  FREContext createContext(String contextType);

  void dispose();
}
