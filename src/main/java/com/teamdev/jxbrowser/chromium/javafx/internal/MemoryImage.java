package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.SharedMemory;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.ByteBuffer;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * The image of a lightweight view: the browser's frames copied out of shared memory, in an image
 * of the client size that is made anew when that size changes. It starts hidden and empty.
 */
public class MemoryImage {

  private WritableImage image;
  private double deviceScaleFactor = 1;
  private volatile boolean visible;

  /**
   * Copies the dirty rectangle of the frame into the image.
   */
  public void updatePixels(SharedMemory memory, Rectangle rect) {
    Dimension size = memory.getSize();
    if (image == null || image.getWidth() != size.width || image.getHeight() != size.height) {
      image = new WritableImage(size.width, size.height);
    }
    deviceScaleFactor = memory.getDeviceScaleFactor();
    ByteBuffer pixels = memory.getPixels();
    pixels.position((rect.y * size.width + rect.x) * 4);
    image.getPixelWriter().setPixels(rect.x, rect.y, rect.width, rect.height,
                                     PixelFormat.getByteBgraPreInstance(), pixels, size.width * 4);
  }

  public Image getImage() {
    return image;
  }

  public int getWidth() {
    return image != null ? (int) image.getWidth() : 0;
  }

  public int getHeight() {
    return image != null ? (int) image.getHeight() : 0;
  }

  public double getDeviceScaleFactor() {
    return deviceScaleFactor;
  }

  /**
   * True once a frame has been copied in.
   */
  public boolean isInitialized() {
    return image != null;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}
