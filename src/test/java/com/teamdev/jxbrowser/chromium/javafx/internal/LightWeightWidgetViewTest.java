/*
 * Checks the JavaFX lightweight browser view against a browser-side IPC channel opened in the same
 * JVM. Each test gets a fresh IPC, a BROWSER channel with id 1 whose received messages collect in
 * a queue, and a view bound to the other end of that channel. The view sits in a 200 by 150 stage
 * with a button below it. Tests either fire JavaFX events at the view and read the forwarded
 * messages off the queue, or send engine messages over the channel and poll the view's state on
 * the FX thread until it changes. The view subclass counts bounds updates and records on which
 * thread hide and show ran.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import static com.teamdev.jxbrowser.chromium.javafx.internal.FxTests.fx;
import static com.teamdev.jxbrowser.chromium.javafx.internal.FxTests.next;
import static com.teamdev.jxbrowser.chromium.javafx.internal.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;
import com.teamdev.jxbrowser.chromium.internal.MouseEventType;
import com.teamdev.jxbrowser.chromium.internal.NativeModifiers;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.ChannelType;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelAdapter;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardDragMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardKeyboardMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardMouseMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardMouseWheelMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnCursorChangeMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnGetParentForWindowlessPluginMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnPaintMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnRenderViewCreatedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnRenderViewGoneMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnTakeFocusMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnTooltipChangeMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.SetDragDropEnabledMessage;

import java.awt.Dimension;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import javafx.event.Event;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LightWeightWidgetViewTest {

  /**
   * Every message arriving at the browser end, in arrival order; tests pick from it by message
   * type and predicate.
   */
  private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
  /**
   * One entry per hideRenderView or showRenderView call: true when that call ran on the FX
   * application thread.
   */
  private final BlockingQueue<Boolean> hiddenOrShownOnFxThread = new LinkedBlockingQueue<>();
  /**
   * Number of sendBounds calls, reset by a test that needs to see whether any more follow.
   */
  private final AtomicInteger boundsSent = new AtomicInteger();
  private IPC ipc;
  private Channel browser;
  private LightWeightWidgetView view;
  private Button button;
  private Stage stage;

  @BeforeAll
  static void startFxThread() {
    startFx();
  }

  @BeforeEach
  void showView() throws Exception {
    // The browser end connects with the IPC's port and channel id 1, and the view is handed
    // ipc.getChannel(1), so messages sent on one end reach the other.
    ipc = new IPC();
    browser = Channel.connect(ipc.getPort(), 1, ChannelType.BROWSER);
    browser.addChannelListener(received::add);
    fx(() -> {
      // The overrides only record and then delegate, so the view otherwise behaves as usual.
      view = new LightWeightWidgetView(ipc, ipc.getChannel(1)) {
        @Override
        public void sendBounds(Dimension size) {
          boundsSent.incrementAndGet();
          super.sendBounds(size);
        }

        @Override
        protected void hideRenderView() {
          hiddenOrShownOnFxThread.add(Platform.isFxApplicationThread());
          super.hideRenderView();
        }

        @Override
        protected void showRenderView() {
          hiddenOrShownOnFxThread.add(Platform.isFxApplicationThread());
          super.showRenderView();
        }
      };
      button = new Button("next");
      stage = new Stage();
      // BorderPane puts the view in the centre and the button at the bottom, which gives the focus
      // test a second focus target.
      stage.setScene(new Scene(new BorderPane(view, null, null, button, null), 200, 150));
      stage.show();
      return null;
    });
  }

  @AfterEach
  void close() throws Exception {
    // The stage is hidden on the FX thread, then the browser channel and the IPC are closed, so
    // each test works on its own IPC.
    fx(() -> {
      stage.hide();
      return null;
    });
    browser.close();
    ipc.close();
  }

  @Test
  void paintedPixelsOfTheDirtyRectangleAppearInTheImage() throws Exception {
    File file = File.createTempFile("frame", "");
    file.deleteOnExit();
    // Twelve little-endian ints make a 4 by 3 frame; pixel i sits at column i % 4 and row i / 4
    // and holds 0xFF000000 | row << 4 | column, so (2,2) is 0xFF000022 and (1,1) is 0xFF000011.
    ByteBuffer pixels = ByteBuffer.allocate(4 * 3 * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < 12; i++) {
      pixels.putInt(0xFF000000 | (i / 4) << 4 | (i % 4));
    }
    Files.write(file.toPath(), pixels.array());
    OnPaintMessage paint = new OnPaintMessage();
    paint.clientWidth = 4;
    paint.clientHeight = 3;
    // Only the 2 by 2 rectangle at (1,1) is marked dirty, so pixels outside it, such as (0,0) and
    // (3,1), are expected to stay 0 although the file holds values for them.
    paint.rectX = 1;
    paint.rectY = 1;
    paint.rectWidth = 2;
    paint.rectHeight = 2;
    paint.memoryFilePath = file.getPath();
    paint.deviceScaleFactor = 1;
    browser.send(paint);
    // Painting happens asynchronously, so the test polls until the dirty pixel (2,2) is no longer
    // 0.
    waitFor(() -> view.getImage() != null && view.getImage().getPixelReader().getArgb(2, 2) != 0);
    Image image = view.getImage();
    assertEquals(4, image.getWidth());
    assertEquals(0xFF000022, image.getPixelReader().getArgb(2, 2));
    assertEquals(0xFF000011, image.getPixelReader().getArgb(1, 1));
    assertEquals(0, image.getPixelReader().getArgb(0, 0));
    assertEquals(0, image.getPixelReader().getArgb(3, 1));
  }

  @Test
  void inputReachesTheBrowserUnlessAHandlerConsumesIt() throws Exception {
    // Handlers returning true consume the first batch at x = 5; clearing them lets the batch at x
    // = 10 through.
    view.setMouseEventsHandler(event -> true);
    view.setScrollEventsHandler(event -> true);
    view.setKeyEventsHandler(event -> true);
    fireInput(5);
    view.setMouseEventsHandler(null);
    view.setScrollEventsHandler(null);
    view.setKeyEventsHandler(null);
    fireInput(10);

    // The values 10, 20 and 110 are the x, 2x and 100 + x that fireInput(10) builds, so they show
    // that the consumed batch at 5 did not reach the browser; Shift with the secondary button held
    // becomes SHIFT | RIGHT_BUTTON.
    ForwardMouseMessage mouse =
        next(received, ForwardMouseMessage.class, m -> m.eventType == MouseEventType.PRESS.ordinal());
    assertEquals(10, mouse.x);
    assertEquals(20, mouse.y);
    assertEquals(110, mouse.globalX);
    assertEquals(MouseButtonType.SECONDARY.getValue(), mouse.button);
    assertEquals(2, mouse.clickCount);
    assertEquals(NativeModifiers.SHIFT | NativeModifiers.RIGHT_BUTTON, mouse.modifiers);

    // The scroll had only a vertical delta of 40 with Shift down, and it is expected to arrive as
    // a horizontal scroll of 3 units.
    ForwardMouseWheelMessage wheel = next(received, ForwardMouseWheelMessage.class, m -> true);
    assertEquals(10, wheel.x);
    assertEquals(3.0, wheel.unitsToScroll);
    assertEquals(NativeModifiers.SHIFT, wheel.modifiers);
    assertTrue(wheel.horizontalScroll);

    // Delete pressed with Control arrives as event type 1 with Windows key code 0x2E, and keyChar
    // carries the event's text, here (char) 10.
    ForwardKeyboardMessage key = next(received, ForwardKeyboardMessage.class, m -> true);
    assertEquals(1, key.eventType);
    assertEquals(0x2E, key.windowsKeyCode);
    assertEquals(NativeModifiers.CONTROL, key.modifiers);
    assertEquals(10, key.keyChar);

    // Enter is pressed without Alt, so the forwarded message, found by its key code 0x0D, must not
    // be marked as a system key.
    fx(() -> Event.fireEvent(view, new KeyEvent(KeyEvent.KEY_PRESSED, "", "\r", KeyCode.ENTER,
        false, false, false, false)));
    assertFalse(next(received, ForwardKeyboardMessage.class, m -> m.windowsKeyCode == 0x0D)
        .systemKey);
  }

  @Test
  void renderViewGoneAndCreatedHideAndShowTheViewOnTheFxThread() throws Exception {
    // Clearing drops any entries recorded during setup, so the two polls see only the calls caused
    // by the Gone and Created messages.
    hiddenOrShownOnFxThread.clear();
    browser.send(new OnRenderViewGoneMessage());
    browser.send(new OnRenderViewCreatedMessage());
    // Each poll waits up to 5 seconds and returns null on timeout, which fails the equality just
    // as false does for a call made off the FX thread.
    assertEquals(true, hiddenOrShownOnFxThread.poll(5, TimeUnit.SECONDS));
    assertEquals(true, hiddenOrShownOnFxThread.poll(5, TimeUnit.SECONDS));
  }

  @Test
  void disposedViewNoLongerFollowsItsWindow() throws Exception {
    // The counter is reset after dispose, so it counts only bounds sent because of the later
    // window move or resize.
    fx(() -> {
      view.dispose();
      boundsSent.set(0);
      stage.setX(stage.getX() + 10);
      view.resize(view.getWidth() + 10, view.getHeight());
    });
    assertEquals(0, boundsSent.get());
  }

  /**
   * Fires a press, a scroll and a key press whose values derive from x: the mouse at (x, 2x) with
   * screen x 100 + x and the secondary button with two clicks and Shift, a Shift scroll of 40
   * vertically, and Delete with Control whose text is the character with code x.
   */
  private void fireInput(int x) throws Exception {
    fx(() -> {
      Event.fireEvent(view, new MouseEvent(MouseEvent.MOUSE_PRESSED, x, 2 * x, 100 + x, 0,
          MouseButton.SECONDARY, 2, true, false, false, false, false, false, true, false, false,
          false, null));
      Event.fireEvent(view, new ScrollEvent(ScrollEvent.SCROLL, x, 0, 0, 0, true, false, false,
          false, false, false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
          ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
      Event.fireEvent(view, new KeyEvent(KeyEvent.KEY_PRESSED, "", String.valueOf((char) x),
          KeyCode.DELETE, false, true, false, false));
      return null;
    });
  }

  @Test
  void typedTabIsForwardedOnlyRightAfterPressedTab() throws Exception {
    // The typed event after A is expected to be dropped, while the one after TAB is forwarded as
    // event type 3 with keyChar '\t'; a message for the first typed event would shift the three
    // reads below.
    fx(() -> {
      Event.fireEvent(view, key(KeyEvent.KEY_PRESSED, KeyCode.A));
      Event.fireEvent(view, key(KeyEvent.KEY_TYPED, KeyCode.UNDEFINED));
      Event.fireEvent(view, key(KeyEvent.KEY_PRESSED, KeyCode.TAB));
      Event.fireEvent(view, key(KeyEvent.KEY_TYPED, KeyCode.UNDEFINED));
      return null;
    });
    assertEquals(0x41, next(received, ForwardKeyboardMessage.class, m -> true).windowsKeyCode);
    assertEquals(0x09, next(received, ForwardKeyboardMessage.class, m -> true).windowsKeyCode);
    ForwardKeyboardMessage typed = next(received, ForwardKeyboardMessage.class, m -> true);
    assertEquals(3, typed.eventType);
    assertEquals('\t', typed.keyChar);
  }

  /**
   * Typed events carry the tab character and pressed ones CHAR_UNDEFINED, so both typed events in
   * the test are identical and only the key pressed before them differs.
   */
  private static KeyEvent key(javafx.event.EventType<KeyEvent> type, KeyCode code) {
    String character = type == KeyEvent.KEY_TYPED ? "\t" : KeyEvent.CHAR_UNDEFINED;
    return new KeyEvent(type, character, "", code, false, false, false, false);
  }

  @Test
  void cursorAndTooltipChangesReachTheView() throws Exception {
    OnCursorChangeMessage cursor = new OnCursorChangeMessage();
    // The message carries the CursorType ordinal, and the view is expected to map HAND to the
    // JavaFX hand cursor.
    cursor.cursorType = CursorType.HAND.ordinal();
    browser.send(cursor);
    waitFor(() -> view.getCursor() == Cursor.HAND);
    cursor.cursorType = CursorType.CUSTOM.ordinal();
    // A 1 by 1 custom cursor with bytes 0x30, 0x20, 0x10, 0xFF is expected as ARGB 0xFF102030, so
    // the bytes are read in blue, green, red, alpha order.
    cursor.pixels = new byte[] {0x30, 0x20, 0x10, (byte) 0xFF};
    cursor.width = 1;
    cursor.height = 1;
    browser.send(cursor);
    waitFor(() -> view.getCursor() instanceof ImageCursor);
    Image image = fx(() -> ((ImageCursor) view.getCursor()).getImage());
    assertEquals(0xFF102030, image.getPixelReader().getArgb(0, 0));

    OnTooltipChangeMessage tooltip = new OnTooltipChangeMessage();
    tooltip.tooltipText = "link";
    browser.send(tooltip);
    // The check looks for a Tooltip value among the view's properties; sending an empty text is
    // expected to leave none there.
    waitFor(() -> view.getProperties().values().stream()
        .anyMatch(v -> v instanceof Tooltip && "link".equals(((Tooltip) v).getText())));
    tooltip.tooltipText = "";
    browser.send(tooltip);
    waitFor(() -> !view.getProperties().values().stream().anyMatch(v -> v instanceof Tooltip));
  }

  @Test
  void pressFocusesTheViewInATabPaneAndTakeFocusMovesFocusToTheNextNode() throws Exception {
    // The view is moved into a TabPane tab, with the button still at the bottom as the next focus
    // target.
    fx(() -> stage.getScene().setRoot(new BorderPane(new TabPane(new Tab("view", view)), null,
        null, button, null)));
    waitFor(() -> view.getScene() != null);
    fireInput(5);
    // The mouse press from fireInput must make the view the scene's focus owner.
    assertEquals(view, fx(() -> stage.getScene().getFocusOwner()));
    browser.send(new OnTakeFocusMessage());
    waitFor(() -> stage.getScene().getFocusOwner() == button);
  }

  @Test
  void pluginParentIsTheShownWindow() throws Exception {
    // post waits for the reply, whose handle must be non-zero and equal the native handle of the
    // stage that holds the view.
    long handle = browser.post(new OnGetParentForWindowlessPluginMessage()).handle;
    assertTrue(handle != 0);
    assertEquals(fx(() -> Native.getInstance().getWindowHandle(stage)), handle);
  }

  @Test
  void removedChannelHidesTheView() throws Exception {
    // The latch opens once the IPC reports the closed browser channel as removed, so the input
    // below is fired only after removal.
    CountDownLatch removed = new CountDownLatch(1);
    ipc.addIPCChannelListener(new IPCChannelAdapter() {
      @Override
      public void onChannelRemoved(Channel channel) {
        removed.countDown();
      }
    });
    boolean[] handled = new boolean[1];
    view.setMouseEventsHandler(event -> handled[0] = true);
    browser.close();
    assertTrue(removed.await(5, TimeUnit.SECONDS));
    fireInput(5);
    // The handler would set the flag if the view still passed mouse presses on; the flag must stay
    // false once the channel is gone.
    assertFalse(handled[0]);
  }

  @Test
  void dropFromOutsideReachesTheBrowserWhileEnabled() throws Exception {
    // Disabling must reach the browser as enabled false, and the drop at x = 5 that follows must
    // not be forwarded, so the first ForwardDragMessage read below is the one at x = 30.
    view.setDragAndDropEnabled(false);
    assertFalse(next(received, SetDragDropEnabledMessage.class, m -> true).enabled);
    fireDrop(5);
    view.setDragAndDropEnabled(true);
    DragEvent drop = fireDrop(30);
    ForwardDragMessage message = next(received, ForwardDragMessage.class, m -> true);
    assertEquals(MouseEventType.RELEASE.ordinal(), message.eventType);
    assertEquals(30, message.x);
    assertEquals("text", message.text);
    assertEquals("https://example.com/", message.url);
    assertEquals("<b>html</b>", message.html);
    // The view is expected to mark the drop as completed when it forwards it.
    assertTrue(drop.isDropCompleted());
  }

  private DragEvent fireDrop(int x) throws Exception {
    return fx(() -> {
      // A Dragboard built on a local toolkit clipboard lets the test fill one without a real drag
      // gesture.
      Dragboard dragboard = DragboardHelper.createDragboard(
          Toolkit.getToolkit().createLocalClipboard());
      ClipboardContent content = new ClipboardContent();
      content.putString("text");
      content.putUrl("https://example.com/");
      content.putHtml("<b>html</b>");
      dragboard.setContent(content);
      // Scene and screen positions are both x and 40; the test checks only x.
      DragEvent drop = new DragEvent(DragEvent.DRAG_DROPPED, dragboard, x, 40, x, 40, null, null,
          null, null);
      Event.fireEvent(view, drop);
      return drop;
    });
  }

  /**
   * Evaluates the condition on the FX thread up to 100 times, 50 ms apart, so it gives up and
   * fails the test after about 5 seconds.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 100; i++) {
      if (fx(condition)) {
        return;
      }
      Thread.sleep(50);
    }
    fail("condition not met");
  }
}
