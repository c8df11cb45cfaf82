/*
 * Carries a display id as a long; the message holds nothing else.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class NotifyDisplayChangedMessage extends Message {

  public long displayId;

  public NotifyDisplayChangedMessage() {
    super(MessageType.NotifyDisplayChanged);
  }
}
