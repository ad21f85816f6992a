/*
 * Turns a source image into an opaque backdrop for Coil. It fills the target with the background
 * colour, draws the image over it at partial opacity, then darkens the top, left and bottom edges
 * with three gradients built by colors and painted by fill. The cache key embeds the text form of
 * the area, so each distinct area caches its own result.
 */
package ru.elnoto.sleepyowl.ui.details;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import coil3.size.Dimension;
import coil3.size.Size;
import coil3.transform.Transformation;

import kotlin.coroutines.Continuation;

public final class BackdropTransformation extends Transformation {
    /** AppColors.Background as ARGB; Java can't read the Compose colour itself. */
    private static final int BACKGROUND = 0xFF0A0B10;

    public final RectF area;
    public final String cacheKey;

    public BackdropTransformation(RectF area) {
        this.area = area;
        this.cacheKey = "backdrop:" + area + ":540.0";
    }

    @Override // coil3.transform.Transformation
    public final String getCacheKey() {
        return this.cacheKey;
    }

    @Override // coil3.transform.Transformation
    public final Object transform(Bitmap source, Size size, Continuation<? super Bitmap> continuation) {
        Dimension.Pixels pixelWidth;
        Dimension.Pixels pixelHeight;
        Dimension width = size.getWidth();
        if (!(width instanceof Dimension.Pixels)) {
            pixelWidth = null;
        } else {
            pixelWidth = (Dimension.Pixels) width;
        }
        // A dimension given in pixels wins; anything else falls back to the source size on that
        // axis.
        int targetWidth = pixelWidth != null ? pixelWidth.getPx() : source.getWidth();
        Dimension height = size.getHeight();
        if (!(height instanceof Dimension.Pixels)) {
            pixelHeight = null;
        } else {
            pixelHeight = (Dimension.Pixels) height;
        }
        int targetHeight = pixelHeight != null ? pixelHeight.getPx() : source.getHeight();
        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(BACKGROUND);
        // Filtered, semi-transparent draw of the source scaled to cover the target and centered
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(178);
        // The larger ratio makes the image cover the whole target and crops the overflow. Example:
        // a 1000x500 source into a 540x540 target gives scale 1.08, so it is drawn 1080x540 and
        // shifted x by -270 to centre it.
        float scale = Math.max((float) targetWidth / source.getWidth(), (float) targetHeight / source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((targetWidth - (source.getWidth() * scale)) / 2.0f, (targetHeight - (source.getHeight() * scale)) / 2.0f);
        canvas.drawBitmap(source, matrix, paint);
        // Converts area units to pixels, so area coordinate y lands at pixel (y - area.top) *
        // areaScale.
        float areaScale = targetWidth / this.area.width();
        // The gradient runs upward from where area coordinate 540 lands (fully opaque) to where
        // coordinate 0 lands (55 percent). CLAMP holds the end colours outside that span.
        LinearGradient topFade = new LinearGradient(0.0f, (540.0f - this.area.top) * areaScale, 0.0f, (-this.area.top) * areaScale, colors(BACKGROUND, 1.0f, 0.75f, 0.55f), new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP);
        fill(canvas, targetWidth, targetHeight, topFade);
        // Opaque at the left edge, 60 percent at 35 percent of the span, and clear from 40 percent
        // of the width onward.
        LinearGradient leftShade = new LinearGradient(0.0f, 0.0f, targetWidth * 0.4f, 0.0f, colors(BACKGROUND, 1.0f, 0.6f, 0.0f), new float[]{0.0f, 0.35f, 1.0f}, Shader.TileMode.CLAMP);
        fill(canvas, targetWidth, targetHeight, leftShade);
        LinearGradient bottomShade = new LinearGradient(0.0f, targetHeight, 0.0f, targetHeight - (targetHeight * 0.35f), colors(BACKGROUND, 1.0f, 0.0f), null, Shader.TileMode.CLAMP);
        fill(canvas, targetWidth, targetHeight, bottomShade);
        result.setHasAlpha(false);
        return result;
    }

    public static void fill(Canvas canvas, int width, int height, LinearGradient shader) {
        Paint paint = new Paint();
        paint.setShader(shader);
        canvas.drawRect(0.0f, 0.0f, width, height, paint);
    }

    // Base color with each given alpha fraction applied
    public static int[] colors(int base, float... alphas) {
        int[] result = new int[alphas.length];
        for (int index = 0; index < alphas.length; index++) {
            // The cast truncates: 0.55 gives 140 and 0.75 gives 191. Fractions must stay between 0
            // and 1 so the alpha fits the top byte.
            int alpha = (int) (alphas[index] * 255);
            result[index] = (alpha << 24) | (16777215 & base);
        }
        return result;
    }
}
