package okhttp3.internal.ws

import android.media.AudioFormat
import android.util.Log
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.BasicText
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import okio.Buffer
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStream
import java.util.logging.Level
import java.util.logging.LogRecord
import kotlin.text.Charsets
import ru.elnoto.sleepyowl.core.data.model.MediaSegment
import ru.elnoto.sleepyowl.core.data.model.SegmentKind
import ru.elnoto.sleepyowl.playback.core.PlaybackDefaults
import ru.elnoto.sleepyowl.playback.core.SkipMode
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScrolling
import ru.elnoto.sleepyowl.ui.focus.Restore
import ru.elnoto.sleepyowl.ui.focus.rememberScreenFocus
import ru.elnoto.sleepyowl.ui.person.PersonViewModel
import ru.elnoto.sleepyowl.ui.player.SkipPlan
import ru.elnoto.sleepyowl.ui.player.Skippable
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppFonts
import ru.elnoto.sleepyowl.ui.theme.AppType

@Composable
fun DebugText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
    color: Color = AppColors.Text,
    fontFamily: FontFamily? = AppFonts.Onest,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = AppType.BodyLarge.copy(
            color = color,
            fontSize = fontSize,
            fontWeight = null,
            fontFamily = fontFamily,
            lineHeight = lineHeight
        ),
        maxLines = maxLines
    )
}

@Composable
fun PersonScreen(
    person: Screen.Person,
    onNavigate: (Screen) -> Unit,
    viewModel: PersonViewModel = koinViewModel { parametersOf(person) },
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val focus = rememberScreenFocus()
    val gridState = rememberLazyGridState()
    when {
        state.loading -> Box(Modifier.fillMaxSize())
        state.error == null -> AnchoredScrolling(gridState, 44.dp) {
            PersonContent(gridState, viewModel, state, onNavigate, focus)
        }
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            BasicText("Не удалось загрузить: ${state.error}", style = AppType.Body)
        }
    }
    // Focus is restored only once the content is shown.
    Restore(focus, !state.loading && state.error == null)
}

@Composable
fun StatusDot(
    color: Color,
    pulsing: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 6.dp,
) {
    val alpha = remember { mutableFloatStateOf(1f) }
    if (pulsing) {
        // One full pulse takes 1.6 s. The loop is cancelled when pulsing turns false and the
        // effect leaves composition.
        LaunchedEffect(Unit) {
            while (true) {
                animate(1f, 0.3f, animationSpec = tween(800)) { value, _ -> alpha.floatValue = value }
                animate(0.3f, 1f, animationSpec = tween(800)) { value, _ -> alpha.floatValue = value }
            }
        }
    }
    Spacer(modifier.size(size).drawBehind { drawCircle(color, alpha = alpha.floatValue) })
}

private val LogRecord.androidLevel: Int
  get() = when {
    // WARNING and SEVERE map to WARN. CONFIG and finer levels map to DEBUG.
    level.intValue() > Level.INFO.intValue() -> Log.WARN
    level.intValue() == Level.INFO.intValue() -> Log.INFO
    else -> Log.DEBUG
  }

fun Modifier.dashedBorder(color: Color, strokeWidth: Dp): Modifier = drawWithCache {
    // Built once per draw size: dashes are 6 dp on and 4 dp off.
    val stroke = Stroke(
        width = strokeWidth.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
    )
    onDrawBehind { drawRect(color, style = stroke) }
}

@Suppress("MemberVisibilityCanBePrivate")
@Throws(IOException::class)
fun lengthWithoutPadding(length: Int, flags: Int, padding: Int): Int {
  // With length 10, flag 8 set and padding 3, the result is 9 - 3 = 6. With padding 10, it throws.
  var result = length
  if (flags and 8 != 0) {
    result-- // Subtract the 1-byte padding length value.
  }
  if (padding > result) {
    throw IOException("PROTOCOL_ERROR padding $padding > remaining length $result")
  }
  return result - padding
}

