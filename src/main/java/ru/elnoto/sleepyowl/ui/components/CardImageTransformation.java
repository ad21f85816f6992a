/*
 * Builds a new ARGB_8888 bitmap of the requested size, paints the source through a scaled shader
 * clipped to a rounded rectangle, then overlays the shade with GridKt.drawShade when one is set.
 * The cache key mixes in the radius and the shade's own key, so a different radius or shade is
 * cached apart.
 */
package ru.elnoto.sleepyowl.ui.components;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import coil3.size.Dimension;
import coil3.size.Size;
import coil3.transform.Transformation;

import kotlin.coroutines.Continuation;

/**
 * Center-crops the image to the requested size, rounds its corners and, if given, draws the shade
 * over it in the same pass.
 */
public final class CardImageTransformation extends Transformation {

  public final float radiusPx;

  public final ImageShade shade;

  public final String cacheKey;

  public CardImageTransformation(float radiusPx, ImageShade shade) {
    this.radiusPx = radiusPx;
    this.shade = shade;
    // With no shade the key ends in the text null, so a radius of 12.0 gives card:12.0:null.
    this.cacheKey = "card:" + radiusPx + ":" + (shade != null ? shade.getCacheKey() : null);
  }

  @Override
  public final String getCacheKey() {
    return this.cacheKey;
  }

  @Override
  public final Object transform(Bitmap bitmap, Size size, Continuation<? super Bitmap> continuation) {
    int width;
    Dimension widthDimension = size.getWidth();
    Dimension.Pixels pixelWidth =
        widthDimension instanceof Dimension.Pixels ? (Dimension.Pixels) widthDimension : null;
    // A width that is not given in pixels, such as an undefined one, falls back to the source
    // bitmap's own width; height is handled the same way below.
    if (pixelWidth != null) {
      width = pixelWidth.getPx();
    } else {
      width = bitmap.getWidth();
    }
    int height;
    Dimension heightDimension = size.getHeight();
    Dimension.Pixels pixelHeight =
        heightDimension instanceof Dimension.Pixels ? (Dimension.Pixels) heightDimension : null;
    if (pixelHeight != null) {
      height = pixelHeight.getPx();
    } else {
      height = bitmap.getHeight();
    }
    Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    output.getClass();
    Canvas canvas = new Canvas(output);
    // ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG smooth the rounded edge and the scaled pixels.
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // The larger ratio makes the image cover the whole target and crops the other axis. A 200x100
    // source into 100x100 gives max(0.5, 1.0) = 1.0, and the 200-wide image is shifted by (100 -
    // 200) / 2 = -50 to centre it.
    float max =
        Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
    Shader.TileMode tileMode = Shader.TileMode.CLAMP;
    BitmapShader bitmapShader = new BitmapShader(bitmap, tileMode, tileMode);
    Matrix matrix = new Matrix();
    matrix.setScale(max, max);
    matrix.postTranslate(
        ((float) width - (bitmap.getWidth() * max)) / 2.0f,
        ((float) height - (bitmap.getHeight() * max)) / 2.0f);
    bitmapShader.setLocalMatrix(matrix);
    paint.setShader(bitmapShader);
    // Filling the rounded rectangle with the shader paints the image only inside it, leaving the
    // corners transparent.
    canvas.drawRoundRect(
        new RectF(0.0f, 0.0f, width, height), this.radiusPx, this.radiusPx, paint);
    ImageShade shade = this.shade;
    if (shade != null) {
      GridKt.drawShade(canvas, shade, width, height);
    }
    return output;
  }
}
