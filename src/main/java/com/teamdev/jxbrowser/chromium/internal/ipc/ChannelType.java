package com.teamdev.jxbrowser.chromium.internal.ipc;

/**
 * The kind of a channel: a browser view's own channel or the renderer channel of the same id.
 */
public enum ChannelType {
  BROWSER,
  RENDER
}
