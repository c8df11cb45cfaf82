/*
 * Forwards one keyboard event; every field is a primitive, so an unset one arrives as zero or
 * false.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class ForwardKeyboardMessage extends Message {

  public int eventType;
  public boolean systemKey;
  public int windowsKeyCode;
  public char keyChar;
  public int modifiers;

  public ForwardKeyboardMessage() {
    super(MessageType.ForwardKeyboard);
  }
}
