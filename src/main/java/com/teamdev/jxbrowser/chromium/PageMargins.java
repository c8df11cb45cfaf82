package com.teamdev.jxbrowser.chromium;

/**
 * The page margins to print with, in top, right, bottom, left order.
 */
public final class PageMargins {

  private final int top;
  private final int right;
  private final int bottom;
  private final int left;

  public PageMargins(int top, int right, int bottom, int left) {
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.left = left;
  }

  public int getTop() {
    return top;
  }

  public int getRight() {
    return right;
  }

  public int getBottom() {
    return bottom;
  }

  public int getLeft() {
    return left;
  }
}
