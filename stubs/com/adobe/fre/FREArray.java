// Stand-in for the Adobe AIR runtime's Java API (FREArray): an ActionScript array of values.
package com.adobe.fre;

public class FREArray extends FREObject {
  private final FREObject[] elements;

  public FREArray(FREObject... elements) {
    super(null);
    this.elements = elements;
  }

  public long getLength() {
    return elements.length;
  }

  public FREObject getObjectAt(long index) {
    return elements[(int) index];
  }
}
