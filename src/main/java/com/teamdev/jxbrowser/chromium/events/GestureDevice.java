package com.teamdev.jxbrowser.chromium.events;

/**
 * The device a gesture comes from. The browser sends its ordinal.
 */
public enum GestureDevice {
  TOUCHPAD,
  TOUCHSCREEN
}
