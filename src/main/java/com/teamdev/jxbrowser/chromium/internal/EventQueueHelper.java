package com.teamdev.jxbrowser.chromium.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A named event thread: {@link #initialize()} sets it up and {@link #uninitialize()} stops it.
 */
public class EventQueueHelper {

  private final String threadName;
  private ExecutorService executor;

  public EventQueueHelper(final String threadName) {
    this.threadName = threadName;
  }

  public void initialize() {
    executor = Executors.newSingleThreadExecutor(task -> {
      final Thread thread = new Thread(task, threadName);
      thread.setDaemon(true);
      return thread;
    });
  }

  public void uninitialize() {
    executor.shutdownNow();
  }
}
