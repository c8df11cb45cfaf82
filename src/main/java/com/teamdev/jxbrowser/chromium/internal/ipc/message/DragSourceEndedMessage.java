/*
 * Ends a browser-started drag: x and y are globalX and globalY less the drag origin.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class DragSourceEndedMessage extends Message {

  public int x;
  public int y;
  public int globalX;
  public int globalY;
  public boolean dropped;

  public DragSourceEndedMessage() {
    super(MessageType.DragSourceEnded);
  }
}
