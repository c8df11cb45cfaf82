/*
 * A listener that sets handle on a posted message sends it back in the answer.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnGetParentForWindowlessPluginMessage extends Message {

  public long handle;

  public OnGetParentForWindowlessPluginMessage() {
    super(MessageType.OnGetParentForWindowlessPlugin);
  }
}
