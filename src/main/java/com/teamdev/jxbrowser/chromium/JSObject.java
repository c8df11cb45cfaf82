package com.teamdev.jxbrowser.chromium;

/**
 * A JavaScript object of a {@link JSContext}, known by its pointer in the browser process.
 */
public class JSObject {

  final long objectPtr;
  final JSContext context;

  JSObject(final long objectPtr, final JSContext context) {
    this.objectPtr = objectPtr;
    this.context = context;
  }
}
