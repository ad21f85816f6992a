package ru.elnoto.sleepyowl.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import ru.elnoto.sleepyowl.core.data.SessionCache

/**
 * Shared callback: variant 0 recomposes the check icon, variant 1 the play icon,
 * variant 2 picks between a cached session entry and a fresh one.
 */
class IconsLambda0 : (Any?, Any?) -> Any? {
    val variant: Byte
    val value: Long
    val target: Any?

    constructor(now: Long, entry: SessionCache.Entry) {
        variant = 2
        value = now
        target = entry
    }

    constructor(modifier: Modifier, color: Long, changed: Int, variant: Byte) {
        this.variant = variant
        target = modifier
        value = color
    }

    /**
     * For variant 2, second is the current entry or null, and value is the time now in the same
     * unit as createdAt.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        val captured = target
        val number = value
        // Any variant other than 0 or 1 takes the cache branch, so the icon constructor should
        // only be given 0 or 1.
        return when (variant.toInt()) {
            0 -> {
                GridKt.CheckIcon_iJQMabo(captured as Modifier, number, first as GapComposer, Updater.updateChangedFlags(7))
                Unit
            }
            1 -> {
                GridKt.PlayIcon_iJQMabo(captured as Modifier, number, first as GapComposer, Updater.updateChangedFlags(7))
                Unit
            }
            else -> {
                // Keep the existing entry while it is younger than its kind's TTL, otherwise use the new one.
                val existing = second as SessionCache.Entry?
                if (existing != null && number - existing.createdAt < existing.kind.ttlMs) existing else captured
            }
        }
    }
}
