/*
 * Writes one value picked in the settings UI back into the playback defaults. invoke casts its
 * argument to the target field's type, copies the current defaults with only that field replaced,
 * and passes the copy to SettingsViewModel.setDefaults. The byte given at construction picks the
 * field.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.State
import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable
import ru.elnoto.sleepyowl.playback.core.PlaybackDefaults
import ru.elnoto.sleepyowl.playback.core.SkipMode

/**
 * A synthetic wrapper class used to implement function types with lambda expressions inside composable functions in the Compose compiler
 */
class PlaybackDefaultsLambda(
	private val `$defaults`: State<PlaybackDefaults>,
	private val `$model`: SettingsViewModel,
	private val `$$changed`: Byte
) : Function1<Any?, Unit> {
	override fun invoke(p1: Any?) {
		// 0 is maxBitrate, 1 is dolbyVision, 2 is skipIntro, 3 is videoPath and any other value is
		// skipCredits. An argument of the wrong type throws ClassCastException at the cast.
		when (this.`$$changed`.toInt()) {
			0 -> {
				// `$defaults`.value is read when the callback runs, so a cached instance still
				// copies the latest defaults. The cast is to Int?, so a null key is accepted and
				// stored.
				`$model`.setDefaults(
					`$defaults`.value.copy(
						maxBitrate = (p1 as Int?)
					)
				)
			}

			1 -> {
				`$model`.setDefaults(
					`$defaults`.value.copy(
						dolbyVision = (p1 as Boolean)
					)
				)
			}

			2 -> {
				`$model`.setDefaults(
					`$defaults`.value.copy(
						skipIntro = (p1 as SkipMode)
					)
				)
			}

			3 -> {
				`$model`.setDefaults(
					`$defaults`.value.copy(
						videoPath = (p1 as VideoPathSwitchable.Mode)
					)
				)
			}

			else -> {
				`$model`.setDefaults(
					`$defaults`.value.copy(
						skipCredits = (p1 as SkipMode)
					)
				)
			}
		}
	}
}
