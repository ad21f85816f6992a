/*
 * Gathers unrelated top-level helpers that share no state and work only on their arguments or a
 * static platform flag. binarySearch looks up a dot-joined label sequence in a byte table of
 * newline-terminated values, which must be sorted by unsigned bytes, and returns the matching
 * value as UTF-8 text. utf8Size counts the bytes a UTF-16 string range would take once encoded as
 * UTF-8. describe turns a playback Verdict into a one-line summary, flatten expands Koin scopes
 * with their linked scopes, and the remaining functions consult AndroidPlatform.isSupported.
 */
@file:JvmName("Utf8")

package okio

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.internal.platform.AndroidPlatform
import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.ImageType
import org.json.JSONArray
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.scope.Scope
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.playback.api.Verdict
import ru.elnoto.sleepyowl.ui.BrowseViewModel
import ru.elnoto.sleepyowl.ui.DebugText
import ru.elnoto.sleepyowl.ui.Library
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.TourEntry
import ru.elnoto.sleepyowl.ui.components.FocusStyle
import ru.elnoto.sleepyowl.ui.components.RemoteImage
import ru.elnoto.sleepyowl.ui.components.RemoteImageSpec
import ru.elnoto.sleepyowl.ui.components.focusCard
import ru.elnoto.sleepyowl.ui.player.PlayerScreen
import ru.elnoto.sleepyowl.ui.player.TourInfo
import ru.elnoto.sleepyowl.ui.settings.LicenseEntry
import ru.elnoto.sleepyowl.ui.settings.licenseItems
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType
import java.util.UUID

/** Binary search for [labels], joined by '.', among the '\n'-separated values of [string]. */
fun binarySearch(
    string: ByteString,
    labels: Array<ByteString>,
    labelIndex: Int,
): String? {
    // The window [low, high) holds byte offsets that could still contain the target; it shrinks on
    // every pass, and the search returns null once it is empty.
    var high = string.size
    var low = 0
    while (low < high) {
        // Search for a '\n' that marks the start of a value.
        var mid = (low + high) / 2
        // Walking back to the previous '\n' finds where the value containing mid begins; reaching
        // -1 means mid is in the first value, so start becomes 0.
        while (mid > -1 && string[mid] != '\n'.code.toByte()) {
            mid--
        }
        val start = mid + 1

        // Now look for the ending '\n'.
        var end = 1
        // end starts at 1, so each value is taken to be at least one byte; the table must end with
        // '\n', or this scan runs past the last byte.
        while (string[start + end] != '\n'.code.toByte()) {
            end++
        }
        val valueEnd = start + end
        val valueLength = valueEnd - start

        // Compare the labels byte by byte, with a '.' between labels.
        var currentLabelIndex = labelIndex
        // expectDot inserts one '.' byte between labels, so labels ["a", "b"] compare like the
        // bytes "a.b".
        var expectDot = false
        var labelByteIndex = 0
        var byteIndex = 0
        var compareResult: Int
        while (true) {
            val labelByte: Int
            if (expectDot) {
                labelByte = '.'.code
                expectDot = false
            } else {
                // Masking with 0xff compares bytes as unsigned values, so bytes of 0x80 and above
                // sort after ASCII.
                labelByte = labels[currentLabelIndex][labelByteIndex].toInt() and 0xff
            }
            val valueByte = string[start + byteIndex].toInt() and 0xff
            compareResult = labelByte - valueByte
            if (compareResult != 0) break

            // Running out of value bytes with every byte equal leaves compareResult at 0, and the
            // length check below decides the order.
            byteIndex++
            labelByteIndex++
            if (byteIndex == valueLength) break

            if (labels[currentLabelIndex].size == labelByteIndex) {
                // This label is done; the next byte must be a '.'.
                if (currentLabelIndex == labels.size - 1) break
                // labelByteIndex becomes -1 so that the increment after the '.' byte brings it to
                // 0, the first byte of the next label.
                currentLabelIndex++
                labelByteIndex = -1
                expectDot = true
            }
        }

        // A negative result means the target sorts before this value, so the search continues
        // below mid; a positive one resumes just past this value's '\n'.
        if (compareResult < 0) {
            high = mid
        } else if (compareResult > 0) {
            low = valueEnd + 1
        } else {
            // The common part matches; the shorter side sorts first.
            val valueBytesLeft = valueLength - byteIndex
            // Sums the bytes left in the current label and in every later label.
            var labelBytesLeft = labels[currentLabelIndex].size - labelByteIndex
            for (i in currentLabelIndex + 1 until labels.size) {
                labelBytesLeft += labels[i].size
            }

            // Example: labels ["ab", "c"] against value "ab" leave 0 value bytes and 1 label byte,
            // so the target sorts after "ab" and low moves past it.
            if (labelBytesLeft < valueBytesLeft) {
                high = mid
            } else if (labelBytesLeft > valueBytesLeft) {
                low = valueEnd + 1
            } else {
                // Only an exact match of both content and length returns the value, decoded as
                // UTF-8.
                return string.substring(start, start + valueLength).string(Charsets.UTF_8)
            }
        }
    }
    return null
}

