/*
 * Holds shared drawing and layout helpers for cards and rows. Avatars get a two-stop gradient
 * whose hue comes from a seed hash through an OKLCH-to-sRGB conversion. Icons are stroked or
 * filled 24×24 paths scaled to the box. Section titles, scrolling rows, grid items and modifiers
 * share the same 60dp side padding. RemoteImage keeps the box size it measures in state and feeds
 * it back into the placeholder producer, while a load failure clears whatever background sits
 * under the image.
 */
package ru.elnoto.sleepyowl.ui.components

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.transformations
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import ru.elnoto.sleepyowl.R
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

// ── avatar ── generative colour from the seed hash. ──

/** OKLCH → sRGB via Oklab with gamma. */
fun oklch(l: Double, c: Double, hDeg: Double): Color {
    // Hue goes from degrees to radians, and chroma and hue become the a and b axes in polar form,
    // so hDeg 90 gives a ≈ 0 and b = c.
    val h = hDeg * PI / 180.0
    val a = c * cos(h)
    val b = c * sin(h)
    // These are cube-root cone values; cubing them below gives linear values, which one more
    // matrix turns into linear sRGB.
    val lp = l + 0.3963377774 * a + 0.2158037573 * b
    val mp = l - 0.1055613458 * a - 0.0638541728 * b
    val sp = l - 0.0894841775 * a - 1.2914855480 * b
    val ll = lp * lp * lp
    val mm = mp * mp * mp
    val ss = sp * sp * sp
    // Colours outside the gamut can give channels below 0 or above 1 here; gamma clamps them.
    val r = 4.0767416621 * ll - 3.3077115913 * mm + 0.2309699292 * ss
    val g = -1.2684380046 * ll + 2.6097574011 * mm - 0.3413193965 * ss
    val bl = -0.0041960863 * ll - 0.7034186147 * mm + 1.7076147010 * ss
    return Color(gamma(r), gamma(g), gamma(bl))
}

/** Linear light → sRGB-encoded channel, clamped to 0..1. */
fun gamma(x: Double): Float {
    // Clamping first keeps pow away from negative input, so -0.2 becomes 0 and 1.3 becomes 1.
    val v = x.coerceIn(0.0, 1.0)
    // Very small values take the linear segment, so 0.002 gives about 0.0258, while 0.5 takes the
    // power curve and gives about 0.735.
    return (if (v <= 0.0031308) 12.92 * v else 1.055 * v.pow(1 / 2.4) - 0.055).toFloat()
}

@Composable
fun Avatar(
    name: String,
    seed: String,
    size: Dp,
    text: TextStyle,
    modifier: Modifier = Modifier,
    label: String = name.trim().take(1).uppercase(),
) {
    // Keyed on seed, so the colours are computed again only when the seed changes. mod, unlike %,
    // keeps negative hash codes in 0..359, so -1 gives 359. The second stop is darker and its hue
    // is 40° further on; values past 360 work because cos and sin repeat.
    val colors = remember(seed) {
        val hue = seed.hashCode().mod(360).toDouble()
        listOf(oklch(0.62, 0.130, hue), oklch(0.40, 0.120, hue + 40.0))
    }
    Box(
        modifier = modifier
            .size(size)
            .drawWithCache {
                // The gradient runs diagonally from the top-left corner to the corner of the
                // inscribed square, so on a wide box the colour beyond that square holds the end
                // stop.
                val brush = Brush.linearGradient(colors, end = Offset(this.size.minDimension, this.size.minDimension))
                onDrawBehind { drawRect(brush) }
            },
        contentAlignment = Alignment.Center,
    ) {
        BasicText(text = label, style = text)
    }
}

@Composable
fun Icon(icon: AppIcon, color: Color, modifier: Modifier, strokeWidth: Dp = 2.dp) {
    // The Spacer draws nothing of its own and takes its whole size from the modifier. The stroke
    // dp is turned into pixels in the cache block, with the density current there.
    Spacer(
        modifier.drawWithCache {
            val strokePx = strokeWidth.toPx()
            onDrawBehind { drawIcon(icon, color, strokePx) }
        },
    )
}

/** Parses the icon's 24×24 SVG path data; [AppIcon.path] keeps the result. */
fun parsePath(icon: AppIcon): Path = PathParser().parsePathString(icon.pathData).toPath()