fun of(
    segments: List<MediaSegment>,
    durationMs: Long,
    defaults: PlaybackDefaults,
    autoEnabled: Boolean,
): SkipPlan? {
    if (durationMs <= 0) return null
    // Segments shorter than 2 s, or starting at or after the media end, are ignored.
    val usable = segments
        .filter { it.endMs - it.startMs >= 2_000 && it.startMs < durationMs }
    // Chain outro/preview segments back from the end of media: the first must
    // end within 10 s of the end, each next one within 2 s of the previous start.
    var trailing: MediaSegment? = null
    // Sorted by end, latest first. Each segment that fits grows the chain backward, and the chain
    // always ends at durationMs. With duration 100_000, a preview at 95_000–99_000 fits (ends at
    // or after 90_000), and an outro at 80_000–94_000 fits (ends at or after 93_000). This gives
    // trailing = Outro 80_000–100_000.
    for (seg in usable
        .filter {
            it.kind == SegmentKind.Outro ||
                it.kind == SegmentKind.Preview
        }
        .sortedBy { -it.endMs }) {
        val previous = trailing
        val fits = if (previous == null) {
            seg.endMs >= durationMs - 10_000
        } else {
            seg.endMs >= previous.startMs - 2_000
        }
        if (!fits) break
        trailing = MediaSegment(SegmentKind.Outro, seg.startMs, durationMs)
    }
    // With no trailing chain, Long.MAX_VALUE keeps every usable segment.
    val streamEnd = trailing?.startMs ?: Long.MAX_VALUE
    // Chained segments start at or after streamEnd, so they are left out here. They are offered
    // only through the card.
    val playback = usable.filter { it.startMs < streamEnd }
    val skippable = playback
        .mapNotNull { seg ->
            val mode = if (seg.kind == SegmentKind.Outro) {
                defaults.skipCredits
            } else {
                defaults.skipIntro
            }
            if (mode == SkipMode.Off) null else Skippable(seg, auto = mode == SkipMode.Auto)
        }
    val card = trailing?.takeIf {
        autoEnabled && defaults.skipCredits != SkipMode.Off
    }
    return SkipPlan(skippable, card, defaults.skipCredits == SkipMode.Auto)
}

/**
 * The codec match ignores case. A null or unknown codec gives null.
 */
fun passthroughEncoding(codec: String?, profile: String?): Int? = when (codec?.lowercase()) {
    "ac3" -> AudioFormat.ENCODING_AC3
    "eac3" -> if (profile?.contains("Atmos", true) == true) {
        AudioFormat.ENCODING_E_AC3_JOC
    } else {
        AudioFormat.ENCODING_E_AC3
    }
    "dts" -> if (profile?.contains("HD", true) == true || profile?.contains("X") == true) {
        AudioFormat.ENCODING_DTS_HD
    } else {
        AudioFormat.ENCODING_DTS
    }
    "truehd" -> AudioFormat.ENCODING_DOLBY_TRUEHD
    else -> null
}

@Throws(IOException::class)
fun readHttpLine(stream: BufferedInputStream): String? {
    val line = StringBuilder()
    while (true) {
        val c = stream.read()
        // At end of stream, null is returned only if nothing was read. A partial line is returned
        // unterminated.
        if (c < 0) return line.takeIf(StringBuilder::isNotEmpty)?.toString()
        // A bare "\n" also ends a line. "\r" is dropped only right before "\n".
        if (c == '\n'.code) return line.toString().removeSuffix("\r")
        // The limit counts characters. Each byte becomes one char in the range 0–255.
        if (line.length >= 16_384) {
            throw IOException("HTTP line too long")
        }
        line.append(c.toChar())
    }
}

/** XORs every byte the cursor walks over with the repeating [key]. */
fun toggleMask(cursor: Buffer.UnsafeCursor, key: ByteArray) {
    var keyIndex = 0
    val keyLength = key.size
    // The body runs before next(), so the cursor must already be on a segment when this is called.
    do {
        val buffer = cursor.data
        var i = cursor.start
        val end = cursor.end
        if (buffer != null) {
            // The key position carries over between segments, so masking stays continuous. With a
            // 4-byte key and a first segment of 6 bytes, the next segment starts at key[2]. An
            // empty key makes this modulo throw ArithmeticException.
            while (i < end) {
                keyIndex %= keyLength
                buffer[i] = (buffer[i].toInt() xor key[keyIndex].toInt()).toByte()
                i++
                keyIndex++
            }
        }
    } while (cursor.next() != -1)
}

@Throws(IOException::class)
fun writeHead(
    stream: OutputStream,
    code: Int,
    reason: String,
    headers: List<Pair<String, String>>,
) {
    stream.write(
        buildString {
            append("HTTP/1.1 ")
            append(code)
            append(' ')
            append(reason)
            append("\r\n")
            headers.forEach { (name, value) -> append(name).append(": ").append(value).append("\r\n") }
            // This header is always written, so callers should not pass their own Connection
            // header.
            append("Connection: close\r\n\r\n")
        }.toByteArray(Charsets.ISO_8859_1),
    )
    // Flushed so the head goes out before anything the caller writes next.
    stream.flush()
}
