package com.teamdev.jxbrowser.chromium.internal;

import javafx.stage.Screen;

/**
 * A screen as the browser knows it: its index among JavaFX's screens and its scale factor.
 */
public final class Display {

  private final int id;
  private final double scaleFactor;

  public Display(Screen screen) {
    id = Screen.getScreens().indexOf(screen);
    scaleFactor = screen.getOutputScaleX();
  }

  public static Display getPrimaryDisplay() {
    return new Display(Screen.getPrimary());
  }

  public int getId() {
    return id;
  }

  public double getScaleFactor() {
    return scaleFactor;
  }
}
