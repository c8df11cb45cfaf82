/*
 * Holds no pixel data itself: only handles, sizes, a rectangle, a scale factor and memoryFilePath
 * travel with it.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnPaintMessage extends Message {

  public long pid;
  public long sharedMemoryHandle;
  public int sharedMemoryCapacity;
  public int clientWidth;
  public int clientHeight;
  public int rectX;
  public int rectY;
  public int rectWidth;
  public int rectHeight;
  public String memoryFilePath;
  public double deviceScaleFactor;

  public OnPaintMessage() {
    super(MessageType.OnPaint);
  }
}
