/*
 * Carries windowHandle as a long, wide enough for a 64-bit value.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class FrameAttachMessage extends Message {

  public long windowHandle;

  public FrameAttachMessage() {
    super(MessageType.FrameAttach);
  }
}
