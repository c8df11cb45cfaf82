/*
 * Forwards one wheel event; unitsToScroll is its only double, so fractional scroll amounts
 * survive, while positions and counts travel as whole ints.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class ForwardMouseWheelMessage extends Message {

  public int x;
  public int y;
  public int globalX;
  public int globalY;
  public int windowX;
  public int windowY;
  public int scrollType;
  public double unitsToScroll;
  public int modifiers;
  public boolean horizontalScroll;
  public int scrollbarPixelsPerLine;

  public ForwardMouseWheelMessage() {
    super(MessageType.ForwardMouseWheel);
  }
}
