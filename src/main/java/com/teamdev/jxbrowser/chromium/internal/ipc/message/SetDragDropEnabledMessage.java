/*
 * Sent by DragAndDropSupport.setDragAndDropEnabled, with enabled holding the new setting.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class SetDragDropEnabledMessage extends Message {

  public boolean enabled;

  public SetDragDropEnabledMessage() {
    super(MessageType.SetDragDropEnabled);
  }
}
