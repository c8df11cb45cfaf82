/*
 * Embeds a native browser frame in a JavaFX node and keeps it in step with the node's window,
 * position, size, visibility, focus and display. Changes to JavaFX properties become attach,
 * detach, move and bounds messages on the IPC channel. Attach runs on the FX thread through
 * Platform.runLater, while move and bounds sends are queued on a private executor. Incoming
 * channel messages are dispatched by type: some become JavaFX input events passed to user
 * handlers, whose result is written to message.handled, and others are refired at the node or move
 * focus. Listeners are layered scene, then window, and dispose removes them.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.sun.javafx.scene.traversal.Direction;
import com.teamdev.jxbrowser.chromium.InputEventsHandler;
import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.events.GestureDevice;
import com.teamdev.jxbrowser.chromium.events.GestureEvent;
import com.teamdev.jxbrowser.chromium.events.GestureType;
import com.teamdev.jxbrowser.chromium.internal.Display;
import com.teamdev.jxbrowser.chromium.internal.Environment;
import com.teamdev.jxbrowser.chromium.internal.MouseEventType;
import com.teamdev.jxbrowser.chromium.internal.NativeModifiers;
import com.teamdev.jxbrowser.chromium.internal.SharedMemoryLibrary;
import com.teamdev.jxbrowser.chromium.internal.TaskExecutorService;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.IPC;
import com.teamdev.jxbrowser.chromium.internal.ipc.events.ChannelListener;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.FrameAttachMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.FrameFocusMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.FrameMovedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.FrameSetBoundsMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.HidePopupsMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.MessageType;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.NotifyDisplayChangedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnFocusedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnHandleGestureEventMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnHandleKeyEventMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnHandleMouseEventMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnKeyEventMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.OnTakeFocusMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.SetDragDropEnabledMessage;

import java.awt.Point;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.transform.Transform;
import javafx.stage.Window;

/**
 * A JavaFX Widget whose visible content is a native frame reached through the channel; the node
 * itself only tracks geometry, focus and visibility and forwards them.
 */
public class HeavyWeightWidget extends Widget {

    private static final Logger logger = LoggerProvider.getBrowserLogger();
    /**
     * Creates the one executor used by updateFrame; both the executor and this service are stopped
     * in dispose.
     */
    private final TaskExecutorService executorService = new TaskExecutorService();
    private final NativeKeyCodes keyCodes = new NativeKeyCodes();
    private final FocusListener focusListener;
    private final ChannelListener channelListener;
    /**
     * Separate instances for width and height, so each can be removed from its own property; both
     * only call updateFrame.
     */
    private final BoundsListener widthListener;
    private final BoundsListener heightListener;
    private final SceneListener sceneListener;
    private final WindowListener windowListener;
    private final ParentListener parentListener;
    private final WindowPositionListener windowPositionListener;
    private final ShowingListener showingListener;
    private final FocusOwnerListener focusOwnerListener;
    private final TabSelectionListener tabSelectionListener;
    private final TaskExecutorService.TaskExecutor executor;
    private final MouseEventsProducer mouseEventsProducer;
    private final ChangeListener<Transform> transformListener;
    private final DisplayWatcher displayWatcher;
    /**
     * The scene and window currently listened to; SceneListener and attachToWindow remove
     * listeners from the old value before storing the new one.
     */
    private Scene scene;
    private Window window;
    /**
     * Starts from a system property and is re-sent to the frame on every attach.
     */
    private boolean dragAndDropEnabled;
    /**
     * Supplies the scale factor used by sendFrameSetBounds; starts as the primary display and is
     * replaced through DisplayObserver.
     */
    private Display display;

    /**
     * Optional user handlers; while one is null, the matching native event is not passed on and
     * its handled flag is left as received.
     */
    private InputEventsHandler<KeyEvent> keyEventsHandler;
    private InputEventsHandler<MouseEvent> mouseEventsHandler;
    private InputEventsHandler<ScrollEvent> scrollEventsHandler;
    private InputEventsHandler<GestureEvent> gestureEventsHandler;

