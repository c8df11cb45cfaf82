/*
 * Fieldless like FocusMessage; only their MessageType tells the two apart.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class UnfocusMessage extends Message {

  public UnfocusMessage() {
    super(MessageType.Unfocus);
  }
}
