package com.teamdev.jxbrowser.chromium.javafx.internal;

import static org.junit.jupiter.api.Assertions.fail;

import com.teamdev.jxbrowser.chromium.internal.ipc.message.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;

/**
 * What the JavaFX tests share: the FX thread and the messages the browser end received.
 */
final class FxTests {

  private FxTests() {
  }

  static void startFx() {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // another test class started it
    }
    Platform.setImplicitExit(false);
  }

  static <T> T fx(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<>(task);
    Platform.runLater(future);
    return future.get(5, TimeUnit.SECONDS);
  }

  static void fx(Runnable task) throws Exception {
    fx(() -> {
      task.run();
      return null;
    });
  }

  /**
   * The next received message of the type that matches, within 5 seconds.
   */
  static <T extends Message> T next(BlockingQueue<Message> received, Class<T> type,
                                    Predicate<T> matches) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    for (Message m; (m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS))
        != null; ) {
      if (type.isInstance(m) && matches.test(type.cast(m))) {
        return type.cast(m);
      }
    }
    return fail("no " + type.getSimpleName());
  }
}
