package com.teamdev.jxbrowser.chromium.internal;

/**
 * The modifier bits of an input event on the wire: the keys held down and, for a mouse event, the
 * buttons held down.
 */
public final class NativeModifiers {

  public static final int SHIFT = 1;
  public static final int CONTROL = 1 << 1;
  public static final int ALT = 1 << 2;
  public static final int META = 1 << 3;
  public static final int LEFT_BUTTON = 1 << 6;
  public static final int MIDDLE_BUTTON = 1 << 7;
  public static final int RIGHT_BUTTON = 1 << 8;
  public static final int ALT_GRAPH = 1 << 15;

  private final int modifiers;

  public NativeModifiers(int modifiers) {
    this.modifiers = modifiers;
  }

  public boolean isShiftDown() {
    return (modifiers & SHIFT) != 0;
  }

  public boolean isControlDown() {
    return (modifiers & CONTROL) != 0;
  }

  public boolean isAltDown() {
    return (modifiers & ALT) != 0;
  }

  public boolean isAltGraphDown() {
    return (modifiers & ALT_GRAPH) != 0;
  }

  public boolean isMetaDown() {
    return (modifiers & META) != 0;
  }
}
