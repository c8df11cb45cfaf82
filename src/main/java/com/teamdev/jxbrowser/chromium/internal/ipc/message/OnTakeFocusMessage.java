/*
 * One flag, reverse, which is false unless the sender sets it.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnTakeFocusMessage extends Message {

  public boolean reverse;

  public OnTakeFocusMessage() {
    super(MessageType.OnTakeFocus);
  }
}
