package ru.elnoto.sleepyowl.ui.components;

import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.compose.ui.graphics.AndroidImageBitmap_androidKt;
import androidx.compose.ui.graphics.ImageBitmap;

import java.util.List;

/**
 * Bounded LRU cache of rendered glow bitmaps, sized by the bytes of each bitmap.
 */
public abstract class AndroidGlows {

  /**
   * Capacity is 4,194,304 bytes, not entries, because sizeOf reports each glow's byte count. Once
   * the total passes it, the least recently used glows are evicted.
   */
  public static final LruCache<Key, Glow> cache =
      new LruCache<Key, Glow>(4 * 1024 * 1024) {

        @Override // android.util.LruCache
        public final int sizeOf(Key key, Glow glow) {
          key.getClass();
          glow.getClass();
          // Example: a 200×100 glow costs 80,000 bytes, so about 52 of that size fit.
          Bitmap bitmap = AndroidImageBitmap_androidKt.asAndroidBitmap(glow.bitmap);
          // ARGB_8888: four bytes per pixel
          return bitmap.getWidth() * bitmap.getHeight() * 4;
        }
      };

  /**
   * Cache key for a rendered glow: shape size, corner radius and glow layers.
   */
  public static final class Key {
    public final int w;
    public final int h;
    public final int corner;
    public final List<GlowLayer> layers;

    public Key(int w, int h, int corner, List<GlowLayer> layers) {
      this.w = w;
      this.h = h;
      this.corner = corner;
      this.layers = layers;
    }

    /**
     * Keys match only when w, h and corner are equal and the layer lists hold equal layers in the
     * same order.
     */
    @Override
    public final boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof Key)) {
        return false;
      }
      Key key = (Key) obj;
      return this.w == key.w
          && this.h == key.h
          && this.corner == key.corner
          && this.layers.equals(key.layers);
    }

    /**
     * Built only from the fields equals compares, so keys that are equal also hash equally.
     */
    @Override
    public final int hashCode() {
      return this.layers.hashCode()
          + (Integer.hashCode(this.corner)
              + (Integer.hashCode(this.h) + Integer.hashCode(this.w) * 31) * 31)
              * 31;
    }

    @Override
    public final String toString() {
      StringBuilder m = new StringBuilder("Key(w=");
      m.append(this.w).append(", h=").append(this.h).append(", corner=");
      m.append(this.corner);
      m.append(", layers=");
      m.append(this.layers);
      m.append(")");
      return m.toString();
    }
  }

  /**
   * A rendered glow bitmap together with the margin it extends beyond the shape.
   */
  public static final class Glow {
    public final ImageBitmap bitmap;
    /**
     * In pixels; the bitmap covers the shape plus this margin.
     */
    public final float marginPx;

    public Glow(ImageBitmap bitmap, float marginPx) {
      this.bitmap = bitmap;
      this.marginPx = marginPx;
    }
  }
}