/**
 * Draws the 24×24 icon path scaled to the smaller side, so the icon stays square at the top-left.
 * [strokeWidth] is in pixels on screen, whatever the scale.
 */
fun DrawScope.drawIcon(icon: AppIcon, color: Color, strokeWidth: Float) {
    // A 48×36 box gives factor 1.5, so the icon fills a 36×36 square at the top-left corner.
    val factor = size.minDimension / 24f
    // A box of zero size returns here, which also keeps the stroke width below from dividing by
    // zero.
    if (factor <= 0f) return
    // With a 2 px stroke and factor 1.5 the path width is about 1.33 units, and the scale brings
    // it back to 2 px.
    val style = if (icon.stroked) {
        // Drawn inside the scale block, so the width is divided back by the factor.
        Stroke(width = strokeWidth / factor, cap = StrokeCap.Round, join = StrokeJoin.Round)
    } else {
        Fill
    }
    // The pivot at Offset.Zero keeps the icon at the top-left; a scale around the centre would
    // move it.
    scale(factor, factor, Offset.Zero) {
        drawPath(icon.path.value, color, style = style)
    }
}

@Composable
fun CheckIcon(modifier: Modifier, color: Color) {
    // The check mark is drawn with a 3dp stroke, heavier than the 2dp default.
    Icon(AppIcon.Check, color, modifier, 3.dp)
}

@Composable
fun PlayIcon(modifier: Modifier, color: Color = Color.White) {
    Icon(AppIcon.Play, color, modifier)
}

@Composable
fun OwlMark(modifier: Modifier = Modifier, size: Dp = 36.dp) {
    // With a null description the logo is left out of accessibility announcements.
    Image(painterResource(R.drawable.logo_owl), contentDescription = null, modifier = modifier.size(size))
}

/** Wordmark at a fixed height, keeping the artwork's aspect ratio. */
@Composable
fun Wordmark(modifier: Modifier = Modifier, height: Dp = 18.dp) {
    val painter = painterResource(R.drawable.logo_wordmark)
    Image(
        painter = painter,
        contentDescription = "SleepyOwl",
        modifier = modifier
            .height(height)
            .aspectRatio(painter.intrinsicSize.width / painter.intrinsicSize.height),
    )
}

@Composable
fun SectionTitle(title: String, count: Int?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(horizontal = 60.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
        verticalAlignment = Alignment.Bottom,
    ) {
        BasicText(title, style = AppType.Section)
        // Only null hides the number; a count of 0 still shows as "0".
        if (count != null) {
            BasicText(count.toString(), Modifier.padding(bottom = 1.dp), style = AppType.MonoCount)
        }
    }
}

