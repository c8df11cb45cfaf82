/*
 * Carries no fields; its MessageType is all the receiver gets.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnRenderViewGoneMessage extends Message {

  public OnRenderViewGoneMessage() {
    super(MessageType.OnRenderViewGone);
  }
}
