package com.teamdev.jxbrowser.chromium.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes task executors, each running its tasks in order on a thread of its own, and stops them
 * all.
 */
public class TaskExecutorService {

  private final List<TaskExecutor> executors = new CopyOnWriteArrayList<>();

  public TaskExecutor create() {
    TaskExecutor executor = new TaskExecutor();
    executors.add(executor);
    return executor;
  }

  public void stop() {
    for (TaskExecutor executor : executors) {
      executor.stop();
    }
    executors.clear();
  }

  /**
   * Runs the tasks it is given in order on its own daemon thread, from start() until stop().
   * Tasks given before start() or after stop() are dropped.
   */
  public static final class TaskExecutor {

    private ExecutorService thread;

    public synchronized void start() {
      if (thread == null) {
        thread = Executors.newSingleThreadExecutor(task -> {
          Thread result = new Thread(task, "TaskExecutor");
          result.setDaemon(true);
          return result;
        });
      }
    }

    public synchronized void stop() {
      if (thread != null) {
        thread.shutdown();
        thread = null;
      }
    }

    public synchronized void invoke(Runnable task) {
      if (thread != null) {
        thread.execute(task);
      }
    }
  }
}
