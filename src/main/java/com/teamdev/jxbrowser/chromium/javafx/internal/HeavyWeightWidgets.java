/*
 * A single process-wide registry that widgets join with add and leave with remove. The
 * copy-on-write set ignores a second add of the same widget and a remove of one that is absent.
 */
package com.teamdev.jxbrowser.chromium.javafx.internal;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The heavyweight widgets that have a parent.
 */
public final class HeavyWeightWidgets {

  private static final HeavyWeightWidgets instance = new HeavyWeightWidgets();

  /**
   * Any thread may add or remove, and a reader iterating the set sees a snapshot, not later
   * changes.
   */
  private final Set<HeavyWeightWidget> widgets = new CopyOnWriteArraySet<>();

  private HeavyWeightWidgets() {
  }

  public static HeavyWeightWidgets getInstance() {
    return instance;
  }

  public void add(HeavyWeightWidget widget) {
    widgets.add(widget);
  }

  public void remove(HeavyWeightWidget widget) {
    widgets.remove(widget);
  }
}
