/*
 * Reports one mouse event, with modifiers as four booleans rather than one int as in
 * ForwardMouseMessage.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnHandleMouseEventMessage extends Message {

  public int eventType;
  public int x;
  public int y;
  public double deltaX;
  public double deltaY;
  public boolean shiftDown;
  public boolean controlDown;
  public boolean altDown;
  public boolean metaDown;
  public int button;
  public int clickCount;
  /**
   * Returned to the poster if a listener sets it on a posted message.
   */
  public boolean handled;

  public OnHandleMouseEventMessage() {
    super(MessageType.OnHandleMouseEvent);
  }
}
