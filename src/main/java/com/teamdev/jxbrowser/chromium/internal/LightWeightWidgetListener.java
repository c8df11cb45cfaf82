package com.teamdev.jxbrowser.chromium.internal;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Told when the browser has painted a part of a lightweight view.
 */
public interface LightWeightWidgetListener {

  void onRepaint(Rectangle dirtyRect, Dimension viewSize);
}
