/*
 * Sends bounds as one serializable java.awt.Rectangle, not four ints.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class SetBoundsMessage extends Message {

  public java.awt.Rectangle bounds;

  public SetBoundsMessage() {
    super(MessageType.SetBounds);
  }
}
