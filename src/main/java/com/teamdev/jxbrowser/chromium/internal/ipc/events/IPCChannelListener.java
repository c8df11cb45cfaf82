package com.teamdev.jxbrowser.chromium.internal.ipc.events;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;

/**
 * Told when the browser process opens or closes a channel.
 */
public interface IPCChannelListener {

  void onChannelAdded(Channel channel);

  void onChannelRemoved(Channel channel);
}
