package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.BrowserKeyEvent.KeyEventType;
import com.teamdev.jxbrowser.chromium.internal.MouseEventType;
import com.teamdev.jxbrowser.chromium.internal.NativeModifiers;

import javafx.event.EventType;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Window;

/**
 * Turns JavaFX input events into the values that the browser takes.
 */
public final class FXUtil {

  private FXUtil() {
  }

  /**
   * True when JavaFX draws the window at the scale factor itself, so that its coordinates are the
   * browser's and the browser's device pixels are drawn scaled down; false when JavaFX shows device
   * pixels one to one, so that its coordinates are divided by the factor. True without a window.
   */
  public static boolean isDpiAware(Window window, double scaleFactor) {
    return window == null || window.getOutputScaleX() == scaleFactor;
  }

  public static int getModifiers(KeyEvent event) {
    return getModifiers(event.isShiftDown(), event.isControlDown(), event.isAltDown(),
                        event.isMetaDown());
  }

  public static int getModifiers(ScrollEvent event) {
    return getModifiers(event.isShiftDown(), event.isControlDown(), event.isAltDown(),
                        event.isMetaDown());
  }

  /**
   * The keys and the mouse buttons held down.
   */
  public static int getNativeModifiers(MouseEvent event) {
    return getModifiers(event.isShiftDown(), event.isControlDown(), event.isAltDown(),
                        event.isMetaDown())
           | (event.isPrimaryButtonDown() ? NativeModifiers.LEFT_BUTTON : 0)
           | (event.isMiddleButtonDown() ? NativeModifiers.MIDDLE_BUTTON : 0)
           | (event.isSecondaryButtonDown() ? NativeModifiers.RIGHT_BUTTON : 0);
  }

  private static int getModifiers(boolean shift, boolean control, boolean alt, boolean meta) {
    return (shift ? NativeModifiers.SHIFT : 0) | (control ? NativeModifiers.CONTROL : 0)
           | (alt ? NativeModifiers.ALT : 0) | (meta ? NativeModifiers.META : 0);
  }

  /**
   * The MouseEventType value of the event; a drag detection is a drag.
   */
  public static int getNativeEventType(MouseEvent event) {
    EventType<? extends MouseEvent> type = event.getEventType();
    MouseEventType result =
        type == MouseEvent.MOUSE_PRESSED ? MouseEventType.PRESS
        : type == MouseEvent.MOUSE_RELEASED ? MouseEventType.RELEASE
        : type == MouseEvent.MOUSE_DRAGGED || type == MouseEvent.DRAG_DETECTED
          ? MouseEventType.DRAG
        : type == MouseEvent.MOUSE_ENTERED || type == MouseEvent.MOUSE_ENTERED_TARGET
          ? MouseEventType.ENTER
        : type == MouseEvent.MOUSE_EXITED || type == MouseEvent.MOUSE_EXITED_TARGET
          ? MouseEventType.EXIT
        : type == MouseEvent.MOUSE_CLICKED ? MouseEventType.CLICK
        : MouseEventType.MOVE;
    return result.ordinal();
  }

  /**
   * The browser's type of the key event, or null for one that has none.
   */
  public static KeyEventType getBrowserKeyEventType(KeyEvent event) {
    EventType<KeyEvent> type = event.getEventType();
    return type == KeyEvent.KEY_PRESSED ? KeyEventType.KEY_PRESSED
           : type == KeyEvent.KEY_RELEASED ? KeyEventType.KEY_RELEASED
           : type == KeyEvent.KEY_TYPED ? KeyEventType.KEY_TYPED : null;
  }
}
