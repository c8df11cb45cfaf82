package com.teamdev.jxbrowser.chromium.events;

/**
 * The kind of a gesture. The browser sends its ordinal.
 */
public enum GestureType {
  TAP,
  DOUBLE_TAP,
  LONG_PRESS,
  SCROLL_BEGIN,
  SCROLL_UPDATE,
  SCROLL_END,
  FLING_START,
  FLING_CANCEL,
  PINCH_BEGIN,
  PINCH_UPDATE,
  PINCH_END
}
