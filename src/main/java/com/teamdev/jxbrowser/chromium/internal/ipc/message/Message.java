package com.teamdev.jxbrowser.chromium.internal.ipc.message;

import java.io.Serializable;

/**
 * A message that travels over a channel.
 */
public abstract class Message implements Serializable {

  private final MessageType type;

  protected Message(MessageType type) {
    this.type = type;
  }

  public MessageType getType() {
    return type;
  }
}
