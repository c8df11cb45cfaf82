/*
 * Fieldless; the arrival of this type is the whole notice.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnRenderViewCreatedMessage extends Message {

  public OnRenderViewCreatedMessage() {
    super(MessageType.OnRenderViewCreated);
  }
}
