/*
 * Forwards one drag event; eventType holds a MouseEventType ordinal.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class ForwardDragMessage extends Message {

  public int eventType;
  public int x;
  public int y;
  public int globalX;
  public int globalY;
  /**
   * Set only for the enter and drop events, and null for the others.
   */
  public String text;
  public String url;
  public String html;

  public ForwardDragMessage() {
    super(MessageType.ForwardDrag);
  }
}