    protected HeavyWeightWidget(IPC ipc, Channel channel) {
        super(ipc, channel);

        // The executor is started here, before any listener that calls updateFrame is registered.
        executor = executorService.create();
        executor.start();

        focusListener = new FocusListener();
        channelListener = new MessageListener();
        widthListener = new BoundsListener();
        heightListener = new BoundsListener();

        sceneListener = new SceneListener();
        windowListener = new WindowListener();
        parentListener = new ParentListener();
        windowPositionListener = new WindowPositionListener();
        showingListener = new ShowingListener();
        focusOwnerListener = new FocusOwnerListener();
        tabSelectionListener = new TabSelectionListener();

        mouseEventsProducer = new MouseEventsProducer();
        transformListener = new LocationListener();

        display = Display.getPrimaryDisplay();
        displayWatcher = new DisplayWatcher(new DisplayObserver());

        // Boolean.valueOf is true only for "true" ignoring case, so an unset property enables drag
        // and drop and any other value, such as "yes", disables it.
        dragAndDropEnabled = Boolean.valueOf(System.
                getProperty("jxbrowser.chromium.dnd.enabled", "true"));


        // Only a disabled state is sent here; attachFrame re-sends the current value either way.
        if (!dragAndDropEnabled) {
            SetDragDropEnabledMessage setDragDropEnabledMessage = new SetDragDropEnabledMessage();
            setDragDropEnabledMessage.enabled = dragAndDropEnabled;
            getChannel().send(setDragDropEnabledMessage);
        }

        setFocusTraversable(true);
        // Becoming visible schedules an attach and frame update; becoming hidden detaches the
        // frame.
        visibleProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(
                    ObservableValue observable, Boolean oldValue, Boolean newValue) {

                if (newValue) {
                    onWindowShown();
                } else {
                    sendFrameDetach();
                }
            }
        });

        // Each of these four registrations is undone at the start of dispose.
        sceneProperty().addListener(sceneListener);
        parentProperty().addListener(parentListener);
        getChannel().addChannelListener(channelListener);
        localToSceneTransformProperty().addListener(transformListener);
    }

    /**
     * Walks up from parent, inclusive, and returns the nearest TabPane ancestor; a null argument
     * or no TabPane yields null.
     */
    private static TabPane findTabPane(Parent parent) {
        for (Parent node = parent; node != null; node = node.getParent()) {
            if (node instanceof TabPane) {
                return (TabPane) node;
            }
        }
        return null;
    }

    /**
     * When the node has a parent, the width and height listeners turn each of these two changes
     * into an updateFrame call, so one resize can queue two updates.
     */
    public void resize(double w, double h) {
        setWidth(w);
        setHeight(h);
    }

    /**
     * Removes node-level listeners, unregisters from the widgets registry, then removes scene and
     * window listeners and the display watcher, and finally stops the executor. Scene and window
     * are null-checked because they are set only once a scene or window has been seen.
     */
    @Override
    public void dispose() {
        localToSceneTransformProperty().removeListener(transformListener);
        getChannel().removeChannelListener(channelListener);
        sceneProperty().removeListener(sceneListener);
        parentProperty().removeListener(parentListener);

        HeavyWeightWidgets.getInstance().remove(this);

        if (scene != null) {
            removeSceneListeners();
        }

        if (window != null) {
            removeWindowListeners();
            displayWatcher.detach();
        }

        executor.stop();
        executorService.stop();
    }

    private void removeWindowListeners() {
        window.xProperty().removeListener(windowPositionListener);
        window.yProperty().removeListener(windowPositionListener);
        window.showingProperty().removeListener(showingListener);
    }

    /**
     * Skips the send when the channel is closed, so focus changes after shutdown are silent.
     */
    private void sendFrameFocus(boolean focus) {
        if (!getChannel().isClosed()) {
            FrameFocusMessage message = new FrameFocusMessage();
            message.focus = focus;
            getChannel().send(message);
        }
    }

    /**
     * True when the node has a window and either no enclosing tab or a selected one; false with no
     * window. Attach, move and bounds sends all depend on this check.
     */
    private boolean isTabSelected() {
        if (window == null) {
            return false;
        }

        Tab tab = findContainingTab(findTabPane(this));
        if (tab != null && !tab.isSelected()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first tab of the pane whose content is this node or one of its ancestors; null
     * if the pane is null or no tab holds it. Only the nearest TabPane is consulted, not tabs in
     * outer panes.
     */
    private Tab findContainingTab(TabPane tabPane) {
        if (tabPane == null) {
            return null;
        }

        for (final Tab tab : tabPane.getTabs()) {
            Node tabNode = tab.getContent();
            if (this.equals(tabNode)
                    || containsInParents(this, tabNode)) {
                return tab;
            }
        }
        return null;
    }

    @Override
    public void setKeyEventsHandler(InputEventsHandler<KeyEvent> keyEventsHandler) {
        this.keyEventsHandler = keyEventsHandler;
    }

    @Override
    public void setMouseEventsHandler(InputEventsHandler<MouseEvent> mouseEventsHandler) {
        this.mouseEventsHandler = mouseEventsHandler;
    }

    @Override
    public void setScrollEventsHandler(InputEventsHandler<ScrollEvent> scrollEventsHandler) {
        this.scrollEventsHandler = scrollEventsHandler;
    }

    @Override
    public void setGestureEventsHandler(InputEventsHandler<GestureEvent> gestureEventsHandler) {
        this.gestureEventsHandler = gestureEventsHandler;
    }

    @Override
    public boolean isDragAndDropEnabled() {
        return dragAndDropEnabled;
    }

    /**
     * Sends on every call whether or not the value changed, which attachFrame relies on to re-send
     * the stored value.
     */
    @Override
    public void setDragAndDropEnabled(boolean enabled) {
        this.dragAndDropEnabled = enabled;
        SetDragDropEnabledMessage message = new SetDragDropEnabledMessage();
        message.enabled = enabled;
        getChannel().send(message);
    }

    /**
     * Defers to the FX thread; attachFrame runs there, and the frame update it then requests is
     * queued on the executor.
     */
    private void onWindowShown() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                attachFrame();
                updateFrame();
            }
        });
    }

    /**
     * Sends an attach message with windowHandle left unset, the counterpart of attachFrame, which
     * fills it in.
     */
    private void sendFrameDetach() {
        if (!getChannel().isClosed()) {
            FrameAttachMessage message = new FrameAttachMessage();
            getChannel().send(message);
        }
    }

    /**
     * Maps the native event type, key code and modifier bits to a JavaFX KeyEvent whose source and
     * target are this node. The character is the first char of text, or '\0' when text is empty;
     * for example, text "ab" gives character "a" and text "ab".
     */
    private KeyEvent createKeyEvent(int eventType, int nativeKeyCode,
                                    int modifiers, String text) {
        EventType<KeyEvent> javaEventType = keyCodes.toJavaEventType(eventType);
        KeyCode keyCode = keyCodes.toJavaKeyCode(nativeKeyCode);
        NativeModifiers nativeModifiers = new NativeModifiers(modifiers);
        boolean shiftDown = nativeModifiers.isShiftDown();
        boolean ctrlDown = nativeModifiers.isControlDown();
        boolean altDown = nativeModifiers.isAltDown();
        boolean metaDown = nativeModifiers.isMetaDown();

        char keyChar = text.isEmpty() ? '\0' : text.charAt(0);

        // So a KEY_TYPED event always gets KeyCode.UNDEFINED, whatever native code it carried.
        if (javaEventType.equals(KeyEvent.KEY_TYPED)) {
            // We cannot determine exact key when this event comes
            keyCode = KeyCode.UNDEFINED;
        }

        return new KeyEvent(this, this, javaEventType, String.valueOf(keyChar),
                text, keyCode, shiftDown, ctrlDown, altDown, metaDown);
    }

    /**
     * Starts at the child's parent, so the child itself never matches; true only when parent is a
     * strict ancestor, and a null parent yields false.
     */
    private boolean containsInParents(Node child, Node parent) {
        Node node = child.getParent();
        while (node != null) {
            if (node.equals(parent)) {
                return true;
            }
            node = node.getParent();
        }
        return false;
    }

    /**
     * Needs a non-null scene; both callers check it first.
     */
    private void removeSceneListeners() {
        scene.focusOwnerProperty().removeListener(focusOwnerListener);
        scene.windowProperty().removeListener(windowListener);
    }

    /**
     * Does nothing unless the tab check passes, which also requires a window, and the channel is
     * open. After attaching it re-sends the drag-and-drop flag and the current focus, so a freshly
     * attached frame matches the node's state.
     */
    private void attachFrame() {
        if (isTabSelected() && !getChannel().isClosed()) {
            long windowHandle = Native.getInstance().getWindowHandle(window);
            FrameAttachMessage message = new FrameAttachMessage();
            message.windowHandle = windowHandle;
            getChannel().send(message);

            setDragAndDropEnabled(dragAndDropEnabled);
            sendFrameFocus(isFocused());
        }
    }

    /**
     * One executor task sends the move message and then the bounds message.
     */
    private void updateFrame() {
        executor.invoke(new Runnable() {
            @Override
            public void run() {
                sendFrameMoved();
                sendFrameSetBounds();
            }
        });
    }

    /**
     * Sends the node's screen origin and size, truncated toward zero: an origin of (100.7, 50.2)
     * becomes (100, 50). Skipped while the node is hidden or its tab is unselected.
     */
    private void sendFrameMoved() {
        if (!isVisible() || !isTabSelected()) {
            return;
        }
        Point2D point = localToScreen(0, 0);
        if (!getChannel().isClosed()) {
            // On Windows a HidePopupsMessage goes first to the render channel that the IPC finds
            // for this channel, when that channel exists and is open.
            if (Environment.isWindows()) {
                if (isTabSelected()) {
                    final Channel socketChannel = getChannel();
                    if (!socketChannel.isClosed()) {
                        final Channel channel = getIPC().findRenderChannel(socketChannel);
                        if (channel != null && !channel.isClosed()) {
                            channel.send(new HidePopupsMessage());
                        }
                    }
                }
            }
            FrameMovedMessage message = new FrameMovedMessage();
            message.x = (int) point.getX();
            message.y = (int) point.getY();
            message.width = (int) getWidth();
            message.height = (int) getHeight();
            getChannel().send(message);
        }
    }

    /**
     * Computes the node's offset inside the host window: screen origin minus window position, the
     * scene's offset in the window and the native panel location. For example, screen x 500,
     * window x 100, scene x 8 and panel x 0 give x 392. Skipped on an unselected tab, a zero or
     * negative size, or with no scene.
     */
    private void sendFrameSetBounds() {
        if (!isTabSelected()) {
            return;
        }
        int width = (int) getWidth();
        int height = (int) getHeight();
        Scene scene = getScene();
        if (width <= 0 || height <= 0 || scene == null) {
            return;
        }

        final Point2D point = localToScreen(0, 0);
        double sceneX = scene.getX();
        double sceneY = scene.getY();
        Window win = scene.getWindow();
        double windowX = win.getX();
        double windowY = win.getY();
        Point jfxPanelLocation = Native.getInstance().getJFXPanelLocation(win);
        int x = (int) Math.round(point.getX() - windowX - sceneX - jfxPanelLocation.x);
        int y = (int) Math.round(point.getY() - windowY - sceneY - jfxPanelLocation.y);

        if (!getChannel().isClosed()) {
            FrameSetBoundsMessage message = new FrameSetBoundsMessage();
            message.x = x;
            message.y = y;
            message.width = width;
            message.height = height;

            // When FXUtil reports the window as not DPI aware at this factor, all four values are
            // divided by it and rounded: with factor 2, x 392 and width 801 become 196 and 401.
            double factor = display.getScaleFactor();
            boolean dpiAware = FXUtil.isDpiAware(window, factor);
            if (!dpiAware) {
                message.x = (int) Math.round(message.x / factor);
                message.y = (int) Math.round(message.y / factor);
                message.width = (int) Math.round(message.width / factor);
                message.height = (int) Math.round(message.height / factor);
            }

            getChannel().send(message);
        }
    }

    /**
     * Focus goes to the parent when there is one, otherwise to this node.
     */
    private void requestFocusOnParentOrSelf() {
        if (getParent() != null) {
            getParent().requestFocus();
        } else {
            requestFocus();
        }
    }

    /**
     * Runs the focus request later on the FX thread through Platform.runLater; no message field is
     * read.
     */
    private void handleOnFocused(final OnFocusedMessage message) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                requestFocusOnParentOrSelf();
            }
        });
    }

    /**
     * reverse selects PREVIOUS, otherwise NEXT; traversal starts from this node on the FX thread.
     */
    private void handleOnTakeFocus(final OnTakeFocusMessage message) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                final Direction direction = message.reverse
                        ? Direction.PREVIOUS : Direction.NEXT;
                Native.getInstance().traverseFocus(HeavyWeightWidget.this, direction);
            }
        });
    }

    /**
     * WHEEL goes to the scroll handler with deltas and modifier flags; every other type goes to
     * the mouse handler with button and click count. Message coordinates are also converted to
     * screen space with localToScreen. The handler's result is stored in message.handled, and an
     * exception it throws is logged, leaving handled as received.
     */
    private void handleOnHandleMouseEvent(OnHandleMouseEventMessage message) {
        MouseEventType type = MouseEventType.from(message.eventType);
        if (type == MouseEventType.WHEEL) {
            if (scrollEventsHandler != null) {
                try {
                    Point2D screen = localToScreen(message.x, message.y);
                    ScrollEvent event = mouseEventsProducer.produceScrollEvent(
                            message.x, message.y, screen.getX(), screen.getY(),
                            message.deltaX, message.deltaY,
                            message.shiftDown, message.controlDown, message.altDown,
                            message.metaDown);
                    message.handled = scrollEventsHandler.handle(event);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "The ScrollEventsHandler.handle()" +
                            " method has thrown exception: ", e);
                }
            }
        } else if (mouseEventsHandler != null) {
            Point2D screen = localToScreen(message.x, message.y);
            MouseEvent event = mouseEventsProducer.produceMouseEvent(
                    message.eventType, message.x, message.y, screen.getX(), screen.getY(),
                    message.button, message.clickCount);

            try {
                message.handled = mouseEventsHandler.handle(event);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "The MouseEventsHandler.handle()" +
                        " method has thrown exception: ", e);
            }
        }

        // After every press, with or without a handler or its result, a SCROLL event whose deltas
        // and positions are all zero is fired at this node on the FX thread.
        if (type == MouseEventType.PRESS) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Event.fireEvent(HeavyWeightWidget.this, new ScrollEvent(
                            ScrollEvent.SCROLL, 0, 0, 0, 0,
                            false, false, false, false, false, false,
                            0, 0, 0, 0, 0, 0,
                            ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
                            ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
                }
            });
        }
    }

    /**
     * Runs only with a key handler set; the built KeyEvent goes only to that handler and is not
     * fired into the scene graph, unlike in handleOnKeyEvent.
     */
    private void handleOnHandleKeyEvent(OnHandleKeyEventMessage message) {
        if (keyEventsHandler != null) {
            try {
                KeyEvent keyEvent = createKeyEvent(message.eventType,
                        message.nativeKeyCode, message.modifiers, message.text);
                message.handled = keyEventsHandler.handle(keyEvent);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "The KeyEventsHandler.handle() method has thrown" +
                        " exception: ", e);
            }
        }
    }

    /**
     * Gesture type and source device are looked up by ordinal; an out-of-range ordinal throws
     * ArrayIndexOutOfBoundsException, which the catch logs, leaving handled unchanged.
     */
    private void handleOnHandleGestureEvent(OnHandleGestureEventMessage message) {
        if (gestureEventsHandler != null) {
            try {
                int x = message.x;
                int y = message.y;
                int absX = message.globalX;
                int absY = message.globalY;
                GestureType type = GestureType.values()[message.gestureType];
                GestureDevice device = GestureDevice.values()[message.sourceDevice];
                NativeModifiers modifiers = new NativeModifiers(message.modifiers);
                boolean altDown = modifiers.isAltDown();
                boolean altGraphDown = modifiers.isAltGraphDown();
                boolean shiftDown = modifiers.isShiftDown();
                boolean controlDown = modifiers.isControlDown();
                boolean metaDown = modifiers.isMetaDown();

                GestureEvent event = new GestureEvent(
                        x, y, absX, absY, type, device,
                        altDown, altGraphDown, shiftDown,
                        controlDown, metaDown);

                message.handled = gestureEventsHandler.handle(event);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "The GestureEventsHandler.handle() method has thrown" +
                        " exception: ", e);
            }
        }
    }

    /**
     * Builds the event at once and fires it at this node on the FX thread, so it takes the normal
     * JavaFX dispatch path whether or not a key handler is set.
     */
    private void handleOnKeyEvent(OnKeyEventMessage message) {
        final KeyEvent event = createKeyEvent(message.eventType, message.nativeKeyCode,
                message.modifiers, message.text);

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Event.fireEvent(HeavyWeightWidget.this, event);
            }
        });
    }

    /**
     * Fully detaches from the old window (listeners, frame and display watcher) before switching;
     * passing null only detaches. A new window that is already showing is attached at once;
     * otherwise ShowingListener attaches it when it shows.
     */
    private void attachToWindow(Window newWindow) {
        if (window != null) {
            removeWindowListeners();
            sendFrameDetach();
            displayWatcher.detach();
        }
        window = newWindow;
        if (window != null) {
            window.xProperty().addListener(windowPositionListener);
            window.yProperty().addListener(windowPositionListener);
            window.showingProperty().addListener(showingListener);
            displayWatcher.attach(window);
            if (window.isShowing()) {
                onWindowShown();
            }
        }
    }

    /**
     * Stores the display even when the channel is closed, so later bounds scaling uses it; only
     * the notification is skipped.
     */
    private void updateDisplay(Display newDisplay) {
        display = newDisplay;
        if (!getChannel().isClosed()) {
            NotifyDisplayChangedMessage message = new NotifyDisplayChangedMessage();
            message.displayId = newDisplay.getId();
            getChannel().send(message);
        }
    }

    /**
     * Sends the new display id, then the move and bounds messages directly on the calling thread
     * rather than through the executor.
     */
    final class DisplayObserver implements DisplayWatcher.Observer {
        @Override
        public void onDisplayChanged(Display newDisplay) {
            updateDisplay(newDisplay);
            sendFrameMoved();
            sendFrameSetBounds();
        }
    }

    /**
     * Dispatches by message type and ignores unlisted types. The handle messages are processed
     * synchronously here, so handled is set before this method returns.
     */
    final class MessageListener implements ChannelListener {
        @Override
        public void onMessageReceived(Message message) {
            MessageType type = message.getType();
            if (type == MessageType.OnFocused) {
                handleOnFocused((OnFocusedMessage) message);
            } else if (type == MessageType.OnTakeFocus) {
                handleOnTakeFocus((OnTakeFocusMessage) message);
            } else if (type == MessageType.OnHandleMouseEvent) {
                handleOnHandleMouseEvent((OnHandleMouseEventMessage) message);
            } else if (type ==
                    MessageType.OnHandleKeyEvent) {
                handleOnHandleKeyEvent((OnHandleKeyEventMessage) message);
            } else if (type ==
                    MessageType.OnHandleGestureEvent) {
                handleOnHandleGestureEvent((OnHandleGestureEventMessage) message);
            } else if (type ==
                    MessageType.OnKeyEvent) {
                handleOnKeyEvent((OnKeyEventMessage) message);
            }
        }
    }

    /**
     * The old and new sizes are ignored; any change resends the whole frame position and bounds.
     */
    final class BoundsListener implements ChangeListener<Number> {
        @Override
        public void changed(ObservableValue observable, Number ov, Number nv) {
            updateFrame();
        }
    }

    /**
     * Forwards the node's new focus state to the frame.
     */
    final class FocusListener implements ChangeListener<Boolean> {
        @Override
        public void changed(ObservableValue observable, Boolean ov, Boolean nv) {
            sendFrameFocus(nv.booleanValue());
        }
    }

    /**
     * Leaving a scene removes its listeners and detaches from its window; joining one adds
     * focus-owner and window listeners and attaches to the scene's current window.
     */
    final class SceneListener implements ChangeListener<Scene> {
        @Override
        public void changed(
                ObservableValue observable, Scene oldScene, Scene newScene) {

            if (scene != null) {
                removeSceneListeners();
                attachToWindow(null);
            }

            scene = newScene;

            if (scene != null) {
                scene.focusOwnerProperty().addListener(focusOwnerListener);
                scene.windowProperty().addListener(windowListener);
                attachToWindow(scene.getWindow());
            }


            // The tab listener is removed and then added on the same containing tab, so repeated
            // scene changes leave at most one registration on it.
            Parent parent = getParent();
            Tab tab = findContainingTab(findTabPane(parent));
            if (tab != null) {
                tab.selectedProperty().removeListener(tabSelectionListener);
            }

            parent = getParent();
            tab = findContainingTab(findTabPane(parent));
            if (tab != null) {
                tab.selectedProperty().addListener(tabSelectionListener);
            }
        }
    }

    final class WindowListener implements ChangeListener<Window> {
        @Override
        public void changed(ObservableValue observable, Window oldWindow, Window newWindow) {
            attachToWindow(newWindow);
        }
    }

    /**
     * Gaining a parent registers the node with the widgets registry and starts size and focus
     * tracking; losing one removes them in the opposite order.
     */
    final class ParentListener implements ChangeListener<Parent> {
        @Override
        public void changed(ObservableValue observable, Parent oldValue, Parent newValue) {
            if (newValue != null) {
                HeavyWeightWidgets.getInstance().add(HeavyWeightWidget.this);
                heightProperty().addListener(heightListener);
                widthProperty().addListener(widthListener);
                focusedProperty().addListener(focusListener);
            } else {
                focusedProperty().removeListener(focusListener);
                widthProperty().removeListener(widthListener);
                heightProperty().removeListener(heightListener);
                HeavyWeightWidgets.getInstance().remove(HeavyWeightWidget.this);
            }
        }
    }

    /**
     * Any change to the window's x or y resends the frame position and bounds.
     */
    final class WindowPositionListener implements ChangeListener<Number> {
        @Override
        public void changed(
                ObservableValue observable, Number oldValue, Number newValue) {
            updateFrame();
        }
    }

    /**
     * Only the change to showing is acted on; hiding the window sends nothing here.
     */
    final class ShowingListener implements ChangeListener<Boolean> {
        @Override
        public void changed(
                ObservableValue observable, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                onWindowShown();
            }
        }
    }

    /**
     * Fires on any change to the node's transform into the scene, covering moves of this node or
     * any ancestor; it needs a scene, a parent and a window before updating.
     */
    final class LocationListener implements ChangeListener<Transform> {
        @Override
        public void changed(
                ObservableValue observable, Transform oldValue, Transform newValue) {
            if (getScene() != null && getParent() != null &&
                    getScene().getWindow() != null) {
                Point2D point = getParent().localToScreen(0, 0);
                if (Double.isNaN(point.getX()) || Double.isNaN(point.getY())) {
                    // Skip the update while the parent has no valid screen position
                    return;
                }
                updateFrame();
            }
        }
    }

    /**
     * Acts only when focus moves from some HeavyWeightWidget to a node that is not one, including
     * null. On Windows, focusHWND is given the scene window's native handle while that window is
     * focused; on Linux the focused window requests focus again.
     */
    final class FocusOwnerListener implements ChangeListener<Node> {
        @Override
        public void changed(
                ObservableValue observableValue, Node oldNode, Node newNode) {
            if (oldNode instanceof HeavyWeightWidget) {
                if (!(newNode instanceof HeavyWeightWidget)) {

                    if (Environment.isWindows()) {
                        Scene scene = getScene();
                        if (scene != null) {
                            Window window = scene.getWindow();
                            if (window.isFocused()) {
                                long windowHandle = Native.getInstance().
                                        getWindowHandle(scene.getWindow());

                                SharedMemoryLibrary.getInstance().focusHWND(windowHandle);
                            }
                        }
                    }

                    if (Environment.isLinux()) {
                        Scene scene = getScene();
                        if (scene != null) {
                            if (scene.getWindow().isFocused()) {
                                scene.getWindow().requestFocus();
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Selecting the enclosing tab attaches and updates the frame, and deselecting it detaches the
     * frame, as the visibility listener does.
     */
    final class TabSelectionListener implements ChangeListener<Boolean> {
        @Override
        public void changed(
                ObservableValue observable, Boolean oldValue, Boolean newValue) {
            if (newValue) {
                onWindowShown();
            } else {
                sendFrameDetach();
            }
        }
    }

}
