package com.teamdev.jxbrowser.chromium.events;

import java.util.EventObject;

/**
 * Tells that its source has been disposed.
 *
 * @param <T> The type of the disposed object.
 */
public class DisposeEvent<T> extends EventObject {

  public DisposeEvent(final T source) {
    super(source);
  }
}
