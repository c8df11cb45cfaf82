/*
 * Reports one key event; text is a String, so it may hold several characters, or null when unset.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnHandleKeyEventMessage extends Message {

  public int eventType;
  public int nativeKeyCode;
  public int modifiers;
  public String text;
  public boolean handled;

  public OnHandleKeyEventMessage() {
    super(MessageType.OnHandleKeyEvent);
  }
}
