/*
 * Supplies helpers for framed binary data: one maps java.util.logging record levels to Android log
 * priorities, one removes padding from a frame's payload length with a bounds check, and one
 * XOR-masks buffer bytes in place through an okio cursor. The functions share no state.
 */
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

/**
 * Any level above INFO, such as WARNING or SEVERE, becomes WARN; exactly INFO stays INFO; anything
 * lower, such as FINE, falls to DEBUG.
 */
private val LogRecord.androidLevel: Int
  get() = when {
    level.intValue() > Level.INFO.intValue() -> Log.WARN
    level.intValue() == Level.INFO.intValue() -> Log.INFO
    else -> Log.DEBUG
  }

/**
 * Returns the payload length left after padding, e.g. length 10, flags with bit 8 set, padding 3
 * gives 10 − 1 − 3 = 6.
 */
@Suppress("MemberVisibilityCanBePrivate")
@Throws(IOException::class)
fun lengthWithoutPadding(length: Int, flags: Int, padding: Int): Int {
  var result = length
  if (flags and 8 != 0) {
    result-- // Subtract the 1-byte padding length value.
  }
  // The check runs after the pad-length byte is removed, so length 10 with flags 0 allows padding
  // up to 10 and returns 0, while padding 11 throws.
  if (padding > result) {
    throw IOException("PROTOCOL_ERROR padding $padding > remaining length $result")
  }
  return result - padding
}

/** XORs every byte the cursor walks over with the repeating [key]. */
fun toggleMask(cursor: Buffer.UnsafeCursor, key: ByteArray) {
    var keyIndex = 0
    val keyLength = key.size
    // The do-while handles the cursor's current segment before calling next(), so the caller must
    // already have the cursor on its first segment; a null data array is skipped.
    do {
        val buffer = cursor.data
        var i = cursor.start
        val end = cursor.end
        if (buffer != null) {
            while (i < end) {
                // keyIndex wraps before use and is kept across segments, so with a 4-byte key a
                // 6-byte segment uses indices 0,1,2,3,0,1 and the next segment starts at 2.
                keyIndex %= keyLength
                buffer[i] = (buffer[i].toInt() xor key[keyIndex].toInt()).toByte()
                i++
                keyIndex++
            }
        }
    } while (cursor.next() != -1)
}
