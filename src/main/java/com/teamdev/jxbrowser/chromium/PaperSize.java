package com.teamdev.jxbrowser.chromium;

/**
 * The paper sizes a page can be printed on.
 */
public enum PaperSize {
  A3,
  A4,
  A5,
  B4,
  B5,
  LETTER,
  LEGAL,
  TABLOID
}
