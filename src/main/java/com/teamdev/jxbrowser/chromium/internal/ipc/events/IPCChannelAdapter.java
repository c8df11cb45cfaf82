package com.teamdev.jxbrowser.chromium.internal.ipc.events;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;

/**
 * An {@link IPCChannelListener} that does nothing, to override in part.
 */
public class IPCChannelAdapter implements IPCChannelListener {

  @Override
  public void onChannelAdded(Channel channel) {
  }

  @Override
  public void onChannelRemoved(Channel channel) {
  }
}
