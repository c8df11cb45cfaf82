/*
 * Carries a drag start point and its content as strings; any of them is null when unset.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnStartDraggingMessage extends Message {

  public int x;
  public int y;
  public String url;
  public String urlTitle;
  public String text;
  public String html;
  public String customData;
  public String htmlBaseURL;

  public OnStartDraggingMessage() {
    super(MessageType.OnStartDragging);
  }
}
