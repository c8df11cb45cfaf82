/*
 * Same fields as OnHandleKeyEventMessage except handled; only the type sets them apart.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnKeyEventMessage extends Message {

  public int eventType;
  public int nativeKeyCode;
  public int modifiers;
  public String text;

  public OnKeyEventMessage() {
    super(MessageType.OnKeyEvent);
  }
}
