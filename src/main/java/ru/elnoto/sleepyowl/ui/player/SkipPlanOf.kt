/*
 * Turns a title's segments into a skip plan. Segments shorter than 2 s or starting at or after the
 * end are dropped. A trailing run of outro and preview segments becomes one outro that runs to the
 * end. Earlier segments get the intro or credits skip mode.
 */
package ru.elnoto.sleepyowl.ui.player

import ru.elnoto.sleepyowl.core.data.model.MediaSegment
import ru.elnoto.sleepyowl.core.data.model.SegmentKind
import ru.elnoto.sleepyowl.playback.core.PlaybackDefaults
import ru.elnoto.sleepyowl.playback.core.SkipMode

internal fun skipPlanOf(
    segments: List<MediaSegment>,
    durationMs: Long,
    defaults: PlaybackDefaults,
    autoEnabled: Boolean,
): SkipPlan? {
    if (durationMs <= 0) return null
    val usable = segments
        .filter { it.endMs - it.startMs >= 2_000 && it.startMs < durationMs }
    // Chain outro/preview segments back from the end of media: the first must
    // end within 10 s of the end, each next one within 2 s of the previous start.
    var trailing: MediaSegment? = null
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
        // The merged outro starts at the earliest start seen so far. With duration 3,600,000, a
        // preview at 3,590,000–3,600,000 and an outro at 3,500,000–3,589,000 give one outro at
        // 3,500,000–3,600,000.
        trailing = MediaSegment(SegmentKind.Outro, minOf(seg.startMs, previous?.startMs ?: seg.startMs), durationMs)
    }
    val streamEnd = trailing?.startMs ?: Long.MAX_VALUE
    // Segments of the merged tail start at or after streamEnd, so they drop out here and are
    // offered only as the card.
    val playback = usable.filter { it.startMs < streamEnd }
    val skippable = playback
        .mapNotNullTo(ArrayList()) { seg ->
            val mode = if (seg.kind == SegmentKind.Outro) {
                defaults.skipCredits
            } else {
                // Every kind other than Outro, Preview included, follows the intro setting.
                defaults.skipIntro
            }
            if (mode == SkipMode.Off) null else Skippable(seg, mode == SkipMode.Auto)
        }
    // Without autoEnabled, or with credits skipping Off, the card is null even when a tail was
    // found.
    val card = trailing?.takeIf {
        autoEnabled && defaults.skipCredits != SkipMode.Off
    }
    return SkipPlan(skippable, card, defaults.skipCredits == SkipMode.Auto)
}
