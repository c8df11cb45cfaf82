/*
 * Carries a single focus flag, which is false unless the sender sets it.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class FrameFocusMessage extends Message {

  public boolean focus;

  public FrameFocusMessage() {
    super(MessageType.FrameFocus);
  }
}
