/*
 * Reports one gesture event.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnHandleGestureEventMessage extends Message {

  public int x;
  public int y;
  public int globalX;
  public int globalY;
  public int gestureType;
  public int sourceDevice;
  public int modifiers;
  /**
   * A listener's setting of handled on a posted message returns to the poster in the answer.
   */
  public boolean handled;

  public OnHandleGestureEventMessage() {
    super(MessageType.OnHandleGestureEvent);
  }
}
