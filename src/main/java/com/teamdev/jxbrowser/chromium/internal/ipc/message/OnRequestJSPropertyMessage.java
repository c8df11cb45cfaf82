/*
 * A listener that sets returnValue or errorMessage on a posted one sends them back in the answer.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnRequestJSPropertyMessage extends Message {

  public long contextPtr;
  public long javaObjectId;
  public String propertyName;
  public boolean isField;
  public String returnValue;
  public String errorMessage;

  public OnRequestJSPropertyMessage() {
    super(MessageType.OnRequestJSProperty);
  }
}
