// Stand-in for the Adobe AIR runtime's Java API (FREObject): one ActionScript value. Reading it as
// another type throws, as AIR's getters do.
package com.adobe.fre;

public class FREObject {
  private final Object value;

  FREObject(Object value) {
    this.value = value;
  }

  public static FREObject newObject(String value) {
    return new FREObject(value);
  }

  public static FREObject newObject(int value) {
    return new FREObject(value);
  }

  public static FREObject newObject(boolean value) {
    return new FREObject(value);
  }

  public String getAsString() {
    return (String) value;
  }

  /**
   * A type mismatch throws ClassCastException here, where AIR throws FRETypeMismatchException.
   */
  public int getAsInt() {
    return (Integer) value;
  }

  public boolean getAsBool() {
    return (Boolean) value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
