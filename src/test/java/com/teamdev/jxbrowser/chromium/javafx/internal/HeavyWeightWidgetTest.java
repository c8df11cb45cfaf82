/*
 * Tests one heavyweight widget in a real, shown stage. All tests share one fixture built once: the
 * widget in the first tab of a TabPane, a button above the tabs, and the browser end of channel 6
 * on a real IPC. Every message the widget sends is queued in received, and every event its
 * handlers get is queued in handled. The tests marked 1 and 2 run first because they depend on the
 * state right after the first show; the unordered tests run after them.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import static com.teamdev.jxbrowser.chromium.javafx.internal.FxTests.fx;
import static com.teamdev.jxbrowser.chromium.javafx.internal.FxTests.next;
import static com.teamdev.jxbrowser.chromium.javafx.internal.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.chromium.BrowserKeyEvent.KeyEventType;
import com.teamdev.jxbrowser.chromium.events.GestureDevice;
import com.teamdev.jxbrowser.chromium.events.GestureEvent;
import com.teamdev.jxbrowser.chromium.events.GestureType;
import com.teamdev.jxbrowser.chromium.internal.MouseEventType;
import com.teamdev.jxbrowser.chromium.internal.NativeModifiers;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.FrameAttachMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.FrameFocusMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.FrameMovedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.FrameSetBoundsMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnHandleGestureEventMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnHandleKeyEventMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnHandleMouseEventMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnKeyEventMessage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A heavyweight widget in a shown stage, on a real IPC, with the browser end of its channel here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeavyWeightWidgetTest {

  /**
   * This queue is shared by all tests and never cleared. next skips the older messages that don't
   * match, so a test must match on the fields that tell its message apart.
   */
  private static final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
  /**
   * The tests read this queue with poll and no timeout. That relies on post coming back only after
   * the handler has run.
   */
  private static final BlockingQueue<Object> handled = new LinkedBlockingQueue<>();
  private static IPC ipc;
  private static Channel browser;
  private static HeavyWeightWidget widget;
  private static Stage stage;
  private static TabPane tabs;
  private static Button button;

  @BeforeAll
  static void setUp() throws Exception {
    startFx();
    ipc = new IPC();
    browser = Channel.connect(ipc.getPort(), 6, ChannelType.BROWSER);
    // Every message arriving at the browser end is recorded for next to search.
    browser.addChannelListener(received::add);
    fx(() -> {
      // The empty body makes an anonymous subclass of HeavyWeightWidget.
      widget = new HeavyWeightWidget(ipc, ipc.getChannel(6)) { };
      // All four handlers feed one queue, so the tests cast each polled event to the type they
      // expect.
      widget.setMouseEventsHandler(handled::add);
      widget.setScrollEventsHandler(handled::add);
      widget.setKeyEventsHandler(handled::add);
      widget.setGestureEventsHandler(handled::add);
      button = new Button("other");
      // The widget sits in the first tab, so selecting the second tab takes it off screen.
      tabs = new TabPane(new Tab("widget", widget), new Tab("other"));
      stage = new Stage();
      // BorderPane takes center, top, right, bottom and left in that order, so the tabs fill the
      // center of a 400 by 300 scene and the button sits at the top.
      stage.setScene(new Scene(new BorderPane(tabs, button, null, null, null), 400, 300));
      stage.show();
    });
  }

  @AfterAll
  static void tearDown() throws Exception {
    // Closing the stage and disposing the widget run on the FX thread, and the IPC is closed only
    // after both are done.
    fx(() -> {
      stage.close();
      widget.dispose();
    });
    ipc.close();
  }

  @Test
  @Order(1)
  void frameFollowsShowingResizeAndTabSelection() throws Exception {
    // Once shown, the widget attaches to a real native window, so the handle is not 0. Then comes
    // a move, then bounds equal to the widget's own size.
    assertNotEquals(0, next(received, FrameAttachMessage.class, m -> true).windowHandle);
    next(received, FrameMovedMessage.class, m -> true);
    int width = fx(() -> (int) widget.getWidth());
    int height = fx(() -> (int) widget.getHeight());
    next(received, FrameSetBoundsMessage.class, m -> m.width == width && m.height == height);

    // The widget fills the center, so a stage 100 pixels wider gives bounds 100 wider.
    fx(() -> stage.setWidth(stage.getWidth() + 100));
    next(received, FrameSetBoundsMessage.class, m -> m.width == width + 100);

    fx(() -> tabs.getSelectionModel().select(1));
    // Hiding the tab detaches the widget with handle 0, and showing it again attaches it with a
    // non-zero handle.
    next(received, FrameAttachMessage.class, m -> m.windowHandle == 0);
    fx(() -> tabs.getSelectionModel().select(0));
    next(received, FrameAttachMessage.class, m -> m.windowHandle != 0);
  }

  @Test
  @Order(2)
  void focusIsSentToTheFrame() throws Exception {
    fx(() -> widget.requestFocus());
    next(received, FrameFocusMessage.class, m -> m.focus);
    fx(() -> button.requestFocus());
    next(received, FrameFocusMessage.class, m -> !m.focus);
  }

  @Test
  void browserInputReachesHandlersAndAnswerCarriesResult() throws Exception {
    OnHandleMouseEventMessage mouse = new OnHandleMouseEventMessage();
    mouse.eventType = MouseEventType.PRESS.ordinal();
    mouse.x = 5;
    mouse.y = 7;
    mouse.button = MouseButtonType.SECONDARY.getValue();
    mouse.clickCount = 2;
    // A press at 5,7 with button value 2 and click count 2 must reach the handler as a
    // secondary-button MOUSE_PRESSED, and the answer reports it handled.
    assertTrue(browser.post(mouse).handled);
    MouseEvent mouseEvent = (MouseEvent) handled.poll();
    assertEquals(MouseEvent.MOUSE_PRESSED, mouseEvent.getEventType());
    assertEquals(5, mouseEvent.getX());
    assertEquals(7, mouseEvent.getY());
    assertEquals(MouseButton.SECONDARY, mouseEvent.getButton());
    assertEquals(2, mouseEvent.getClickCount());

    mouse.eventType = MouseEventType.WHEEL.ordinal();
    mouse.deltaY = -3;
    mouse.shiftDown = true;
    // The message is reused, so handled is reset first; otherwise true in the answer could be left
    // over from the press.
    mouse.handled = false;
    assertTrue(browser.post(mouse).handled);
    ScrollEvent scroll = (ScrollEvent) handled.poll();
    assertEquals(-3, scroll.getDeltaY());
    assertTrue(scroll.isShiftDown());

    OnHandleKeyEventMessage key = new OnHandleKeyEventMessage();
    key.eventType = KeyEventType.KEY_PRESSED.getValue();
    // 0x41 is the virtual-key code of the letter A, which maps back to KeyCode.A, and the CONTROL
    // flag sets isControlDown.
    key.nativeKeyCode = 0x41;
    key.modifiers = NativeModifiers.CONTROL;
    key.text = "a";
    assertTrue(browser.post(key).handled);
    KeyEvent keyEvent = (KeyEvent) handled.poll();
    assertEquals(KeyEvent.KEY_PRESSED, keyEvent.getEventType());
    assertEquals(KeyCode.A, keyEvent.getCode());
    assertTrue(keyEvent.isControlDown());

    OnHandleGestureEventMessage gesture = new OnHandleGestureEventMessage();
    gesture.x = 3;
    // x is the position in the view and globalX the position on the screen, read back as getX and
    // getAbsX.
    gesture.globalX = 30;
    gesture.gestureType = GestureType.PINCH_UPDATE.ordinal();
    gesture.sourceDevice = GestureDevice.TOUCHSCREEN.ordinal();
    gesture.modifiers = NativeModifiers.ALT;
    assertTrue(browser.post(gesture).handled);
    GestureEvent gestureEvent = (GestureEvent) handled.poll();
    assertEquals(3, gestureEvent.getX());
    assertEquals(30, gestureEvent.getAbsX());
    assertEquals(GestureType.PINCH_UPDATE, gestureEvent.getGestureType());
    assertEquals(GestureDevice.TOUCHSCREEN, gestureEvent.getGestureDevice());
    assertTrue(gestureEvent.isAltDown());

    // One past the last ordinal is a gesture type that does not exist. The answer must say not
    // handled, and no event may reach the handlers.
    gesture.gestureType = GestureType.values().length;
    gesture.handled = false;
    assertFalse(browser.post(gesture).handled);
    assertTrue(handled.isEmpty());
  }

  @Test
  void keyEventFromBrowserIsFiredOnWidget() throws Exception {
    BlockingQueue<KeyEvent> fired = new LinkedBlockingQueue<>();
    fx(() -> widget.addEventHandler(KeyEvent.KEY_TYPED, fired::add));
    OnKeyEventMessage message = new OnKeyEventMessage();
    message.eventType = KeyEventType.KEY_TYPED.getValue();
    message.nativeKeyCode = 0x41;
    message.text = "a";
    // Unlike the posts above, nothing here returns after the handler ran, so the test waits up to
    // 5 seconds on its own queue.
    browser.send(message);
    KeyEvent event = fired.poll(5, TimeUnit.SECONDS);
    assertEquals("a", event.getCharacter());
    // JavaFX key-typed events carry the code UNDEFINED, so the code is UNDEFINED even though 0x41
    // maps to A; the character comes from the text.
    assertEquals(KeyCode.UNDEFINED, event.getCode());
    assertSame(widget, event.getTarget());
  }
}
