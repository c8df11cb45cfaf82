package com.teamdev.jxbrowser.chromium.javafx.internal;

import com.teamdev.jxbrowser.chromium.BrowserKeyEvent.KeyEventType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javafx.event.EventType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Maps JavaFX key codes to the Windows virtual-key codes that the browser takes, and back, and the
 * browser's key event types to JavaFX's.
 */
public class NativeKeyCodes {

  private static final Map<KeyCode, Integer> NATIVE_CODES = new EnumMap<>(KeyCode.class);
  private static final Map<Integer, KeyCode> JAVA_CODES = new HashMap<>();

  static {
    for (KeyCode key : KeyCode.values()) {
      // Letters, digits and F1 to F12 have the same codes in both; F13 to F24 follow F12.
      if (key.isLetterKey() || key.isDigitKey()) {
        put(key, key.getCode());
      } else if (key.isFunctionKey()) {
        put(key, key.getCode() < 0xF000 ? key.getCode() : key.getCode() - 0xF000 + 0x7C);
      }
    }
    put(KeyCode.BACK_SPACE, 0x08); put(KeyCode.TAB, 0x09); put(KeyCode.CLEAR, 0x0C);
    put(KeyCode.ENTER, 0x0D); put(KeyCode.SHIFT, 0x10); put(KeyCode.CONTROL, 0x11);
    put(KeyCode.ALT, 0x12); put(KeyCode.PAUSE, 0x13); put(KeyCode.CAPS, 0x14);
    put(KeyCode.ESCAPE, 0x1B); put(KeyCode.SPACE, 0x20); put(KeyCode.PAGE_UP, 0x21);
    put(KeyCode.PAGE_DOWN, 0x22); put(KeyCode.END, 0x23); put(KeyCode.HOME, 0x24);
    put(KeyCode.LEFT, 0x25); put(KeyCode.UP, 0x26); put(KeyCode.RIGHT, 0x27);
    put(KeyCode.DOWN, 0x28); put(KeyCode.PRINTSCREEN, 0x2C); put(KeyCode.INSERT, 0x2D);
    put(KeyCode.DELETE, 0x2E); put(KeyCode.WINDOWS, 0x5B); put(KeyCode.META, 0x5B);
    put(KeyCode.COMMAND, 0x5B); put(KeyCode.CONTEXT_MENU, 0x5D); put(KeyCode.MULTIPLY, 0x6A);
    put(KeyCode.ADD, 0x6B); put(KeyCode.SEPARATOR, 0x6C); put(KeyCode.SUBTRACT, 0x6D);
    put(KeyCode.DECIMAL, 0x6E); put(KeyCode.DIVIDE, 0x6F); put(KeyCode.NUM_LOCK, 0x90);
    put(KeyCode.SCROLL_LOCK, 0x91); put(KeyCode.SEMICOLON, 0xBA); put(KeyCode.EQUALS, 0xBB);
    put(KeyCode.PLUS, 0xBB); put(KeyCode.COMMA, 0xBC); put(KeyCode.MINUS, 0xBD);
    put(KeyCode.PERIOD, 0xBE); put(KeyCode.SLASH, 0xBF); put(KeyCode.BACK_QUOTE, 0xC0);
    put(KeyCode.OPEN_BRACKET, 0xDB); put(KeyCode.BACK_SLASH, 0xDC);
    put(KeyCode.CLOSE_BRACKET, 0xDD); put(KeyCode.QUOTE, 0xDE);
  }

  /**
   * Where several keys share a native code, the first put is the one it maps back to.
   */
  private static void put(KeyCode key, int nativeCode) {
    NATIVE_CODES.put(key, nativeCode);
    JAVA_CODES.putIfAbsent(nativeCode, key);
  }

  /**
   * The key's Windows virtual-key code; 0 for a key that has none.
   */
  public NativeKeyCode toNativeKeyCode(KeyCode keyCode) {
    return new NativeKeyCode(NATIVE_CODES.getOrDefault(keyCode, 0));
  }

  public KeyCode toJavaKeyCode(int nativeKeyCode) {
    return JAVA_CODES.getOrDefault(nativeKeyCode, KeyCode.UNDEFINED);
  }

  /**
   * The JavaFX type of a browser key event type; KeyEvent.ANY for a value that is none.
   */
  public EventType<KeyEvent> toJavaEventType(int eventType) {
    if (eventType == KeyEventType.KEY_PRESSED.getValue()) {
      return KeyEvent.KEY_PRESSED;
    }
    if (eventType == KeyEventType.KEY_RELEASED.getValue()) {
      return KeyEvent.KEY_RELEASED;
    }
    return eventType == KeyEventType.KEY_TYPED.getValue() ? KeyEvent.KEY_TYPED : KeyEvent.ANY;
  }

  public static final class NativeKeyCode {

    private final int code;

    NativeKeyCode(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }
}
