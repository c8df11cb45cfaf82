package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelAdapter;

import java.awt.Rectangle;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.stage.Popup;

/**
 * A popup of the browser, such as the list of a select element: a popup window at the bounds,
 * given relative to the owner view in the browser's coordinates, that holds a lightweight view of
 * the popup's channel. It hides when that channel is removed.
 */
public class LightWeightPopup {

  private final LightWeightWidgetView owner;
  private final LightWeightWidgetView view;
  private final Rectangle bounds;
  private final double scaleFactor;
  private Popup popup;

  /**
   * Makes the view at once, so that it gets the popup channel's messages from now on.
   */
  public LightWeightPopup(LightWeightWidgetView owner, int channelId, Rectangle bounds,
                          double scaleFactor) {
    this.owner = owner;
    this.bounds = bounds;
    this.scaleFactor = scaleFactor;
    final IPC ipc = owner.getIPC();
    view = new LightWeightWidgetView(ipc, ipc.getChannel(channelId));
    ipc.addIPCChannelListener(new IPCChannelAdapter() {
      @Override
      public void onChannelRemoved(Channel channel) {
        if (channel == view.getChannel()) {
          ipc.removeIPCChannelListener(this);
          Platform.runLater(() -> {
            if (popup != null) {
              popup.hide();
            }
            view.dispose();
          });
        }
      }
    });
  }

  public void show() {
    Platform.runLater(() -> {
      double scale = FXUtil.isDpiAware(owner.getScene().getWindow(), scaleFactor) ? 1 : scaleFactor;
      Point2D location = owner.localToScreen(bounds.x * scale, bounds.y * scale);
      popup = new Popup();
      view.setManaged(false);
      popup.getContent().add(view);
      popup.show(owner, location.getX(), location.getY());
      view.resize(bounds.width * scale, bounds.height * scale);
    });
  }
}
