package com.teamdev.jxbrowser.chromium.internal;

/**
 * The type of a mouse event on the wire, which carries its ordinal.
 */
public enum MouseEventType {
  PRESS,
  RELEASE,
  MOVE,
  DRAG,
  ENTER,
  EXIT,
  CLICK,
  WHEEL;

  public static MouseEventType from(int value) {
    return values()[value];
  }
}
