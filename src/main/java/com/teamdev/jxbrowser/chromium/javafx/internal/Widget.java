/*
 * Holds the IPC connection and the channel of one browser view for the node's whole life, both
 * fixed at construction. Subclasses supply the rest: disposal, the four input handlers, and the
 * drag-and-drop switch.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.InputEventsHandler;
import com.teamdev.jxbrowser.chromium.events.GestureEvent;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;

import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;

/**
 * A browser view's node: keeps the IPC and the view's channel.
 */
public abstract class Widget extends Region {

  private final IPC ipc;
  private final Channel channel;

  protected Widget(IPC ipc, Channel channel) {
    this.ipc = ipc;
    this.channel = channel;
  }

  /**
   * Protected access in Java also opens this to the package, so LightWeightPopup reads an owner's
   * IPC here to build its popup view on the same connection.
   */
  protected IPC getIPC() {
    return ipc;
  }

  protected Channel getChannel() {
    return channel;
  }

  /**
   * Subclasses decide what disposal releases; LightWeightPopup calls it on the FX thread once the
   * popup's channel is removed.
   */
  public abstract void dispose();

  public abstract void setKeyEventsHandler(InputEventsHandler<KeyEvent> handler);

  public abstract void setMouseEventsHandler(InputEventsHandler<MouseEvent> handler);

  public abstract void setScrollEventsHandler(InputEventsHandler<ScrollEvent> handler);

  public abstract void setGestureEventsHandler(InputEventsHandler<GestureEvent> handler);

  public abstract boolean isDragAndDropEnabled();

  public abstract void setDragAndDropEnabled(boolean enabled);
}
