package com.teamdev.jxbrowser.chromium.internal;

/**
 * Tells which operating system the library runs on, from the {@code os.name} system property.
 */
public final class Environment {

  private Environment() {
  }

  private static String osName() {
    return System.getProperty("os.name", "").toLowerCase();
  }

  public static boolean isWindows() {
    return osName().startsWith("windows");
  }

  public static boolean isLinux() {
    return osName().startsWith("linux");
  }

  public static boolean isMac() {
    return osName().startsWith("mac");
  }
}
