package com.teamdev.jxbrowser.chromium;

/**
 * The pages to print, from one page number to another, both included.
 */
public final class PageRange {

  private final int from;
  private final int to;

  public PageRange(int from, int to) {
    this.from = from;
    this.to = to;
  }

  public int getFrom() {
    return from;
  }

  public int getTo() {
    return to;
  }
}
