/*
 * Holds the four values CursorType.toJavaCursor takes; pixels matter there only for the CUSTOM
 * type.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnCursorChangeMessage extends Message {

  public int cursorType;
  public byte[] pixels;
  public int width;
  public int height;

  public OnCursorChangeMessage() {
    super(MessageType.OnCursorChange);
  }
}
