/*
 * Its type is OnInvokeJSJavaEvent; parameters and results travel as single strings.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class OnInvokeJSJavaMessage extends Message {

  public long contextPtr;
  public long javaObjectId;
  public String methodName;
  public String parameters;
  /**
   * Returned to the poster when a listener sets it.
   */
  public String returnValue;
  public String errorMessage;

  public OnInvokeJSJavaMessage() {
    super(MessageType.OnInvokeJSJavaEvent);
  }
}
