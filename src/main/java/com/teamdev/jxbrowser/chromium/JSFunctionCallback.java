package com.teamdev.jxbrowser.chromium;

/**
 * A Java callback that JavaScript calls as a function.
 */
public interface JSFunctionCallback {

  /**
   * @param args The JavaScript arguments converted to Java values.
   * @return The value given back to JavaScript.
   */
  Object invoke(Object[] args);
}
