package com.teamdev.jxbrowser.chromium;

/**
 * A JavaScript number, read as the Java type that is needed.
 */
public class JSNumber {

  private final double value;

  JSNumber(final double value) {
    this.value = value;
  }

  public long getLong() {
    return (long) value;
  }

  public int getInteger() {
    return (int) value;
  }

  public byte getByte() {
    return (byte) value;
  }

  public short getShort() {
    return (short) value;
  }

  public float getFloat() {
    return (float) value;
  }
}
