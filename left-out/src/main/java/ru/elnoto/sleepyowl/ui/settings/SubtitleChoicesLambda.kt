/*
 * Renders one subtitle style picker, for size, color or background, chosen by the byte given at
 * construction. Each branch maps its entries into Option values and marks the current field of
 * `$style` as selected. It passes a remembered SubtitleStyleLambda that saves the changed style
 * through the view model. The indices differ: branch 0 uses 2 (size), 1 uses 0 (color) and the
 * other uses 1 (background).
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle.Background
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle.Size
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.player.SubtitleChoices

/**
 * A synthetic wrapper class used to implement function types with lambda expressions inside composable functions in the Compose compiler
 */
class SubtitleChoicesLambda(
	private val `$focus`: ScreenFocus,
	private val `$model`: SettingsViewModel,
	private val `$style`: MutableState<SubtitleStyle>,
	private val `$$changed`: Byte
) : Function2<GapComposer, Int, Unit> {
	override fun invoke(p1: GapComposer, p2: Int) {
		when (this.`$$changed`.toInt()) {
			0 -> {
				val `$composer` = p1
				val `$changed` = p2
				// When shouldExecute returns false, skipToGroupEnd keeps this group's previous
				// output.
				if (!`$composer`.shouldExecute(
						`$changed` and 0b0001,
						(`$changed` and 0b0011) != 0b0010
					)
				) {
					`$composer`.skipToGroupEnd()
				} else {
					// Size options use the enum constant's name as their label.
					Choices(
						"sub-size",
						Size.entries.map { Option(it, it.name) },
						`$style`.value.size,
						`$focus`,
						run {
							// Reuse the remembered callback unless the model or state changed
							val invalid = `$composer`.changedInstance(`$model`) or `$composer`.changed(`$style`)
							// Both checks on the previous line always run because Boolean or is
							// eager. A new callback replaces the stored one on first composition
							// (Composer.Empty) or when the model or state instance changed.
							var onSelect = `$composer`.rememberedValue()
							if (invalid || onSelect === Composer.Empty) {
								onSelect = SubtitleStyleLambda(`$style`, `$model`, 2)
								`$composer`.updateRememberedValue(onSelect)
							}
							onSelect as (Any?) -> Unit
						},
						`$composer`,
						6
					)
				}
			}

			1 -> {
				val `$composer` = p1
				val `$changed` = p2
				if (!`$composer`.shouldExecute(
						`$changed` and 0b0001,
						(`$changed` and 0b0011) != 0b0010
					)
				) {
					`$composer`.skipToGroupEnd()
				} else {
					Choices(
						"sub-color",
						SubtitleChoices.colors(`$style`.value).map {
							// The key is the text after the first '/', parsed as Int; for example,
							// "c/255" gives 255. Without a '/' the whole key is parsed, and
							// non-numeric text throws NumberFormatException.
							Option(
								key = it.key.substringAfter('/').toInt(),
								label = it.label,
								swatch = it.swatch,
							)
						},
						`$style`.value.color,
						`$focus`,
						run {
							val invalid = `$composer`.changedInstance(`$model`) or `$composer`.changed(`$style`)
							var onSelect = `$composer`.rememberedValue()
							if (invalid || onSelect === Composer.Empty) {
								onSelect = SubtitleStyleLambda(`$style`, `$model`, 0)
								`$composer`.updateRememberedValue(onSelect)
							}
							onSelect as (Any?) -> Unit
						},
						`$composer`,
						6
					)
				}
			}

			else -> {
				val `$composer` = p1
				val `$changed` = p2
				if (!`$composer`.shouldExecute(
						`$changed` and 0b0001,
						(`$changed` and 0b0011) != 0b0010
					)
				) {
					`$composer`.skipToGroupEnd()
				} else {
					Choices(
						"sub-background",
						SubtitleChoices.backgrounds(`$style`.value).map {
							// The text after '/' must match a Background constant name exactly, or
							// valueOf throws IllegalArgumentException.
							Option(
								key = Background.valueOf(it.key.substringAfter('/')),
								label = it.label,
							)
						},
						`$style`.value.background,
						`$focus`,
						run {
							val invalid = `$composer`.changedInstance(`$model`) or `$composer`.changed(`$style`)
							var onSelect = `$composer`.rememberedValue()
							if (invalid || onSelect === Composer.Empty) {
								onSelect = SubtitleStyleLambda(`$style`, `$model`, 1)
								`$composer`.updateRememberedValue(onSelect)
							}
							onSelect as (Any?) -> Unit
						},
						`$composer`,
						6
					)
				}
			}
		}
	}
}
