/*
 * A fieldless notice; its MessageType is the only data it carries.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnFocusedMessage extends Message {

  public OnFocusedMessage() {
    super(MessageType.OnFocused);
  }
}
