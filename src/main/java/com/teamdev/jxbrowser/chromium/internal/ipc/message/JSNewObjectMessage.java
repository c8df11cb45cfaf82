/*
 * Native pointers travel as plain long values; errorCode is zero unless someone sets it.
 */
package com.teamdev.jxbrowser.chromium.internal.ipc.message;

public class JSNewObjectMessage extends Message {

  public long contextPtr;
  public long objectPtr;
  public int errorCode;

  public JSNewObjectMessage() {
    super(MessageType.JSNewObject);
  }
}
