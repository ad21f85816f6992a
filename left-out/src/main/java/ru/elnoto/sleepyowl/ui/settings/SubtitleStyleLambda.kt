/*
 * Saves one picked subtitle setting. invoke casts the argument, copies the current `$style` value
 * with that field replaced, and passes it to setSubtitleStyle. The byte picks the field: 0 is
 * color, 1 is background and any other value is size.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.MutableState
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle.Background
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle.Size

class SubtitleStyleLambda(
	private val `$style`: MutableState<SubtitleStyle>,
	private val `$model`: SettingsViewModel,
	private val `$$changed`: Byte
) : Function1<Any?, Unit> {
	override fun invoke(p1: Any?) {
		when (this.`$$changed`.toInt()) {
			0 -> {
				`$model`.setSubtitleStyle(
					`$style`.value.copy(
						color = (p1 as Int)
					)
				)
			}

			1 -> {
				`$model`.setSubtitleStyle(
					`$style`.value.copy(
						background = (p1 as Background)
					)
				)
			}

			else -> {
				`$model`.setSubtitleStyle(
					`$style`.value.copy(
						size = (p1 as Size)
					)
				)
			}
		}
	}
}
