/*
 * An immutable value: the constructor stores each argument as given, and each getter returns it
 * unchanged, with nothing checked, converted or derived.
 */
package com.teamdev.jxbrowser.chromium.events;

/**
 * A gesture in the browser: its position in the view and on the screen, its kind, its device and
 * the modifier keys held.
 */
public class GestureEvent {

  private final int x;
  private final int y;
  private final int absX;
  private final int absY;
  /**
   * Kind and device are enum references, and the constructor does not reject null for either, so
   * readers should allow for it.
   */
  private final GestureType gestureType;
  private final GestureDevice gestureDevice;
  /**
   * These five flags are independent of each other, so any mix can be held at once, such as shift
   * and control together.
   */
  private final boolean altDown;
  private final boolean altGraphDown;
  private final boolean shiftDown;
  private final boolean controlDown;
  private final boolean metaDown;

  /**
   * The modifier flags come as five booleans in alt, alt-graph, shift, control, meta order;
   * swapping two of them still compiles, so callers must keep this exact order.
   */
  public GestureEvent(int x, int y, int absX, int absY, GestureType gestureType,
      GestureDevice gestureDevice, boolean altDown, boolean altGraphDown, boolean shiftDown,
      boolean controlDown, boolean metaDown) {
    this.x = x;
    this.y = y;
    this.absX = absX;
    this.absY = absY;
    this.gestureType = gestureType;
    this.gestureDevice = gestureDevice;
    this.altDown = altDown;
    this.altGraphDown = altGraphDown;
    this.shiftDown = shiftDown;
    this.controlDown = controlDown;
    this.metaDown = metaDown;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getAbsX() {
    return absX;
  }

  public int getAbsY() {
    return absY;
  }

  public GestureType getGestureType() {
    return gestureType;
  }

  public GestureDevice getGestureDevice() {
    return gestureDevice;
  }

  public boolean isAltDown() {
    return altDown;
  }

  public boolean isAltGraphDown() {
    return altGraphDown;
  }

  public boolean isShiftDown() {
    return shiftDown;
  }

  public boolean isControlDown() {
    return controlDown;
  }

  public boolean isMetaDown() {
    return metaDown;
  }
}
