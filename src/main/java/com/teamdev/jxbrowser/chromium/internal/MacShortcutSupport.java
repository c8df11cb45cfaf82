package com.teamdev.jxbrowser.chromium.internal;

/**
 * Runs the macOS shortcut of a pressed key.
 */
public interface MacShortcutSupport<T> {

  void handleKeyPress(T event);
}
