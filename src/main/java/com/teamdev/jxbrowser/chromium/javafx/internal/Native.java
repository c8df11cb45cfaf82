package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.sun.javafx.scene.NodeHelper;
import com.sun.javafx.scene.traversal.Direction;
import com.sun.javafx.stage.EmbeddedWindow;
import com.sun.javafx.stage.WindowHelper;
import com.sun.javafx.tk.TKStage;
import com.sun.javafx.tk.quantum.WindowStage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Window;

/**
 * What JavaFX knows of its windows and focus but does not publish.
 */
public final class Native {

  private static final Native INSTANCE = new Native();

  private Native() {
  }

  public static Native getInstance() {
    return INSTANCE;
  }

  /**
   * The native handle of the window (the X11 window id on Linux, the HWND on Windows), or 0 for a
   * window with no native window of its own: one not shown yet, or one inside a JFXPanel. Only the
   * FX thread may read it, so another thread waits while the FX thread does.
   */
  public long getWindowHandle(Window window) {
    if (!Platform.isFxApplicationThread()) {
      FutureTask<Long> task = new FutureTask<>(() -> getWindowHandle(window));
      Platform.runLater(task);
      try {
        return task.get();
      } catch (InterruptedException | ExecutionException e) {
        throw new IllegalStateException(e);
      }
    }
    TKStage peer = WindowHelper.getPeer(window);
    return peer instanceof WindowStage ? ((WindowStage) peer).getPlatformWindow().getNativeWindow()
                                       : 0;
  }

  /**
   * Moves the focus from the node to the next or previous node that takes it.
   */
  public void traverseFocus(Node node, Direction direction) {
    NodeHelper.traverse(node, direction);
  }

  /**
   * The location of the JFXPanel that hosts the window's scene, or 0,0 where none does.
   */
  public Point getJFXPanelLocation(Window window) {
    if (window instanceof EmbeddedWindow) {
      for (java.awt.Window awtWindow : java.awt.Window.getWindows()) {
        JFXPanel panel = findPanel(awtWindow, window.getScene());
        if (panel != null) {
          return panel.getLocation();
        }
      }
    }
    return new Point();
  }

  private static JFXPanel findPanel(Container container, Scene scene) {
    for (Component child : container.getComponents()) {
      if (child instanceof JFXPanel && ((JFXPanel) child).getScene() == scene) {
        return (JFXPanel) child;
      }
      JFXPanel panel = child instanceof Container ? findPanel((Container) child, scene) : null;
      if (panel != null) {
        return panel;
      }
    }
    return null;
  }
}
