/*
 * Carries only tooltipText, a String that is null when never set.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnTooltipChangeMessage extends Message {

  public String tooltipText;

  public OnTooltipChangeMessage() {
    super(MessageType.OnTooltipChange);
  }
}
