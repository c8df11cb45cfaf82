/*
 * Carries no fields; its MessageType alone is what the receiver gets.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class FocusMessage extends Message {

  public FocusMessage() {
    super(MessageType.Focus);
  }
}
