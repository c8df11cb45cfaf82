package com.teamdev.jxbrowser.chromium;

/**
 * A key event of the browser.
 */
public class BrowserKeyEvent {

  /**
   * The type of a key event, with the value that the browser takes.
   */
  public enum KeyEventType {
    KEY_PRESSED(1),
    KEY_RELEASED(2),
    KEY_TYPED(3);

    private final int value;

    KeyEventType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }
}
