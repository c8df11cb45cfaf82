package com.teamdev.jxbrowser.chromium.internal.ipc.events;

import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;

/**
 * Gets every message that arrives on a channel. A posted message is answered by setting its
 * answer fields.
 */
public interface ChannelListener {

  void onMessageReceived(Message message);
}
