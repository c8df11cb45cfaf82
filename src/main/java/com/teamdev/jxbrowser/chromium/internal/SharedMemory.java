package com.teamdev.jxbrowser.chromium.internal;

import java.awt.Dimension;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * A frame that the browser has painted: the file at the path, mapped, holding width * height
 * pixels of 4 bytes, rows top to bottom, in JavaFX's ByteBgraPre order. The process id, handle and
 * capacity are the browser's and are not needed to map the file.
 */
public final class SharedMemory {

  private final Dimension size;
  private final double deviceScaleFactor;
  private final ByteBuffer pixels;

  public SharedMemory(long pid, long handle, int capacity, Dimension size, String path,
                      double deviceScaleFactor) {
    this.size = size;
    this.deviceScaleFactor = deviceScaleFactor;
    try (FileChannel file = FileChannel.open(Paths.get(path), StandardOpenOption.READ)) {
      pixels = file.map(FileChannel.MapMode.READ_ONLY, 0, (long) size.width * size.height * 4);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public Dimension getSize() {
    return size;
  }

  public double getDeviceScaleFactor() {
    return deviceScaleFactor;
  }

  /**
   * The pixels, from the first one.
   */
  public ByteBuffer getPixels() {
    return pixels.duplicate();
  }
}
