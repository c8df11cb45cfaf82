package com.teamdev.jxbrowser.chromium;

/**
 * Gets a view's input events before the browser does.
 */
public interface InputEventsHandler<T> {

  /**
   * Returns true to consume the event, so that the browser does not get it.
   */
  boolean handle(T event);
}
