package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.DragAndDropData;
import com.teamdev.jxbrowser.chromium.internal.MouseEventType;
import com.teamdev.jxbrowser.chromium.internal.ipc.Channel;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.DragSourceEndedMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.ForwardDragMessage;
import com.teamdev.jxbrowser.chromium.internal.ipc.message.SetDragDropEnabledMessage;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.robot.Robot;

/**
 * Drag and drop between a lightweight view and the desktop. While it is enabled, a drag over the
 * view is told to the browser in ForwardDragMessages whose eventType is the MouseEventType ordinal
 * ENTER, MOVE (over), EXIT or RELEASE (drop), the enter and the drop with the dragged text, URL and
 * HTML. A drag that the browser starts becomes a JavaFX drag at the next drag-detected mouse
 * event, and its end is told in a DragSourceEndedMessage.
 */
public class DragAndDropSupport {

  private final Channel channel;
  private volatile boolean dragAndDropEnabled = true;
  private volatile DragAndDropData dragData;
  private volatile Point2D dragOrigin = Point2D.ZERO;
  private double scaleFactor = 1;
  private boolean dragging;

  public DragAndDropSupport(Channel channel) {
    this.channel = channel;
  }

  public EventHandler<DragEvent> getDragListener() {
    return this::handleDragEvent;
  }

  public boolean isDragAndDropEnabled() {
    return dragAndDropEnabled;
  }

  public void setDragAndDropEnabled(boolean enabled) {
    dragAndDropEnabled = enabled;
    SetDragDropEnabledMessage message = new SetDragDropEnabledMessage();
    message.enabled = enabled;
    channel.send(message);
  }

  /**
   * Keeps the scale factor for the drag events, holds drag detection back until the browser has
   * started a drag, and starts that drag at the drag-detected event. Returns true for an event
   * taken.
   */
  public boolean handleMouseDragEvent(MouseEvent event, double scaleFactor) {
    this.scaleFactor = scaleFactor;
    if (!dragAndDropEnabled) {
      return false;
    }
    DragAndDropData data = dragData;
    if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
      event.setDragDetect(data != null);
    } else if (event.getEventType() == MouseEvent.DRAG_DETECTED && data != null) {
      ClipboardContent content = new ClipboardContent();
      if (data.getText() != null) {
        content.putString(data.getText());
      }
      if (data.getUrl() != null) {
        content.putUrl(data.getUrl());
      }
      if (data.getHtml() != null) {
        content.putHtml(data.getHtml());
      }
      ((Node) event.getSource()).startDragAndDrop(TransferMode.ANY).setContent(content);
      dragData = null;
      dragging = true;
      event.consume();
      return true;
    }
    return false;
  }

  /**
   * The browser has started a drag at the location in the view, whose screen origin, in the
   * browser's coordinates, is the origin.
   */
  public void onStartDragging(Point2D location, Point2D origin, DragAndDropData data) {
    if (dragAndDropEnabled) {
      dragOrigin = origin;
      dragData = data;
    }
  }

  private void handleDragEvent(DragEvent event) {
    EventType<DragEvent> type = event.getEventType();
    Node node = (Node) event.getSource();
    double scale = FXUtil.isDpiAware(node.getScene().getWindow(), scaleFactor) ? 1 : scaleFactor;
    if (type == DragEvent.DRAG_DONE && dragging) {
      dragging = false;
      DragSourceEndedMessage message = new DragSourceEndedMessage();
      // DRAG_DONE has no screen position of its own: the drag ends where the pointer is.
      Point2D pointer = new Robot().getMousePosition();
      message.globalX = (int) (pointer.getX() / scale);
      message.globalY = (int) (pointer.getY() / scale);
      message.x = message.globalX - (int) dragOrigin.getX();
      message.y = message.globalY - (int) dragOrigin.getY();
      message.dropped = event.getTransferMode() != null;
      channel.send(message);
    }
    MouseEventType eventType = type == DragEvent.DRAG_ENTERED ? MouseEventType.ENTER
                               : type == DragEvent.DRAG_OVER ? MouseEventType.MOVE
                               : type == DragEvent.DRAG_EXITED ? MouseEventType.EXIT
                               : type == DragEvent.DRAG_DROPPED ? MouseEventType.RELEASE : null;
    if (!dragAndDropEnabled || eventType == null) {
      return;
    }
    ForwardDragMessage message = new ForwardDragMessage();
    message.eventType = eventType.ordinal();
    message.x = (int) (event.getX() / scale);
    message.y = (int) (event.getY() / scale);
    message.globalX = (int) (event.getScreenX() / scale);
    message.globalY = (int) (event.getScreenY() / scale);
    if (type == DragEvent.DRAG_ENTERED || type == DragEvent.DRAG_DROPPED) {
      Dragboard dragboard = event.getDragboard();
      message.text = dragboard.getString();
      message.url = dragboard.getUrl();
      message.html = dragboard.getHtml();
    }
    if (type == DragEvent.DRAG_OVER) {
      event.acceptTransferModes(TransferMode.ANY);
    } else if (type == DragEvent.DRAG_DROPPED) {
      event.setDropCompleted(true);
    }
    event.consume();
    channel.send(message);
  }
}
