package com.teamdev.jxbrowser.chromium.internal;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

/**
 * Native window calls. Windows only.
 */
public final class SharedMemoryLibrary {

  private static final SharedMemoryLibrary instance = new SharedMemoryLibrary();

  private SharedMemoryLibrary() {
  }

  public static SharedMemoryLibrary getInstance() {
    return instance;
  }

  /**
   * Gives keyboard focus to the Windows window with the given handle.
   */
  public void focusHWND(long hwnd) {
    User32.INSTANCE.SetFocus(new WinDef.HWND(new Pointer(hwnd)));
  }
}
