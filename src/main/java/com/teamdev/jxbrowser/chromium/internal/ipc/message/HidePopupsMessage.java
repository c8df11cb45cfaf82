/*
 * Has no fields; receiving a message of this type is the whole signal.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class HidePopupsMessage extends Message {

  public HidePopupsMessage() {
    super(MessageType.HidePopups);
  }
}
