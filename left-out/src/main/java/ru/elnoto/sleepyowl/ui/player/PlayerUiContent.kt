/*
 * Lets one function type either rerun PlayerUi or replay a captured composable lambda, with the
 * public constructor chosen setting classId. Both paths read the stored values by position, cast
 * them back, and add the given composer and changed flags.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import java.util.UUID
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.ui.Screen

// classId 0 restarts PlayerUi, classId 1 re-invokes a composable lambda with its captured arguments.
class PlayerUiContent private constructor(
    val classId: Byte,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val changed: Int,
) : (GapComposer, Int) -> Unit {

    /**
     * Used for replaying a lambda: sets classId 1, and the Boolean flag lands in the third slot,
     * which invoke casts back to Boolean?.
     */
    constructor(
        content: ComposableLambdaImpl,
        first: Any?,
        flag: Boolean?,
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        changed: Int,
    ) : this(1, content, first, flag, third, fourth, fifth, changed)

    /**
     * Used for PlayerUi: sets classId 0 and stores the six arguments in declared order.
     */
    constructor(
        session: PlaybackSession,
        model: PlayerViewModel,
        onTap: () -> Unit,
        onPoster: (Screen) -> Unit,
        onSelect: (UUID, UUID) -> Unit,
        info: TourInfo?,
        changed: Int,
    ) : this(0, session, model, onTap, onPoster, onSelect, info, changed)

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: GapComposer, p2: Int) {
        when (classId.toInt()) {
            0 -> {
                // Bit 0 is set on the stored changed value before updateChangedFlags, so a stored
                // 4 goes in as 5.
                PlayerUi(
                    first as PlaybackSession,
                    second as PlayerViewModel,
                    third as () -> Unit,
                    fourth as (Screen) -> Unit,
                    fifth as (UUID, UUID) -> Unit,
                    sixth as TourInfo?,
                    p1,
                    updateChangedFlags(changed or 1),
                )
            }
            else -> {
                // Here bit 0 is set after updateChangedFlags, so the flags passed to the lambda
                // always have it.
                val content = first as ComposableLambdaImpl
                val flag = third as Boolean?
                content.invoke(
                    second, flag, fourth, fifth, sixth, p1, updateChangedFlags(changed) or 1,
                )
            }
        }
    }
}