/** Section title above a horizontally scrolling row. */
@Composable
fun ContentRow(title: String, count: Int?, modifier: Modifier, content: LazyListScope.() -> Unit) {
    Column(modifier) {
        SectionTitle(title, count)
        DefaultScrolling {
            // focusRestorer sends focus coming back into the row to the child that last had it,
            // instead of the first one.
            LazyRow(
                Modifier.focusRestorer(),
                contentPadding = PaddingValues(60.dp, 14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                content = content,
            )
        }
    }
}

fun Modifier.focusCard(style: FocusStyle): Modifier = this.then(FocusCardElement(style))

/** Measures the child at [width] while the item keeps the full line width (see [FixedWidthMeasure]). */
fun Modifier.fullWidth(width: Dp): Modifier = this.layout(FixedWidthMeasure(width.value))

/** Grid item spanning the full line. */
fun LazyGridScope.fullItem(key: String, contentType: String, content: @Composable () -> Unit) {
    // maxLineSpan makes the item take the whole line whatever the column count. Keys must be
    // unique within the grid.
    item(key = key, span = { GridItemSpan(maxLineSpan) }, contentType = contentType) {
        content()
    }
}

/** Paints the shade's gradient over the bottom part of the canvas, keeping the existing alpha. */
fun drawShade(canvas: Canvas, shade: ImageShade, width: Int, height: Int) {
    val bottom = height.toFloat()
    // The shade covers a share of the height measured from the bottom, so a height of 1000 with
    // shade.height 0.4 gives a top of 600 and a band from 600 to 1000.
    val top = (1f - shade.height) * bottom
    val paint = Paint()
    val colors = shade.stops.map { it.second.toArgb() }.toIntArray()
    // Each stop is a position and a colour. Both arrays come from the same list, so their lengths
    // match, and position 0 is the bottom edge because the gradient runs upward.
    val positions = shade.stops.map { it.first }.toFloatArray()
    paint.shader = LinearGradient(0f, bottom, 0f, top, colors, positions, Shader.TileMode.CLAMP)
    // SRC_ATOP paints only where the bitmap already has alpha and leaves that alpha unchanged, so
    // transparent corners stay transparent.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    canvas.drawRect(0f, top, width.toFloat(), bottom, paint)
}

/** Decodes the base83 digits of [str] in [from] until [to]; 0 on an unknown digit. */
fun decode83(from: Int, to: Int, str: String): Int {
    var value = 0
    // Digits are read most significant first, each as its index in the alphabet, so "10" gives
    // 1·83+0 = 83. The end index is exclusive, so from == to gives 0.
    for (i in from until to) {
        val digit = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$%*+,-.:;=?@[]^_{|}~".indexOf(str[i])
        if (digit < 0) return 0
        value = value * 83 + digit
    }
    return value
}

fun srgbToLinear(value: Int): Float {
    // The byte is scaled to 0..1 and then decoded piecewise, so 0 gives 0 and 255 gives 1.
    val v = value / 255f
    if (v <= 0.04045f) return v / 12.92f
    return ((v + 0.055f) / 1.055f).pow(2.4f)
}

fun linearToSrgb(value: Float): Int {
    val v = value.coerceIn(0f, 1f)
    // Adding 0.5 before toInt rounds to the nearest value, since the number is never negative: 1.0
    // gives 255, and 0.5 gives about 188.
    return ((if (v <= 0.0031308f) v * 12.92f else v.pow(1f / 2.4f) * 1.055f - 0.055f) * 255f + 0.5f).toInt()
}

/**
 * Card cover art over a blur-hash placeholder, or over a raised-surface
 * fallback while no placeholder is ready.
 */
@SuppressLint("ProduceStateDoesNotAssignValue")
@Composable
fun RemoteImage(
    spec: RemoteImageSpec?,
    cornerRadius: Dp,
    modifier: Modifier = Modifier,
    shade: ImageShade? = null,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val url = spec?.url
    // Keyed on url, so a new address clears an earlier failure.
    var failed by remember(url) { mutableStateOf(false) }
    val shape = remember(cornerRadius) { RoundedCornerShape(cornerRadius) }
    val density = LocalDensity.current
    val radiusPx = with(density) { cornerRadius.toPx() }
    // Starts at zero until the first layout; onSizeChanged updates it, and that restarts the
    // producer because the size is one of its keys.
    var sizePx by remember { mutableStateOf(IntSize.Zero) }
    // The producer restarts whenever the hash, size, radius or shade changes. The state itself is
    // not keyed, so the earlier placeholder stays shown until a new one is set.
    val decoded = produceState<ImageBitmap?>(null, spec?.blurHash, sizePx, radiusPx, shade) {
        loadBlurHashPlaceholder(spec, mutableStateOf(sizePx), radiusPx, shade)
    }
    // The order matters: a failure removes both the placeholder and the fallback, and a ready
    // placeholder wins over the raised surface.
    val background = when {
        failed -> modifier
        decoded.value != null -> modifier.drawBehind {
            // Reading the state inside the draw lambda redraws when it changes, and dstSize
            // stretches the bitmap over the box's measured size.
            decoded.value?.let { placeholder -> drawImage(placeholder, dstSize = sizePx) }
        }
        else -> modifier.background(AppColors.SurfaceRaised, shape)
    }
    Box(
        modifier = background.onSizeChanged { sizePx = it },
    ) {
        // With no url no request is made, and only the background layer shows.
        if (url != null) {
            val context = LocalContext.current
            // The request is rebuilt only when the url, radius or shade changes; the context is
            // not a key.
            val request = remember(url, radiusPx, shade) {
                ImageRequest.Builder(context)
                    .data(url)
                    // Bake the rounded corners and shade into the decoded bitmap.
                    .transformations(CardImageTransformation(radiusPx, shade))
                    .build()
            }
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
                onError = { failed = true },
            )
        }
    }
}
