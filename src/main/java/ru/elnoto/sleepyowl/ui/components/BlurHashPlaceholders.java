package ru.elnoto.sleepyowl.ui.components;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memoised BlurHash placeholders, bounded to 300 entries.
 */
public abstract class BlurHashPlaceholders {

  /**
   * Capacity counts entries, not bytes, because sizeOf is not overridden and each entry counts as
   * one.
   */
  public static final LruCache<String, Bitmap> cache = new LruCache<>(300);
}
