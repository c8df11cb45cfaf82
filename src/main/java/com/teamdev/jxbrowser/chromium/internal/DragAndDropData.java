/*
 * Stores the drag's strings once in the constructor, with no checks, so any of them may be null,
 * and hands them back unchanged.
 */
package com.teamdev.jxbrowser.chromium.internal;

/**
 * What a drag that the browser starts carries.
 */
public final class DragAndDropData {

  private final String url;
  private final String urlTitle;
  private final String text;
  private final String html;
  private final String customData;
  private final String htmlBaseURL;

  /**
   * All six parameters are Strings, so swapping two, such as text and html, compiles silently;
   * callers must keep this order.
   */
  public DragAndDropData(String url, String urlTitle, String text, String html,
                         String customData, String htmlBaseURL) {
    this.url = url;
    this.urlTitle = urlTitle;
    this.text = text;
    this.html = html;
    this.customData = customData;
    this.htmlBaseURL = htmlBaseURL;
  }

  public String getUrl() {
    return url;
  }

  public String getText() {
    return text;
  }

  public String getHtml() {
    return html;
  }
}
