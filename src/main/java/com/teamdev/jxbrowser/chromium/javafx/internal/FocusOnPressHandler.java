package com.teamdev.jxbrowser.chromium.javafx.internal;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * The mouse-pressed handler of a lightweight view: a press focuses the view and goes no further,
 * so that no parent takes the focus back.
 */
final class FocusOnPressHandler implements EventHandler<MouseEvent> {

  private final LightWeightWidgetView view;

  FocusOnPressHandler(LightWeightWidgetView view) {
    this.view = view;
  }

  @Override
  public void handle(MouseEvent event) {
    view.requestFocus();
    event.consume();
  }
}
