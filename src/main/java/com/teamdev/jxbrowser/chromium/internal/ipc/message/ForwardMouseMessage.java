/*
 * Forwards one mouse event as primitives only, so any field the sender leaves unset reaches the
 * browser as zero.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class ForwardMouseMessage extends Message {

  public int eventType;
  public int x;
  public int y;
  public int globalX;
  public int globalY;
  public int windowX;
  public int windowY;
  public int button;
  public int clickCount;
  public int modifiers;

  public ForwardMouseMessage() {
    super(MessageType.ForwardMouse);
  }
}
