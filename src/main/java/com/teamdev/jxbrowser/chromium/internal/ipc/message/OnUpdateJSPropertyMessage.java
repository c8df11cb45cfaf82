/*
 * The new value travels as a string; errorMessage returns to the poster when a listener sets it.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnUpdateJSPropertyMessage extends Message {

  public long contextPtr;
  public long javaObjectId;
  public String propertyName;
  public String propertyValue;
  public String errorMessage;

  public OnUpdateJSPropertyMessage() {
    super(MessageType.OnUpdateJSProperty);
  }
}
