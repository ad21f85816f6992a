package ru.elnoto.sleepyowl.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.withSign

/**
 * Builds the blurred placeholder bitmap for [image]: off-thread BlurHash decode into a 16-pixel-wide
 * bitmap, drawn scaled to a quarter of the box size with rounded corners and an optional shade.
 * Results are cached by hash, size, radius and shade.
 *
 * Publishes null when there is no hash, no layout size yet, or the hash cannot be decoded.
 */
internal suspend fun ProduceStateScope<ImageBitmap?>.loadBlurHashPlaceholder(
    image: RemoteImageSpec?,
    boxSize: MutableState<IntSize>,
    radius: Float,
    shade: ImageShade?,
) {
    val blurHash=image?.blurHash
    // No hash: no placeholder.
    if (blurHash == null) {
        value = null
        return
    }
    // No layout size yet: nothing to decode for.
    if(boxSize.value==IntSize(0,0) || boxSize.value.width==0) {
        value = null
        return
    }
    // Off-thread: the blurhash decode.
    val bitmap = withContext(Dispatchers.Default) {
        //Try to hit the in-memory cache.
        val width = boxSize.value.width
        val height = boxSize.value.height
        val cache = BlurHashPlaceholders.cache
        // Draws at a quarter of the box size, at least 1 pixel per side; a 2x300 box gives 1x75.
        var desiredWidth = width / 4
        if (desiredWidth < 1) desiredWidth = 1
        var desiredHeight = height / 4
        if (desiredHeight < 1) desiredHeight = 1
        val cacheKey = shade?.cacheKey

        //Cache Id
        val cacheSB = StringBuilder(blurHash)
        cacheSB.append(":")
        cacheSB.append(desiredWidth)
        cacheSB.append(":")
        cacheSB.append(desiredHeight)
        cacheSB.append(":")
        cacheSB.append(radius)
        cacheSB.append(":")
        cacheSB.append(cacheKey)

        //Hit cache if any
        var bitmap = cache.get(cacheSB.toString())
        if(bitmap==null){

            //Decode height from the box aspect ratio at a fixed width of 16
            var decodeHeight = ((height * 16).toFloat() / width).roundToInt()
            if (decodeHeight < 1) decodeHeight = 1

            val pixels = blurHash.let {
                //Minimal length for blurhash
                if (it.length < 6) {
                    // Under 6 chars cannot hold the size char, max char and 4-char DC colour.
                    return@let null
                }
                //Size flag: component counts
                val flags = decode83(0, 1, it)
                val componentsX = flags % 9 + 1
                val componentsY = flags / 9 + 1

                //Size check exit fast
                if (it.length != 4 + 2 * componentsX * componentsY) {
                    return@let null
                }
                val maxRaw = decode83(1, 2, it)
                // AC amplitudes are scaled by (maxRaw+1)/166.
                val maxValue = (maxRaw + 1) / 166f

                //DC colour, then AC components
                val count = componentsX * componentsY
                val colors: Array<FloatArray> = Array<FloatArray>(count) { i ->
                    if (i == 0) {
                        // DC is chars 2..6, a 24-bit sRGB colour, converted to linear.
                        val value = decode83(2, 6, it)
                        floatArrayOf(
                            srgbToLinear(value shr 16),
                            srgbToLinear((value shr 8) and 0xff),
                            srgbToLinear(value and 0xff)
                        )
                    } else {
                        // AC component i is chars 4+2i..6+2i; each channel is a base-19 digit from
                        // -9..9, scaled to -1..1, then squared with its sign kept.
                        val from = 4 + i * 2
                        val value = decode83(from, from + 2, it)
                        val r = (value / (19 * 19) - 9) / 9f
                        val g = (value / 19 % 19 - 9) / 9f
                        val b = (value % 19 - 9) / 9f
                        floatArrayOf(
                            (r * r).withSign(r) * maxValue,
                            (g * g).withSign(g) * maxValue,
                            (b * b).withSign(b) * maxValue
                        )
                    }
                }

                //Cosine tables
                val cosAmpX = FloatArray(
                    16 * componentsX
                ) { idx ->
                    val angle = PI * (idx / componentsX) * (idx % componentsX) /
                            16.0
                    cos(angle).toFloat()
                }
                val cosAmpY = FloatArray(decodeHeight * componentsY) { idx ->
                    val angle = PI * (idx / componentsY) * (idx % componentsY) /
                            decodeHeight.toDouble()
                    cos(angle).toFloat()
                }

                //Pixels of the 16-wide decode, opaque ARGB.
                val out = IntArray(16 * decodeHeight)
                for (row in 0 until decodeHeight) {
                    for (col in 0 until 16) {
                        var r = 0f
                        var g = 0f
                        var b = 0f
                        for (coefY in 0 until componentsY) {
                            for (coefX in 0 until componentsX) {
                                val basis = cosAmpX[col * componentsX + coefX] *
                                        cosAmpY[row * componentsY + coefY]
                                val color = colors[coefY * componentsX + coefX]
                                r += color[0] * basis
                                g += color[1] * basis
                                b += color[2] * basis
                            }
                        }
                        // The decode has no alpha, so every pixel is opaque.
                        val rgb = (0xFF000000.toInt()
                                or (linearToSrgb(r) shl 16)
                                or (linearToSrgb(g) shl 8)
                                or linearToSrgb(b)
                                )
                        out[row * 16 + col] = rgb
                    }
                }
                out
            }
            //Decoded source bitmap
            val source = pixels?.let{
                Bitmap.createBitmap(
                    it, 16, decodeHeight, Bitmap.Config.ARGB_8888
                )
            }
            if(source!=null) {
                //Draw the source scaled to the desired size with rounded corners, then the shade.
                val small = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888)
                // FILTER_BITMAP_FLAG smooths the upscale of the 16-wide decode.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                val matrix = Matrix()
                matrix.setScale(
                    desiredWidth.toFloat() / source.width,
                    desiredHeight.toFloat() / source.height
                )
                shader.setLocalMatrix(matrix)
                paint.shader = shader
                // The corners shrink with the bitmap, which is a quarter of the box size.
                val cornerRadius = radius / 4f
                val canvas = Canvas(small)
                canvas.drawRoundRect(
                    RectF(0f, 0f, desiredWidth.toFloat(), desiredHeight.toFloat()),
                    cornerRadius,
                    cornerRadius,
                    paint
                )
                if (shade != null) {
                    drawShade(canvas, shade, desiredWidth, desiredHeight)
                }
                bitmap=small
                // The source is only needed for drawing; the cached bitmap is the scaled copy.
                source.recycle()
                // Only successful decodes are cached, so a bad hash is decoded again on each call.
                cache.put(cacheSB.toString(),small)
            }

        }

        //Convert
        bitmap?.asImageBitmap()
    }
    // Publishes the placeholder (null when nothing could be decoded).
    value = bitmap
}
