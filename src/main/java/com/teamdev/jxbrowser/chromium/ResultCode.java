package com.teamdev.jxbrowser.chromium;

/**
 * Error codes that the browser process answers with. An error code of 0 means success.
 */
public enum ResultCode {
  /** The JavaScript context of the operation is not valid or already disposed. */
  JSOBJECT_OPERATION_BADCONTEXT(1);

  private final int code;

  ResultCode(final int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
