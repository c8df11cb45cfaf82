/*
 * Carries bounds as four ints, unlike SetBoundsMessage, which sends a java.awt.Rectangle.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class FrameSetBoundsMessage extends Message {

  public int x;
  public int y;
  public int width;
  public int height;

  public FrameSetBoundsMessage() {
    super(MessageType.FrameSetBounds);
  }
}
