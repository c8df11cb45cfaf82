package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.internal.Display;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.stage.Screen;
import javafx.stage.Window;

/**
 * Watches the screen under a window's centre and tells its observer when the window moves onto
 * another screen than the one it last told of, which starts as the primary screen.
 */
public class DisplayWatcher {

  private final Observer observer;
  private final InvalidationListener moveListener = observable -> checkScreen();
  private Screen screen = Screen.getPrimary();
  private Window window;

  public DisplayWatcher(Observer observer) {
    this.observer = observer;
  }

  /**
   * Watches the window, and tells at once when it is already on another screen.
   */
  public void attach(Window window) {
    detach();
    this.window = window;
    window.xProperty().addListener(moveListener);
    window.yProperty().addListener(moveListener);
    checkScreen();
  }

  public void detach() {
    if (window != null) {
      window.xProperty().removeListener(moveListener);
      window.yProperty().removeListener(moveListener);
      window = null;
    }
  }

  private void checkScreen() {
    double x = window.getX() + window.getWidth() / 2;
    double y = window.getY() + window.getHeight() / 2;
    List<Screen> screens = Screen.getScreensForRectangle(x, y, 1, 1);
    if (!screens.isEmpty() && !screens.get(0).equals(screen)) {
      screen = screens.get(0);
      observer.onDisplayChanged(new Display(screen));
    }
  }

  public interface Observer {

    void onDisplayChanged(Display display);
  }
}
