/*
 * Same four int fields as FrameSetBoundsMessage; only its MessageType tells the two apart.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class FrameMovedMessage extends Message {

  public int x;
  public int y;
  public int width;
  public int height;

  public FrameMovedMessage() {
    super(MessageType.FrameMoved);
  }
}
