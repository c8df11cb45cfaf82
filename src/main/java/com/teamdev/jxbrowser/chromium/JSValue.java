package com.teamdev.jxbrowser.chromium;

/**
 * A JavaScript value as Java sees it.
 */
public class JSValue {

  private final Object value;
  private final boolean undefined;

  JSValue(final Object value, final boolean undefined) {
    this.value = value;
    this.undefined = undefined;
  }

  public boolean isNull() {
    return value == null && !undefined;
  }

  public boolean isUndefined() {
    return undefined;
  }

  /**
   * @throws IllegalStateException if this value is not a number.
   */
  public JSNumber asNumber() {
    if (!(value instanceof Double)) {
      throw new IllegalStateException("The value is not a number.");
    }
    return new JSNumber((Double) value);
  }
}
