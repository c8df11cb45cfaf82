/*
 * Shows a browser view that is drawn off-screen inside a JavaFX Canvas, and carries input both
 * ways over an IPC channel. Paint messages from the channel write into a shared pixel buffer under
 * its lock, and a task posted to the FX thread copies that buffer onto the canvas; cursor,
 * tooltip, focus, popup, plugin-parent and drag messages are handled in the same listener. Mouse,
 * key and scroll events from the canvas pass through optional user handlers and go back as forward
 * messages, with coordinates divided by the scale factor when the window is not DPI aware. The
 * input handlers are attached only while the canvas sits in a window and is visible, and window
 * moves or resizes queue bounds updates on a private task executor. dispose detaches these
 * listeners and stops the executor and the FPS timer.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.sun.javafx.scene.traversal.Direction;
import com.teamdev.jxbrowser.chromium.BrowserKeyEvent;
import com.teamdev.jxbrowser.chromium.InputEventsHandler;
import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.internal.Display;
import com.teamdev.jxbrowser.chromium.internal.DragAndDropData;
import com.teamdev.jxbrowser.chromium.internal.LightWeightWidgetListener;
import com.teamdev.jxbrowser.chromium.internal.MacShortcutSupport;
import com.teamdev.jxbrowser.chromium.internal.SharedMemory;
import com.teamdev.jxbrowser.chromium.internal.TaskExecutorService;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelAdapter;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.IPCChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.FocusMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardKeyboardMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardMouseMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardMouseWheelMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageType;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.NotifyDisplayChangedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnCursorChangeMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnGetParentForWindowlessPluginMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnPaintMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnRenderViewCreatedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnRenderViewGoneMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnShowPopupWidgetMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnStartDraggingMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnTakeFocusMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnTooltipChangeMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.SetBoundsMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.UnfocusMessage;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.transform.Affine;
import javafx.stage.Window;

import javax.swing.SwingUtilities;

public class LightWeightWidgetView extends Canvas {

  private static final Logger logger = LoggerProvider.getBrowserLogger();

  private final IPC ipc;
  private final Channel channel;
  private final NativeKeyCodes keyCodes;
  /**
   * Pixel buffer shared by two threads: the channel listener writes paint updates into it and
   * FX-thread tasks draw it, and both sides lock on this object.
   */
  private final MemoryImage image;

  private final IPCChannelListener ipcListener;
  private final DragAndDropSupport dragAndDropSupport;
  private final EventHandler<DragEvent> dragEventHandler;
  private final KeyHandler keyHandler;
  private final FocusListener focusListener;
  private final MouseHandler mouseHandler;
  private final ScrollHandler scrollHandler;
  private final TaskExecutorService.TaskExecutor taskExecutor;
  private final BoundsListener xListener;
  private final BoundsListener yListener;
  private final SizeListener widthListener;
  private final SizeListener heightListener;
  private final SceneChangeListener sceneListener;
  private final WindowChangeListener windowListener;
  private final VisibilityListener visibilityListener;
  private final TaskExecutorService executorService;
  /**
   * Repaint listeners. addListener keeps them unique, and callers iterate only over the copy
   * returned by getListeners.
   */
  private final List<LightWeightWidgetListener> listeners;
  private final DisplayWatcher displayWatcher;
  /**
   * Set once from the jxbrowser.print.fps system property; when true, frameCount and paintTime are
   * collected and printed every second.
   */
  private final boolean printFps;
  private Timer fpsTimer;

  private Scene scene;
  private Window window;
  private Tooltip tooltip;
  private InputEventsHandler<KeyEvent> keyEventsHandler;
  private InputEventsHandler<MouseEvent> mouseEventsHandler;
  private InputEventsHandler<ScrollEvent> scrollEventsHandler;
  /**
   * When true, KeyHandler drops typed Enter characters ('\r') instead of forwarding them.
   */
  private boolean skipEnterKey;
  private MacShortcutSupport<KeyEvent> macShortcutSupport;
  private int frameCount;
  private long paintTime;
  /**
   * Current display, replaced by DisplayChangeObserver. Its scale factor drives
   * getDeviceScaleFactor and sendBounds, while the forward methods use the factor stored with the
   * last painted frame.
   */
  private Display display;

  public LightWeightWidgetView(IPC ipc, Channel channel) {
    this.ipc = ipc;
    this.channel = channel;
    image = new MemoryImage();
    keyCodes = new NativeKeyCodes();
    ipcListener = new ChannelRemovalListener();
    dragAndDropSupport = new DragAndDropSupport(channel);
    dragEventHandler = dragAndDropSupport.getDragListener();
    listeners = new ArrayList<>();
    display = Display.getPrimaryDisplay();
    displayWatcher = new DisplayWatcher(new DisplayChangeObserver());
    // Makes the canvas able to receive focus, so that FocusListener can relay focus changes to the
    // channel.
    setFocusTraversable(true);

    // Set through setOnMousePressed, a slot separate from addEventHandler, so it runs alongside
    // MouseHandler and is not removed by hideRenderView.
    setOnMousePressed(new FocusOnPressHandler(this));

    xListener = new BoundsListener();
    yListener = new BoundsListener();
    widthListener = new SizeListener();
    heightListener = new SizeListener();
    focusListener = new FocusListener();
    mouseHandler = new MouseHandler();
    keyHandler = new KeyHandler();
    scrollHandler = new ScrollHandler();
    sceneListener = new SceneChangeListener();
    windowListener = new WindowChangeListener();
    visibilityListener = new VisibilityListener();

    // The executor is created and started before any listener that calls sendBounds is registered,
    // so every bounds task has a running executor to land on.
    executorService = new TaskExecutorService();
    taskExecutor = executorService.create();
    taskExecutor.start();

    // The Tooltip is built on the FX thread. Platform.runLater runs tasks in the order posted, so
    // setToolTipText tasks posted later find it already created.
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        tooltip = new Tooltip();
      }
    });

    // Scene and visibility listeners stay attached for the whole life of the view; dispose removes
    // them.
    sceneProperty().addListener(sceneListener);
    visibleProperty().addListener(visibilityListener);

    // Lets ChannelRemovalListener hide the view when the channel this view uses is removed.
    getIPC().addIPCChannelListener(ipcListener);

    getChannel().addChannelListener(new ChannelListener() {
      @Override
      public void onMessageReceived(Message message) {
        final MessageType type = message.getType();

        // Runs on the channel's thread. The pixels are copied here, while drawing is deferred to
        // the FX thread, because the canvas may only be touched there.
        if (type == MessageType.OnPaint) {
          OnPaintMessage paintMessage = (OnPaintMessage) message;
          ++frameCount;
          long pid = paintMessage.pid;
          long handle = paintMessage.sharedMemoryHandle;
          int capacity = paintMessage.sharedMemoryCapacity;
          int viewW = paintMessage.clientWidth;
          int viewH = paintMessage.clientHeight;
          int x = paintMessage.rectX;
          int y = paintMessage.rectY;
          int width = paintMessage.rectWidth;
          int height = paintMessage.rectHeight;
          final Rectangle rect = new Rectangle(x, y, width, height);
          final Dimension size = new Dimension(viewW, viewH);
          String path = paintMessage.memoryFilePath;
          final double deviceScaleFactor = paintMessage.deviceScaleFactor;
          // Start time for the FPS statistics; only the shared-memory setup and pixel update are
          // timed, not the asynchronous drawing.
          long start = System.currentTimeMillis();
          SharedMemory sharedMemory = new SharedMemory(pid, handle, capacity,
                                                       size, path, deviceScaleFactor);

          // Holds the image lock while pixels change, so an FX-thread drawImage never reads a
          // half-updated buffer.
          synchronized (image) {
            image.updatePixels(sharedMemory, rect);
          }

          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              // The check runs when the task executes rather than when it is posted, so frames
              // that arrive after hideRenderView are not drawn.
              if (image.isVisible() && image.isInitialized()) {
                GraphicsContext g = getGraphicsContext2D();
                // For a DPI-aware window the buffer holds device pixels; scaling by 1 / factor
                // maps them to scene units, e.g. a 2000x1200 buffer at factor 2.0 fills 1000x600.
                if (isDpiAware(image.getDeviceScaleFactor())) {
                  double scale = 1 / image.getDeviceScaleFactor();
                  Affine operation = g.getTransform();
                  operation.setMxx(scale);
                  operation.setMyy(scale);
                  g.setTransform(operation);
                }
                g.clearRect(0, 0, image.getWidth(), image.getHeight());
                synchronized (image) {
                  g.drawImage(image.getImage(), 0, 0, image.getWidth(), image.getHeight());
                }
              }
            }
          });

          // Accumulated here and averaged per frame by the FPS timer task.
          if (printFps) {
            paintTime += (System.currentTimeMillis() - start);
          }

          // Iterates over a copy, so a listener may add or remove listeners from inside onRepaint.
          for (LightWeightWidgetListener listener : getListeners()) {
            listener.onRepaint(rect, size);
          }

        } else if (type == MessageType.OnCursorChange) {
          final OnCursorChangeMessage cursorMessage = (OnCursorChangeMessage) message;
          final int cursorType = cursorMessage.cursorType;
          final byte[] pixels = cursorMessage.pixels;
          final int width = cursorMessage.width;
          final int height = cursorMessage.height;
          // The message fields are copied into final locals so the FX-thread task can use them
          // after this handler returns.
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              setCursor(CursorType.toJavaCursor(cursorType, pixels, width, height));
            }
          });
        } else if (type == MessageType.OnRenderViewGone) {
          // Both render-view methods touch node properties and handlers, so they run on the FX
          // thread.
          Platform.runLater(LightWeightWidgetView.this::hideRenderView);
        } else if (type == MessageType.OnRenderViewCreated) {
          Platform.runLater(LightWeightWidgetView.this::showRenderView);
        } else if (type == MessageType.OnTakeFocus) {
          final OnTakeFocusMessage focusMessage = (OnTakeFocusMessage) message;
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              // A reverse hand-off moves focus to the previous node, otherwise to the next one, in
              // scene traversal order.
              Direction focusDirection = focusMessage.reverse ? Direction.PREVIOUS :
                                         Direction.NEXT;
              Native.getInstance().traverseFocus(LightWeightWidgetView.this, focusDirection);
            }
          });
        } else if (type == MessageType.OnTooltipChange) {
          final OnTooltipChangeMessage tooltipMessage = (OnTooltipChangeMessage) message;
          final String tooltipText = tooltipMessage.tooltipText;
          // The text passes through the Swing event queue first; setToolTipText then posts to the
          // FX thread. Empty or null text is turned into null, which uninstalls the tooltip.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              if (tooltipText == null || tooltipText.length() <= 0) {
                setToolTipText(null);
              } else {
                setToolTipText(tooltipText);
              }
            }
          });
        } else if (type == MessageType.OnShowPopupWidget) {
          final OnShowPopupWidgetMessage popupMessage = (OnShowPopupWidgetMessage) message;
          double scaleFactor = popupMessage.deviceScaleFactor;
          // The popup is given this view and the channel id carried by the message, together with
          // the popup bounds and the scale factor.
          LightWeightPopup popup = new LightWeightPopup(LightWeightWidgetView.this,
                                                        popupMessage.channelId,
                                                        popupMessage.popupBounds,
                                                        scaleFactor);
          popup.show();
        } else if (type == MessageType.OnGetParentForWindowlessPlugin) {
          final OnGetParentForWindowlessPluginMessage parentMessage =
              (OnGetParentForWindowlessPluginMessage) message;
          // The same message object is sent back with its handle filled from the native window of
          // this view's scene, so getScene() must be non-null when this message arrives.
          parentMessage.handle = Native.getInstance().getWindowHandle(getScene().getWindow());
          getChannel().send(parentMessage);
        } else if (type == MessageType.OnStartDragging) {
          final OnStartDraggingMessage dragMessage = (OnStartDraggingMessage) message;
          // Screen origin of the canvas. When the window is not DPI aware it is divided by the
          // scale factor and truncated, e.g. minX 301 at factor 2.0 becomes 150. Only the min
          // corner is used, so width and height are zero.
          final Bounds bounds = localToScreen(getBoundsInLocal());
          double scaleFactor = getDeviceScaleFactor();
          Bounds result = bounds;
          if (!isDpiAware(scaleFactor)) {
            double x = (int) (bounds.getMinX() / scaleFactor);
            double y = (int) (bounds.getMinY() / scaleFactor);
            result = new BoundingBox(x, y, 0, 0);
          }
          DragAndDropData dragData = new DragAndDropData(dragMessage.url,
                                                         dragMessage.urlTitle,
                                                         dragMessage.text,
                                                         dragMessage.html,
                                                         dragMessage.customData,
                                                         dragMessage.htmlBaseURL);
          dragAndDropSupport.onStartDragging(new Point2D(dragMessage.x, dragMessage.y),
                                             new Point2D(result.getMinX(), result.getMinY()),
                                             dragData);
        }
      }
    });

    // Read after the channel listener has been registered, so paint messages that arrive before
    // this line see the default false.
    printFps = System.getProperties().containsKey("jxbrowser.print.fps");

    if (printFps) {
      // Daemon timer, so it never keeps the JVM alive; it fires first after one second and then
      // every second.
      fpsTimer = new Timer(true);
      fpsTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Prints the frame count and the average paint time in milliseconds, e.g. 30 frames
          // taking 90 ms in total prints "fps: 30, time: 3". Both counters are reset every second
          // even when nothing was painted.
          if (frameCount != 0) {
            System.err.println("fps: " + frameCount + ", " + "time: " + (paintTime / frameCount));
          }
          frameCount = 0;
          paintTime = 0;
        }
      }, 1000L, 1000L);
    }

  }

  /**
   * Duplicates are detected with equals, so adding the same listener twice leaves a single entry.
   */
  final void addListener(LightWeightWidgetListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  final void removeListener(LightWeightWidgetListener listener) {
    listeners.remove(listener);
  }

  /**
   * Returns a snapshot, so that callers iterating it cannot collide with concurrent add or remove
   * calls on the backing list.
   */
  final List<LightWeightWidgetListener> getListeners() {
    return new ArrayList<>(listeners);
  }

  final void setSkipEnterKey(boolean skipEnterKey) {
    this.skipEnterKey = skipEnterKey;
  }

  /**
   * Resizable, with a preferred size of zero and an unbounded maximum, so the parent layout alone
   * decides the size; resize writes the width and height properties that SizeListener watches.
   */
  @Override
  public boolean isResizable() {
    return true;
  }

  @Override
  public double maxWidth(double height) {
    return Double.MAX_VALUE;
  }

  @Override
  public double maxHeight(double width) {
    return Double.MAX_VALUE;
  }

  @Override
  public double prefWidth(double height) {
    return 0.0d;
  }

  @Override
  public double prefHeight(double width) {
    return 0.0d;
  }

  @Override
  public void resize(double width, double height) {
    setWidth(width);
    setHeight(height);
  }

  public Image getImage() {
    return image.getImage();
  }

  public boolean isDragAndDropEnabled() {
    return dragAndDropSupport.isDragAndDropEnabled();
  }

  public void setDragAndDropEnabled(boolean dragAndDropEnabled) {
    dragAndDropSupport.setDragAndDropEnabled(dragAndDropEnabled);
  }

  /**
   * Uses the current display's factor, which can differ from the factor of the frame last painted
   * into the image.
   */
  public double getDeviceScaleFactor() {
    return display.getScaleFactor();
  }

  public void setKeyEventsHandler(InputEventsHandler<KeyEvent> keyHandler) {
    keyEventsHandler = keyHandler;
  }

  public void setMouseEventsHandler(InputEventsHandler<MouseEvent> mouseEventsHandler) {
    this.mouseEventsHandler = mouseEventsHandler;
  }

  public void setScrollEventsHandler(InputEventsHandler<ScrollEvent> scrollHandler) {
    scrollEventsHandler = scrollHandler;
  }

  public void setMacShortcutSupport(MacShortcutSupport<KeyEvent> macShortcutSupport) {
    this.macShortcutSupport = macShortcutSupport;
  }

  /**
   * May be called from any thread; the change is applied on the FX thread. A non-null text
   * replaces the tooltip text and installs it, while null uninstalls it.
   */
  public void setToolTipText(final String text) {
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        if (text != null) {
          tooltip.setText(text);
          Tooltip.install(LightWeightWidgetView.this, tooltip);
        } else {
          Tooltip.uninstall(LightWeightWidgetView.this, tooltip);
        }
      }
    });
  }

  /**
   * Listeners are removed first, before the executor stops, so no late scene, window, position or
   * size change can queue more bounds tasks on a stopped executor.
   */
  protected void dispose() {
    sceneProperty().removeListener(sceneListener);
    visibleProperty().removeListener(visibilityListener);
    // Called directly here, so if dispose runs off the FX thread, the handler removal also happens
    // off that thread.
    hideRenderView();
    if (window != null) {
      disableDisplayWatcher();
      window.xProperty().removeListener(xListener);
      window.yProperty().removeListener(yListener);
    }
    if (scene != null) {
      removeSceneWindowListener();
    }
    // After this, channel removal no longer reaches this view.
    getIPC().removeIPCChannelListener(ipcListener);
    taskExecutor.stop();
    executorService.stop();
    if (fpsTimer != null) {
      fpsTimer.cancel();
    }
  }

  /**
   * Idempotent: the image visibility flag guards it, so repeated calls never remove handlers
   * twice, and paint tasks stop drawing once the flag is false.
   */
  protected void hideRenderView() {
    if (image.isVisible()) {
      image.setVisible(false);
      widthProperty().removeListener(widthListener);
      heightProperty().removeListener(heightListener);
      focusedProperty().removeListener(focusListener);
      removeEventHandler(MouseEvent.ANY, mouseHandler);
      removeEventHandler(KeyEvent.ANY, keyHandler);
      removeEventHandler(ScrollEvent.ANY, scrollHandler);
      removeEventHandler(DragEvent.ANY, dragEventHandler);
    }
  }

  /**
   * The mirror of hideRenderView. The visibility guard keeps each listener and handler from being
   * added more than once.
   */
  protected void showRenderView() {
    if (!image.isVisible()) {
      image.setVisible(true);
      widthProperty().addListener(widthListener);
      heightProperty().addListener(heightListener);
      focusedProperty().addListener(focusListener);
      addEventHandler(MouseEvent.ANY, mouseHandler);
      addEventHandler(KeyEvent.ANY, keyHandler);
      addEventHandler(ScrollEvent.ANY, scrollHandler);
      addEventHandler(DragEvent.ANY, dragEventHandler);
    }
  }

  protected void enableDisplayWatcher() {
    displayWatcher.attach(window);
  }

  protected void disableDisplayWatcher() {
    displayWatcher.detach();
  }

  private boolean isDpiAware(double scaleFactor) {
    return FXUtil.isDpiAware(window, scaleFactor);
  }

  protected IPC getIPC() {
    return ipc;
  }

  protected Channel getChannel() {
    return channel;
  }

  /**
   * Sends a wheel event only while the channel is open. When the window is not DPI aware,
   * coordinates are divided by the image's scale factor, e.g. x 300 at factor 1.5 becomes 200.
   */
  public void forwardMouseWheelEvent(ScrollEvent scrollEvent) {
    if (!channel.isClosed()) {
      double deviceScaleFactor = image.getDeviceScaleFactor();
      ForwardMouseWheelMessage message = new ForwardMouseWheelMessage();
      message.x = (int) scrollEvent.getX();
      message.y = (int) scrollEvent.getY();
      message.globalX = (int) scrollEvent.getScreenX();
      message.globalY = (int) scrollEvent.getScreenY();
      if (!isDpiAware(deviceScaleFactor)) {
        message.x = (int) (message.x / deviceScaleFactor);
        message.y = (int) (message.y / deviceScaleFactor);
        message.globalX = (int) (message.globalX / deviceScaleFactor);
        message.globalY = (int) (message.globalY / deviceScaleFactor);
      }
      // Window coordinates reuse the already scaled local coordinates.
      message.windowX = message.x;
      message.windowY = message.y;
      message.scrollType = 0;
      // Events with a vertical multiplier below 40 count as wheel scrolls and are divided by 40;
      // others are divided by 80. Either result is multiplied by 3, so deltaY 40 gives 3 units as
      // a wheel scroll and 1.5 units otherwise.
      boolean wheelScroll = scrollEvent.getMultiplierY() < 40D;
      double deltaY = scrollEvent.getDeltaY();
      message.unitsToScroll = wheelScroll ? deltaY / 40D * 3D : deltaY / 80D * 3D;
      message.modifiers = FXUtil.getModifiers(scrollEvent);
      // Shift turns the wheel into horizontal scrolling.
      message.horizontalScroll = scrollEvent.isShiftDown();
      message.scrollbarPixelsPerLine = 33;
      channel.send(message);
    }
  }

  /**
   * Scales coordinates exactly as forwardMouseWheelEvent does, and carries click count, native
   * modifiers and the button mapping below.
   */
  public void forwardMouseEvent(MouseEvent mouseEvent) {
    if (!channel.isClosed()) {
      double deviceScaleFactor = image.getDeviceScaleFactor();
      ForwardMouseMessage message = new ForwardMouseMessage();
      message.eventType = FXUtil.getNativeEventType(mouseEvent);
      message.x = (int) mouseEvent.getX();
      message.y = (int) mouseEvent.getY();
      message.globalX = (int) mouseEvent.getScreenX();
      message.globalY = (int) mouseEvent.getScreenY();
      if (!isDpiAware(deviceScaleFactor)) {
        message.x = (int) (message.x / deviceScaleFactor);
        message.y = (int) (message.y / deviceScaleFactor);
        message.globalX = (int) (message.globalX / deviceScaleFactor);
        message.globalY = (int) (message.globalY / deviceScaleFactor);
      }
      message.windowX = message.x;
      message.windowY = message.y;
      MouseButton mouseButton = mouseEvent.getButton();
      // Primary, middle and secondary buttons map to their own values; any other button, including
      // NONE during plain moves, maps to NOBUTTON.
      message.button = mouseButton.compareTo(MouseButton.PRIMARY) == 0
                       ? MouseButtonType.PRIMARY.getValue()
                       : mouseButton.compareTo(MouseButton.MIDDLE) == 0
                         ? MouseButtonType.MIDDLE.getValue()
                         : mouseButton.compareTo(MouseButton.SECONDARY) == 0
                           ? MouseButtonType.SECONDARY.getValue()
                           : MouseButtonType.NOBUTTON.getValue();
      message.clickCount = mouseEvent.getClickCount();
      message.modifiers = FXUtil.getNativeModifiers(mouseEvent);
      channel.send(message);
    }
  }

  /**
   * The text is read before the closed-channel check. KEY_TYPED events carry their character,
   * while pressed and released events carry getText, which may be empty.
   */
  public void forwardKeyEvent(KeyEvent keyEvent) {
    String chars = keyEvent.getEventType() == KeyEvent.KEY_TYPED ?
                   keyEvent.getCharacter() : keyEvent.getText();
    KeyCode keyCode = keyEvent.getCode();
    BrowserKeyEvent.KeyEventType eventType = FXUtil.getBrowserKeyEventType(keyEvent);

    if (!channel.isClosed()) {
      ForwardKeyboardMessage message = new ForwardKeyboardMessage();
      // Event types that FXUtil cannot map are sent as 0.
      message.eventType = eventType != null ? eventType.getValue() : 0;
      message.systemKey = false;
      message.windowsKeyCode = keyCodes.toNativeKeyCode(keyCode).getCode();
      // Only the first character is sent; empty text sends 0.
      message.keyChar = !chars.isEmpty() ? chars.charAt(0) : 0;
      message.modifiers = FXUtil.getModifiers(keyEvent);
      channel.send(message);
    }
  }

  /**
   * Sends the canvas's screen origin and size on the task executor. The Rectangle is filled inside
   * the task, so the position is read when the task runs rather than when it is queued.
   */
  public void sendBounds(final Dimension size) {
    final Rectangle rectangle = new Rectangle();

    taskExecutor.invoke(new Runnable() {
      @Override
      public void run() {
        if (!channel.isClosed()) {
          SetBoundsMessage message = new SetBoundsMessage();
          message.bounds = rectangle;
          final Bounds bounds = localToScreen(getBoundsInLocal());
          double scaleFactor = display.getScaleFactor();
          // For a window that is not DPI aware, position and size are divided by the scale factor
          // and truncated, e.g. minX 101 and width 900 at factor 1.5 become 67 and 600.
          if (!isDpiAware(scaleFactor)) {
            rectangle.x = (int) (bounds.getMinX() / scaleFactor);
            rectangle.y = (int) (bounds.getMinY() / scaleFactor);
            rectangle.width = (int) (size.width / scaleFactor);
            rectangle.height = (int) (size.height / scaleFactor);
          } else {
            rectangle.x = (int) bounds.getMinX();
            rectangle.y = (int) bounds.getMinY();
            rectangle.width = size.width;
            rectangle.height = size.height;
          }
          channel.send(message);
        }
      }
    });
  }

  /**
   * focus and unfocus both do nothing once the channel is closed.
   */
  public void focus() {
    if (!channel.isClosed()) {
      channel.send(new FocusMessage());
    }
  }

  public void unfocus() {
    if (!channel.isClosed()) {
      channel.send(new UnfocusMessage());
    }
  }

  private void removeSceneWindowListener() {
    scene.windowProperty().removeListener(windowListener);
  }

  final class ChannelRemovalListener extends IPCChannelAdapter {

    @Override
    public void onChannelRemoved(Channel removedChannel) {
      // A removed channel matches only when both its id and its type equal this view's channel.
      boolean sameId = removedChannel.getChannelId() == getChannel().getChannelId();
      boolean sameType = removedChannel.getType() == getChannel().getType();
      if (sameId && sameType) {
        Platform.runLater(LightWeightWidgetView.this::hideRenderView);
      }
    }

  }

  /**
   * Attached to the window's x and y properties, because moving the window changes the canvas's
   * screen position and so the bounds sent to the channel.
   */
  final class BoundsListener implements ChangeListener<Number> {
    @Override
    public void changed(ObservableValue<? extends Number> n, Number ov, Number nv) {
      int widgetWidth = (int) getWidth();
      int widgetHeight = (int) getHeight();
      // Zero or negative sizes are skipped, and sizes below one unit truncate to 0, so an
      // unlaid-out canvas sends nothing.
      if (widgetWidth > 0 && widgetHeight > 0) {
        sendBounds(new Dimension(widgetWidth, widgetHeight));
      }
    }
  }

  /**
   * Attached to the canvas width and height while the view is shown. Besides sending bounds, it
   * redraws the last image at once, because resizing a Canvas does not repaint it.
   */
  final class SizeListener implements ChangeListener<Number> {
    @Override
    public void changed(ObservableValue<? extends Number> n, Number ov, Number nv) {
      int widgetWidth = (int) getWidth();
      int widgetHeight = (int) getHeight();
      if (widgetWidth > 0 && widgetHeight > 0) {
        sendBounds(new Dimension(widgetWidth, widgetHeight));
      }
      // Same drawing steps as the paint handler, run directly because property changes fire on the
      // FX thread.
      if (image.isVisible() && image.isInitialized()) {
        GraphicsContext g = getGraphicsContext2D();
        if (isDpiAware(image.getDeviceScaleFactor())) {
          double scale = 1 / image.getDeviceScaleFactor();
          Affine operation = g.getTransform();
          operation.setMxx(scale);
          operation.setMyy(scale);
          g.setTransform(operation);
        }
        g.clearRect(0, 0, image.getWidth(), image.getHeight());
        synchronized (image) {
          g.drawImage(image.getImage(), 0, 0, image.getWidth(), image.getHeight());
        }
      }
    }
  }

  /**
   * Reads isFocused() instead of the new value, and relays the result to the channel as a focus or
   * unfocus message.
   */
  final class FocusListener implements ChangeListener<Boolean> {
    @Override
    public void changed(ObservableValue<? extends Boolean> property,
                        Boolean oldValue, Boolean newValue) {
      if (isFocused()) {
        focus();
      } else {
        unfocus();
      }
    }
  }

  final class MouseHandler implements EventHandler<MouseEvent> {
    /**
     * Forwards unless the user handler returns true. An exception from the handler is logged and
     * the event is forwarded as if no handler were set.
     */
    private boolean shouldForwardMouse(MouseEvent mouseEvent) {
      if (mouseEventsHandler != null) {
        try {
          return !mouseEventsHandler.handle(mouseEvent);
        } catch (Exception e) {
          logger.log(Level.SEVERE, "The MouseEventsHandler.handle() method has thrown exception: ",
                     e);
          return true;
        }
      }
      return true;
    }

    @Override
    public void handle(MouseEvent mouseEvent) {
      // Drag-and-drop support sees each mouse event first; when it reports the event as handled,
      // it is not forwarded at all.
      if (!dragAndDropSupport.handleMouseDragEvent(mouseEvent, image.getDeviceScaleFactor())) {
        if (shouldForwardMouse(mouseEvent)) {
          forwardMouseEvent(mouseEvent);
        }
      }
    }
  }

  final class KeyHandler implements EventHandler<KeyEvent> {

    /**
     * Weak, so the last event can be collected once nothing else holds it; a cleared reference
     * counts as no previous Tab.
     */
    private WeakReference<KeyEvent> lastKeyEvent;

    KeyHandler() {
      lastKeyEvent = new WeakReference<KeyEvent>(null);
    }

    /**
     * Decides in order: a typed Enter is dropped when skipEnterKey is set, then a typed Tab not
     * preceded by a pressed Tab is dropped, then the user handler decides.
     */
    private boolean shouldForwardKey(KeyEvent keyEvent) {
      String text = keyEvent.getCharacter();
      char keyChar = !text.isEmpty() ? text.charAt(0) : 0;
      boolean enter = keyChar == '\r';

      if (KeyEvent.KEY_TYPED.equals(keyEvent.getEventType()) && enter && skipEnterKey) {
        return false;
      }

      // A typed Tab is only forwarded right after a pressed Tab.
      KeyEvent previousEvent = lastKeyEvent.get();
      boolean previousKeyIsTab = previousEvent != null &&
                                 KeyEvent.KEY_PRESSED.equals(previousEvent.getEventType()) &&
                                 previousEvent.getCode() == KeyCode.TAB;
      // Uses the character, not the key code, because KEY_TYPED events report KeyCode.UNDEFINED.
      boolean typedTab = "\t".equals(keyEvent.getCharacter()) &&
                         KeyEvent.KEY_TYPED.equals(keyEvent.getEventType());

      if (typedTab && !previousKeyIsTab) {
        return false;
      }

      if (keyEventsHandler != null) {
        try {
          return !keyEventsHandler.handle(keyEvent);
        } catch (Exception e) {
          logger.log(Level.SEVERE, "The KeyEventsHandler.handle() method has thrown exception: ", e);
          return true;
        }
      }
      return true;
    }

    @Override
    public void handle(KeyEvent keyEvent) {
      // Every Tab event is consumed, so it goes no further up the dispatch chain; the browser
      // receives the Tab as a forwarded key.
      if (keyEvent.getCode() == KeyCode.TAB) {
        keyEvent.consume();
      }
      if (shouldForwardKey(keyEvent)) {
        forwardKeyEvent(keyEvent);
      }
      // Recorded after the forwarding decision, so the next event sees this one as its
      // predecessor, e.g. a pressed Tab followed by a typed Tab forwards both.
      lastKeyEvent = new WeakReference<KeyEvent>(keyEvent);
      // Only pressed keys reach the shortcut support, and only when one has been set.
      if (macShortcutSupport != null && KeyEvent.KEY_PRESSED.equals(keyEvent.getEventType())) {
        macShortcutSupport.handleKeyPress(keyEvent);
      }
    }
  }

  /**
   * Forwards scroll events with the same handler rule as mouse events: a true result suppresses,
   * and an exception is logged and forwarded.
   */
  final class ScrollHandler implements EventHandler<ScrollEvent> {
    private boolean shouldForwardScroll(ScrollEvent scrollEvent) {
      if (scrollEventsHandler != null) {
        try {
          return !scrollEventsHandler.handle(scrollEvent);
        } catch (Exception e) {
          logger.log(Level.SEVERE,
                     "The ScrollEventsHandler.handle() method has thrown exception: ", e);
          return true;
        }
      }
      return true;
    }

    @Override
    public void handle(ScrollEvent scrollEvent) {
      if (shouldForwardScroll(scrollEvent)) {
        forwardMouseWheelEvent(scrollEvent);
      }
    }
  }

  /**
   * Replacing the scene first tears down everything bound to the old scene and its window, then
   * attaches to the new scene's window, if it already has one.
   */
  final class SceneChangeListener implements ChangeListener<Scene> {
    @Override
    public void changed(ObservableValue<? extends Scene> property, Scene oldScene, Scene newScene) {
      // The old scene's window-property listener is removed before the field is overwritten, so an
      // old scene can no longer switch the window.
      if (scene != null) {
        removeSceneWindowListener();
        if (window != null) {
          hideRenderView();
          disableDisplayWatcher();
          window.xProperty().removeListener(xListener);
          window.yProperty().removeListener(yListener);
        }
        window = null;
      }

      scene = newScene;

      // A scene without a window yet leaves the view hidden; WindowChangeListener will show it
      // once the scene gets one.
      if (scene != null) {
        scene.windowProperty().addListener(windowListener);
        Window oldWindow = window;
        Window newWindow = scene.getWindow();

        if (oldWindow != null) {
          hideRenderView();
          disableDisplayWatcher();
          oldWindow.xProperty().removeListener(xListener);
          oldWindow.yProperty().removeListener(yListener);
        }
        window = newWindow;
        if (window != null) {
          showRenderView();
          enableDisplayWatcher();
          newWindow.xProperty().addListener(xListener);
          newWindow.yProperty().addListener(yListener);
        }
      }
    }
  }

  /**
   * Moves the render view and position listeners from the old window to the new one; a null new
   * window leaves the view hidden.
   */
  final class WindowChangeListener implements ChangeListener<Window> {
    @Override
    public void changed(ObservableValue<? extends Window> property, Window oldWindow,
                        Window newWindow) {
      if (window != null) {
        hideRenderView();
        disableDisplayWatcher();
        window.xProperty().removeListener(xListener);
        window.yProperty().removeListener(yListener);
      }
      window = newWindow;
      if (window != null) {
        showRenderView();
        enableDisplayWatcher();
        window.xProperty().addListener(xListener);
        window.yProperty().addListener(yListener);
      }
    }

  }

  /**
   * Follows the node's visible property, attaching or removing input handlers through the
   * idempotent show and hide methods.
   */
  final class VisibilityListener implements ChangeListener<Boolean> {
    @Override
    public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue,
                        Boolean newValue) {
      if (newValue) {
        showRenderView();
      } else {
        hideRenderView();
      }
    }
  }

  /**
   * Stores the new display before notifying, so later scale-factor reads and bounds tasks use it
   * even when the channel is already closed.
   */
  final class DisplayChangeObserver implements DisplayWatcher.Observer {
    @Override
    public void onDisplayChanged(final Display display) {
      LightWeightWidgetView.this.display = display;
      if (!getChannel().isClosed()) {
        NotifyDisplayChangedMessage message = new NotifyDisplayChangedMessage();
        message.displayId = display.getId();
        getChannel().send(message);
      }
    }
  }

}
