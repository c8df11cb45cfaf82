package com.teamdev.jxbrowser.chromium;

/**
 * A print job of a page.
 */
public interface PrintJob {

  /**
   * What is printed: an ordinary web page, or a PDF document shown in the view.
   */
  enum DocumentType {
    HTML,
    PDF
  }
}
