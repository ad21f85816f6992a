package ru.elnoto.sleepyowl.ui.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import coil3.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import ru.elnoto.sleepyowl.ui.theme.AppColors

private const val TILE_ART_CACHE_CAPACITY = 12

/** Baked-tile-art memo; count-bounded so it can never hold a heap's worth of bitmaps.
 *  LruCache is internally synchronized, so it's one object, not mutable state. */
val Baked = LruCache<String, TileArt>(TILE_ART_CACHE_CAPACITY)

/** Memo key: tile size + poster URLs. */
fun key(
    size: IntSize,
    urls: List<String>,
): String = "${size.width}x${size.height}:${urls.joinToString("|")}"

/**
 * Bakes [posters] into a finished tile mosaic of [size] px. Pure and self-contained — it depends
 * only on its arguments. Two artworks:
 *  - the poster fan going off to the right at a slight tilt, scaled by [k] and drawn at [artAlpha];
 *  - a left-opaque → right-mostly-see-through gradient of the card's own surface colour, so the
 *    artwork fades out toward the left of the card.
 */
fun bake(
    posters: List<Bitmap>,
    size: IntSize,
    k: Float,
    artAlpha: Float,
): Bitmap {
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    val out = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    val oc = Canvas(out)
    // The clip is set before any drawing, so the rounded corners (radius 22k) stay transparent.
    oc.clipPath(
        Path().apply {
            addRoundRect(
                RectF(0f, 0f, w, h),
                22f * k,
                22f * k,
                Path.Direction.CW,
            )
        },
    )

    // The poster fan, off to the right at a slight tilt.
    oc.drawColor(AppColors.Surface.toArgb())
    val pw = 120f * k
    val ph = 180f * k
    val overlap = 12f * k
    // For example, with 3 posters at k = 1 the fan is 3·120 + 2·12 = 384 px wide.
    val fanW = pw * posters.size + overlap * (posters.size - 1)
    // The fan runs 20k past the right edge, and the clip trims the overhang.
    val xStart = w - fanW + 20f * k
    val yStart = -20f * k
    oc.save()
    // The tilt pivots on the fan's own centre, so the fan stays anchored to the right edge.
    oc.rotate(8f, xStart + fanW / 2f, h / 2f)
    val rect = RectF()
    val paint =
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // Fade is applied here, at draw time, so the bitmap itself stays full-strength.
            alpha = (255f * artAlpha).toInt()
        }
    posters.forEachIndexed { i, bmp ->
        val x = xStart + i * (pw + overlap)
        val y = yStart + i * 18 * k
        // The larger factor fills the slot and crops the overflow, centre-crop style. For example,
        // a 240×360 bitmap in a 120×180 slot gets 0.5.
        val scale = maxOf(pw / bmp.width, ph / bmp.height)
        paint.shader =
            BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(
                    Matrix().apply {
                        setScale(scale, scale)
                        postTranslate(x + (pw - bmp.width * scale) / 2f, y + (ph - bmp.height * scale) / 2f)
                    },
                )
            }
        rect.set(x, y, x + pw, y + ph)
        oc.drawRoundRect(rect, overlap, overlap, paint)
    }
    oc.restore()

    // The readable-backdrop gradient: the card's own colour, opaque on the left up to 40% →
    // 20% opaque at the end.
    val opaque = AppColors.Surface.toArgb()
    // Keeps the surface RGB and sets alpha to 0x33, which is 51/255, about 20%.
    val faint = (opaque and 0xFFFFFF) or 0x33000000
    oc.drawRect(
        0f,
        0f,
        w,
        h,
        Paint().apply {
            shader =
                LinearGradient(
                    0f,
                    0f,
                    w,
                    0f,
                    intArrayOf(opaque, opaque, faint),
                    floatArrayOf(0f, 0.4f, 1f),
                    Shader.TileMode.CLAMP,
                )
        },
    )
    return out
}

/** Loads the [urls] in parallel as software bitmaps decoded at [w]×[h]; failed loads are skipped. */
private suspend fun loadPosters(
    urls: List<String>,
    context: Context,
    w: Int,
    h: Int,
): List<Bitmap> =
    coroutineScope {
        // awaitAll keeps the URL order. Dropped failures shift the later posters left in the fan.
        urls
            .map { url ->
                async {
                    // Pixels must be readable on the CPU, because BitmapShader draws them into a
                    // software Canvas.
                    val request =
                        ImageRequest
                            .Builder(context)
                            .data(url)
                            .size(w, h)
                            .allowHardware(false)
                            .build()
                    (SingletonImageLoader.get(context).execute(request) as? SuccessResult)
                        ?.image
                        ?.toBitmap()
                }
            }.awaitAll()
            .filterNotNull()
    }

/**
 * The tile mosaic, decoded and baked OFF the composition. Returns null until the baked bitmap is
 * ready. Rebakes when the card's size, scale, or poster set changes.
 */
@Composable
internal fun rememberTileArt(
    urls: List<String>,
    size: IntSize,
    k: Float,
): TileArt? {
    val context = LocalContext.current
    val state =
        produceState(Baked.get(key(size, urls)), urls, size, k) {
            // A memo hit seeds the value. With no URLs or a zero size there is nothing to
            // draw, so the value stays null.
            value = Baked.get(key(size, urls))
            if (value != null || urls.isEmpty() || size == IntSize.Zero) return@produceState
            // Posters at their drawn sizes.
            val list = loadPosters(urls, context, (120f * k).toInt(), (k * 180f).toInt())
            // When every load fails nothing is cached, so a later restart with the same inputs
            // tries the loads again.
            if (list.isEmpty()) return@produceState
            // Bake off the main thread.
            val art =
                withContext(Dispatchers.Default) {
                    val main = bake(list, size, k, 1f)
                    // The second variant is the same mosaic with the art at 0.55 alpha, which is
                    // 140/255.
                    TileArt(main.asImageBitmap(), bake(list, size, k, 0.55f).asImageBitmap())
                }
            Baked.put(key(size, urls), art)
            value = art
        }
    return state.value
}