/**
 * Returns null on runtimes where AndroidPlatform is not supported instead of constructing it
 * there.
 */
fun buildIfSupported(): AndroidPlatform? = if (AndroidPlatform.isSupported) AndroidPlatform() else null

/**
 * Each Verdict kind gets a fixed prefix: Direct adds ": " and its notes only when there are notes,
 * Degraded lists loss labels before its notes, and No lists its reasons, all joined with
 * joinToString's default ", ".
 */
fun describe(verdict: Verdict): String =
    when (verdict) {
        is Verdict.Direct ->
            "напрямую" + verdict.notes.joinToString(prefix = if (verdict.notes.isEmpty()) "" else ": ")
        is Verdict.Degraded ->
            "с потерями: " + (verdict.losses.map { it.label } + verdict.notes).joinToString()
        is Verdict.No -> "не может: " + verdict.reasons.joinToString()
    }

/** Scopes with all their linked scopes, depth-first in the given order, each once. */
fun flatten(scopes: ArrayList<Scope>): LinkedHashSet<Scope> {
    // LinkedHashSet keeps insertion order and rejects duplicates, so add returning false skips a
    // scope already emitted, which also ends cycles among linked scopes.
    val flattened = LinkedHashSet<Scope>()
    // Pushing the input reversed makes removeLast pop scopes[0] first, so top-level scopes come
    // out in the given order.
    val stack = ArrayDeque(scopes.asReversed())
    while (stack.isNotEmpty()) {
        val scope = stack.removeLast()
        if (!flattened.add(scope)) continue
        for (linked in scope.linkedScopes) {
            if (linked !in flattened) {
                // Linked scopes are pushed in list order and popped last-first, so a scope A
                // linked to [B, C] yields A, C, B.
                stack.addLast(linked)
            }
        }
    }
    return flattened
}

fun getTag() {
    @Suppress("UNUSED_VARIABLE")
    val isSupported = AndroidPlatform.isSupported
}

fun isSupported(): Boolean = AndroidPlatform.isSupported

@JvmName("size")
fun String.utf8Size(
    beginIndex: Int = 0,
    endIndex: Int = length,
): Long {
    // Shadowing the parameters with vars lets the loop advance beginIndex.
    var beginIndex = beginIndex
    var endIndex = endIndex
    var result = 0L

    // Invalid bounds throw IllegalArgumentException before any counting, and an empty range
    // returns 0.
    require(beginIndex >= 0) { "beginIndex < 0: $beginIndex" }
    require(endIndex >= beginIndex) { "endIndex < beginIndex: $endIndex < $beginIndex" }
    require(endIndex <= length) { "endIndex > string.length: $endIndex > $length" }

    // Count the UTF-8 bytes of a UTF-16 Java String.
    while (beginIndex < endIndex) {
        val c = this[beginIndex].code

        // Below 0x80 a char takes one byte, below 0x800 two, and any other non-surrogate three;
        // for example 0xE9 counts 2 and 0x20AC counts 3.
        when {
            c < 0x80 -> {
                result++
                beginIndex++
            }
            c < 0x800 -> {
                result += 2L
                beginIndex++
            }
            c < 0xd800 || c > 0xdfff -> {
                result += 3L
                beginIndex++
            }
            else -> {
                // A high surrogate at the end of the range has no partner, so low defaults to 0
                // and the char is counted as malformed.
                val low = if (beginIndex + 1 < endIndex) this[beginIndex + 1].code else 0
                when {
                    // A value of c above 0xdbff is a lone low surrogate; a high surrogate is valid
                    // only when followed by a low surrogate in 0xdc00..0xdfff.
                    c > 0xdbff || low < 0xdc00 || low > 0xdfff -> {
                        // A malformed surrogate counts as a one-byte replacement character.
                        result++
                        beginIndex++
                    }
                    else -> {
                        // A UTF-16 surrogate pair.
                        result += 4L
                        // The pair encodes one supplementary code point in 4 bytes; for example
                        // 0xD83D 0xDE00 counts 4 and advances two chars.
                        beginIndex += 2
                    }
                }
            }
        }
    }

    return result
}
