package com.teamdev.jxbrowser.chromium.javafx.internal;

/**
 * A mouse button, with the value that the browser takes.
 */
public enum MouseButtonType {
  NOBUTTON(-1),
  PRIMARY(0),
  MIDDLE(1),
  SECONDARY(2);

  private final int value;

  MouseButtonType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
