package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.MouseEventType;

import javafx.event.EventType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * Builds the JavaFX events for the mouse events that the browser reports.
 */
public class MouseEventsProducer {

  /**
   * The event of the given MouseEventType value, MouseButtonType value and positions. The button is
   * held down on a press and a drag.
   */
  public MouseEvent produceMouseEvent(int eventType, double x, double y, double screenX,
      double screenY, int button, int clickCount) {
    EventType<MouseEvent> type = switch (MouseEventType.from(eventType)) {
      case PRESS -> MouseEvent.MOUSE_PRESSED;
      case RELEASE -> MouseEvent.MOUSE_RELEASED;
      case DRAG -> MouseEvent.MOUSE_DRAGGED;
      case ENTER -> MouseEvent.MOUSE_ENTERED;
      case EXIT -> MouseEvent.MOUSE_EXITED;
      case CLICK -> MouseEvent.MOUSE_CLICKED;
      default -> MouseEvent.MOUSE_MOVED;
    };
    MouseButton mouseButton = button == MouseButtonType.PRIMARY.getValue() ? MouseButton.PRIMARY
        : button == MouseButtonType.MIDDLE.getValue() ? MouseButton.MIDDLE
        : button == MouseButtonType.SECONDARY.getValue() ? MouseButton.SECONDARY
        : MouseButton.NONE;
    boolean down = type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED;
    return new MouseEvent(type, x, y, screenX, screenY, mouseButton, clickCount,
        false, false, false, false,
        down && mouseButton == MouseButton.PRIMARY, down && mouseButton == MouseButton.MIDDLE,
        down && mouseButton == MouseButton.SECONDARY, false, false, false, null);
  }

  /**
   * A wheel turn by the given deltas.
   */
  public ScrollEvent produceScrollEvent(double x, double y, double screenX, double screenY,
      double deltaX, double deltaY, boolean shift, boolean control, boolean alt, boolean meta) {
    return new ScrollEvent(ScrollEvent.SCROLL, x, y, screenX, screenY,
        shift, control, alt, meta, false, false, deltaX, deltaY, deltaX, deltaY,
        ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
        ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
  }
}
