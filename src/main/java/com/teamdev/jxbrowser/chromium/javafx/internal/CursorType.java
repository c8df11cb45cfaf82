package com.teamdev.jxbrowser.chromium.javafx.internal;

import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * The browser's cursor types, in the order of their values on the wire, with the JavaFX cursor
 * that shows each.
 */
public enum CursorType {
  POINTER(Cursor.DEFAULT), CROSS(Cursor.CROSSHAIR), HAND(Cursor.HAND), IBEAM(Cursor.TEXT),
  WAIT(Cursor.WAIT), HELP(Cursor.DEFAULT), EAST_RESIZE(Cursor.E_RESIZE),
  NORTH_RESIZE(Cursor.N_RESIZE), NORTH_EAST_RESIZE(Cursor.NE_RESIZE),
  NORTH_WEST_RESIZE(Cursor.NW_RESIZE), SOUTH_RESIZE(Cursor.S_RESIZE),
  SOUTH_EAST_RESIZE(Cursor.SE_RESIZE), SOUTH_WEST_RESIZE(Cursor.SW_RESIZE),
  WEST_RESIZE(Cursor.W_RESIZE), NORTH_SOUTH_RESIZE(Cursor.V_RESIZE),
  EAST_WEST_RESIZE(Cursor.H_RESIZE), NORTH_EAST_SOUTH_WEST_RESIZE(Cursor.NE_RESIZE),
  NORTH_WEST_SOUTH_EAST_RESIZE(Cursor.NW_RESIZE), COLUMN_RESIZE(Cursor.H_RESIZE),
  ROW_RESIZE(Cursor.V_RESIZE), MIDDLE_PANNING(Cursor.MOVE), EAST_PANNING(Cursor.E_RESIZE),
  NORTH_PANNING(Cursor.N_RESIZE), NORTH_EAST_PANNING(Cursor.NE_RESIZE),
  NORTH_WEST_PANNING(Cursor.NW_RESIZE), SOUTH_PANNING(Cursor.S_RESIZE),
  SOUTH_EAST_PANNING(Cursor.SE_RESIZE), SOUTH_WEST_PANNING(Cursor.SW_RESIZE),
  WEST_PANNING(Cursor.W_RESIZE), MOVE(Cursor.MOVE), VERTICAL_TEXT(Cursor.TEXT),
  CELL(Cursor.CROSSHAIR), CONTEXT_MENU(Cursor.DEFAULT), ALIAS(Cursor.DEFAULT),
  PROGRESS(Cursor.WAIT), NO_DROP(Cursor.DISAPPEAR), COPY(Cursor.DEFAULT), NONE(Cursor.NONE),
  NOT_ALLOWED(Cursor.DISAPPEAR), ZOOM_IN(Cursor.DEFAULT), ZOOM_OUT(Cursor.DEFAULT),
  GRAB(Cursor.OPEN_HAND), GRABBING(Cursor.CLOSED_HAND), CUSTOM(null);

  private final Cursor cursor;

  CursorType(Cursor cursor) {
    this.cursor = cursor;
  }

  /**
   * The JavaFX cursor of the type; a custom cursor is an image cursor of its pixels (4 bytes each,
   * ByteBgraPre order, rows top to bottom).
   */
  public static Cursor toJavaCursor(int type, byte[] pixels, int width, int height) {
    CursorType cursorType = values()[type];
    if (cursorType != CUSTOM) {
      return cursorType.cursor;
    }
    WritableImage image = new WritableImage(width, height);
    image.getPixelWriter().setPixels(0, 0, width, height, PixelFormat.getByteBgraPreInstance(),
                                     pixels, 0, width * 4);
    return new ImageCursor(image);
  }
}
