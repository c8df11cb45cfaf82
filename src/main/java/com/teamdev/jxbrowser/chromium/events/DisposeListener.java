package com.teamdev.jxbrowser.chromium.events;

/**
 * Listens to disposing of an object.
 *
 * @param <T> The type of the disposed object.
 */
public interface DisposeListener<T> {

  void onDisposed(DisposeEvent<T> event);
}
