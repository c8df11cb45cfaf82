/*
 * Hands out one logger, shared by every caller, named after the library's root package.
 */
package com.teamdev.jxbrowser.chromium;

import java.util.logging.Logger;

/**
 * Gives the library's loggers.
 */
public final class LoggerProvider {

  private static final Logger browserLogger = Logger.getLogger("com.teamdev.jxbrowser.chromium");

  private LoggerProvider() {
  }

  public static Logger getBrowserLogger() {
    return browserLogger;
  }
}
