/*
 * Runs a card's focus effect as one modifier node. Focus events update a flag and animate a
 * progress value from 0 to 1. Placement scales the content through a graphics layer by that
 * progress, and drawing fades in a blurred glow and an outer ring behind the content. The glow
 * texture is built once for each size, corner and layer set. It rasterises blurred round rects
 * into an alpha mask at half resolution, composites the layers in software and stores the result
 * in AndroidGlows.cache, so later frames with the same key only call drawImage.
 */
package ru.elnoto.sleepyowl.ui.components

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.invalidatePlacement
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Фокус-эффект для карточки на базе [Modifier.Node]: масштаб при размещении,
 * глоу и акцентная обводка вокруг контента.
 *
 * Глоу заранее рендерится в растровую текстуру (маска с [BlurMaskFilter] в половинном
 * разрешении) и кэшируется в [AndroidGlows], после чего рисуется через drawImage.
 */
class FocusCardNode(
    style: FocusStyle,
) : Modifier.Node(), FocusEventModifierNode, LayoutModifierNode, DrawModifierNode {

    /**
     * Read on every placement and draw pass, so a new value takes effect on the next one.
     */
    var style: FocusStyle = style
    /**
     * This is a plain field, not Compose state, so onFocusEvent has to call invalidatePlacement
     * itself for zIndex to follow it.
     */
    var focused: Boolean = false
    /**
     * The third argument is the visibility threshold, so an animation ends once it is within 0.01
     * of its target.
     */
    val progress = Animatable(0f, Float.VectorConverter, 0.01f)

    override fun onFocusEvent(focusState: FocusState) {
        // hasFocus is also true when a child holds focus, so a card that contains a focused
        // element counts as focused.
        val newFocused = focusState.hasFocus
        // A repeated event with the same state is ignored and does not restart the animation.
        if (newFocused == focused) return
        focused = newFocused
        // While the node is detached the flag still changes, but no animation starts and progress
        // keeps its last value.
        if (!isAttached) return

        // Перезапрашиваем размещение, чтобы применить новое состояние фокуса.
        invalidatePlacement()

        val target = if (newFocused) 1f else 0f
        coroutineScope.launch {
            if (style.animate) {
                // focused already holds the new value here, so focusing takes 180 ms and
                // unfocusing takes 140 ms.
                progress.animateTo(target, tween(if (focused) 180 else 140))
            } else {
                progress.snapTo(target)
            }
        }
    }

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        // The child is measured with the incoming constraints and laid out at its own size, so
        // scaling never changes the layout size.
        val placeable = measurable.measure(constraints)
        val w = placeable.width
        val h = placeable.height
        return layout(w, h) {
            // A focused card gets zIndex 1, so it is drawn above siblings that have zIndex 0.
            placeable.placeWithLayer(0, 0, zIndex = if (focused) 1f else 0f) {
                // Reading progress inside the layer block means each animation frame only updates
                // the layer. For example, Poster at progress 0.5 gives 1 + 0.07 × 0.5 = 1.035.
                val s = 1f + (style.scale - 1f) * progress.value
                scaleX = s
                scaleY = s
            }
        }
    }

    override fun ContentDrawScope.draw() {
        val p = progress.value
        // A fully unfocused card draws only its content, with no cache lookup and no allocations.
        if (p <= 0f) {
            drawContent()
            return
        }
        val radiusPx = density.run { style.corner.toPx() }

        // 1) Глоу — рисуем сначала, за контентом. Кэшируем как ImageBitmap в [AndroidGlows]
        //    по всем параметрам [AndroidGlows.Key], чтобы скроллинг не перезапускал Canvas/BlurMaskFilter.
        if (style.glows.isNotEmpty()) {
            val w = size.width
            val h = size.height
            // Dp values are converted to pixels before the key is built, so different densities
            // get separate cache entries.
            val layersPx = style.glows.map {
                GlowLayer(
                    blurPx = density.run { it.blur.toPx() },
                    spreadPx = density.run { it.spread.toPx() },
                    color = it.color,
                )
            }
            val widthPx = w.roundToInt()
            val heightPx = h.roundToInt()
            val key = AndroidGlows.Key(widthPx, heightPx, radiusPx.roundToInt(), layersPx)
            val cache = AndroidGlows.cache
            var glow = cache.get(key)
            if (glow == null) {
                // The margin has to fit the widest layer. With CardGlows at density 1 it is max(16
                // + 3, 45 + 7) = 52 px.
                val atlasPad = layersPx.maxOf { it.blurPx + it.spreadPx }
                val fullW = widthPx.toFloat()
                val fullH = heightPx.toFloat()
                // Текстура рендерится в половинном разрешении.
                val bmpW = ((fullW + 2f * atlasPad) * 0.5f).roundToInt().coerceAtLeast(1)
                val bmpH = ((2f * atlasPad + fullH) * 0.5f).roundToInt().coerceAtLeast(1)
                val mask = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ALPHA_8)
                val canvas = Canvas(mask)
                canvas.scale(0.5f, 0.5f)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                // ALPHA_8 rows may be padded, so mask pixels are indexed by rowBytes and not by
                // bmpW.
                val rowBytes = mask.rowBytes
                val maskBuffer = ByteBuffer.allocate(rowBytes * bmpH)
                val pixelCount = bmpW * bmpH
                // Накопитель премультиплицированного RGBA по всем слоям.
                val accum = FloatArray(pixelCount * 4)
                for (layer in key.layers) {
                    // The mask is cleared before each layer so that only this layer's coverage is
                    // read.
                    mask.eraseColor(0)
                    // Перевод размытия в радиус BlurMaskFilter.
                    val blurRadius = ((layer.blurPx / 2f - 0.5f) / 0.57735f).coerceAtLeast(0.5f)
                    paint.maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
                    val spread = layer.spreadPx
                    // The card rect is grown by spread on each side and shifted by the margin, so
                    // it sits centred in the texture.
                    val rect = RectF(
                        atlasPad - spread,
                        atlasPad - spread,
                        atlasPad + fullW + spread,
                        atlasPad + fullH + spread,
                    )
                    // The corner grows by spread so the glow outline stays concentric with the
                    // card's corner.
                    val cornerPx = key.corner + spread
                    canvas.drawRoundRect(rect, cornerPx, cornerPx, paint)
                    maskBuffer.rewind()
                    mask.copyPixelsToBuffer(maskBuffer)
                    val bytes = maskBuffer.array()
                    val color = layer.color
                    for (y in 0 until bmpH) {
                        for (x in 0 until bmpW) {
                            val m = bytes[y * rowBytes + x].toInt() and 0xff
                            if (m != 0) {
                                // Mask coverage scales the colour's alpha. For example, alpha 0.5
                                // at full coverage (m = 255) gives a = 0.5.
                                val a = color.alpha * m / 255f
                                val idx = (y * bmpW + x) * 4
                                val inv = 1f - a
                                // This is premultiplied source-over, so each later layer is
                                // composited over the earlier ones.
                                accum[idx] = accum[idx] * inv + color.red * a
                                accum[idx + 1] = accum[idx + 1] * inv + color.green * a
                                accum[idx + 2] = accum[idx + 2] * inv + color.blue * a
                                accum[idx + 3] = accum[idx + 3] * inv + a
                            }
                        }
                    }
                }
                val outBuffer = ByteBuffer.allocate(pixelCount * 4)
                val out = outBuffer.array()
                for (i in 0 until pixelCount) {
                    val base = i * 4
                    val alphaIdx = base + 3
                    val alpha = accum[alphaIdx]
                    if (alpha > 0f) {
                        // Детерминированный дизеринг по индексу пикселя против бандинга.
                        var hash = 668265261 * i
                        hash = (hash xor (hash ushr 15)) * 739982445
                        hash = (hash xor (hash ushr 12)) * 695872825
                        // The top 24 bits of the hash become an offset in [−1.5, 1.5) in 0..255
                        // units, which is added before rounding.
                        val dither = ((hash xor (hash ushr 15)) ushr 8) / 16777216f * 3f - 1.5f
                        val a = (alpha * 255f + dither).roundToInt().coerceIn(0, 255)
                        for (c in 0 until 3) {
                            val idx = base + c
                            // Colour channels are clamped to the final alpha so the output stays
                            // premultiplied.
                            out[idx] = (accum[idx] * 255f + dither).roundToInt().coerceIn(0, a).toByte()
                        }
                        out[alphaIdx] = a.toByte()
                    }
                }
                val bitmap = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
                bitmap.copyPixelsFromBuffer(outBuffer)
                glow = AndroidGlows.Glow(bitmap.asImageBitmap(), atlasPad)
                cache.put(key, glow)
            }
            // marginPx is the atlasPad saved with the texture. The image is stretched to the card
            // size plus that margin on each side, which scales the half-resolution texture back
            // up, and it is drawn with alpha p so it fades with the animation.
            val inset = glow.marginPx
            drawImage(
                image = glow.bitmap,
                dstOffset = IntOffset(-inset.toInt(), -inset.toInt()),
                dstSize = IntSize(
                    (size.width + 2f * inset).toInt(),
                    (size.height + 2f * inset).toInt(),
                ),
                alpha = p,
            )
        }

        // 2) Акцентная обводка вокруг контента. Сам контент рисуется ниже — после нас.
        val ringPx = density.run { style.ring.toPx() }
        // A stroke of width ringPx centred on an edge that lies ringPx/2 outside the bounds covers
        // the band from −ringPx to 0. The ring therefore sits just outside the content, and its
        // corner radius grows by ringPx/2 to stay concentric.
        val inset = -ringPx / 2f
        drawRoundRect(
            color = style.ringColor,
            topLeft = Offset(inset, inset),
            size = Size(size.width + ringPx, size.height + ringPx),
            cornerRadius = CornerRadius(radiusPx + ringPx / 2f),
            style = Stroke(width = ringPx),
            alpha = p,
        )

        // 3) Рисуем контент поверх обоих, чтобы фон не перекрывался глоу.
        drawContent()
    }
}
