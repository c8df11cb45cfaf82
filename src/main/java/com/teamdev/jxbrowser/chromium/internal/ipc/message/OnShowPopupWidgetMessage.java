/*
 * Carries a channelId of its own, apart from the channel it travels on.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnShowPopupWidgetMessage extends Message {

  public int channelId;
  public java.awt.Rectangle popupBounds;
  public double deviceScaleFactor;

  public OnShowPopupWidgetMessage() {
    super(MessageType.OnShowPopupWidget);
  }
}
