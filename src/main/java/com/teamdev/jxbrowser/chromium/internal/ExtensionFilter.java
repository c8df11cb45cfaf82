package com.teamdev.jxbrowser.chromium.internal;

import java.util.Arrays;
import java.util.List;

/**
 * A file type that a save dialog offers: its description and its file name extensions, without
 * the dot ("*" stands for all files).
 */
public final class ExtensionFilter {

  private final String description;
  private final List<String> extensions;

  public ExtensionFilter(String description, String... extensions) {
    this.description = description;
    this.extensions = Arrays.asList(extensions);
  }

  public String getDescription() {
    return description;
  }

  public List<String> getExtensions() {
    return extensions;
  }
}
