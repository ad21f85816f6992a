/*
 * Renders one Choices picker for a playback default: quality, path, dv, skip-intro or
 * skip-credits, chosen by the byte given at construction. Each branch builds its options and reads
 * the current selection from `$defaults`. It also supplies a remembered PlaybackDefaultsLambda
 * that writes the picked value through the view model. Branches read and write the composer's
 * remembered slot, so they must run inside the current group.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import java.util.Locale
import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable
import ru.elnoto.sleepyowl.playback.core.PlaybackDefaults
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.player.QualityCaps

/**
 * A synthetic wrapper class used to implement function types with lambda expressions inside composable functions in the Compose compiler
 */
class SettingsChoicesLambda(
	private val `$focus`: ScreenFocus,
	private val `$model`: SettingsViewModel,
	private val `$defaults`: MutableState<PlaybackDefaults>,
	private val `$$changed`: Byte
) : Function2<GapComposer, Int, Unit> {
	override fun invoke(p1: GapComposer, p2: Int) {
		// The branch index and the PlaybackDefaultsLambda index differ: 0→0, 1→3, 2→1, 3→2 and
		// else→4. Each pairing matches the field that the branch shows.
		when (this.`$$changed`.toInt()) {
			0 -> {
				val `$composer` = p1
				val `$changed` = p2
				// When shouldExecute returns false, skipToGroupEnd keeps this group's previous
				// output instead of rebuilding the picker.
				if (!`$composer`.shouldExecute(
						`$changed` and 0b0001,
						(`$changed` and 0b0011) != 0b0010
					)
				) {
					`$composer`.skipToGroupEnd()
				} else {
					// The first option has a null key, so picking it stores a null maxBitrate.
					// Each QualityCaps.ALL entry is destructured into a bitrate in bits per second
					// and a height.
					Choices(
						"quality",
						listOf(
							Option(null, "Оригинал"),
						) + QualityCaps.ALL.map { (bitrateBps, height) ->
							val mbps = bitrateBps / 1E06
							// For example, 15,000,000 gives 15.0, which is at least 10, so it
							// shows as whole "15". 8,000,000 gives 8.0, formatted to one decimal
							// as "8.0". Locale.US keeps the dot separator whatever the device
							// locale.
							Option(
								key = bitrateBps,
								label = "${height}p",
								hint = if (mbps >= 10.0) "${mbps.toInt()} Мбит/с"
								else String.format(Locale.US, "%.1f Мбит/с", mbps),
							)
						},
						`$defaults`.value.maxBitrate,
						`$focus`,
						run {
							// Reuse the remembered callback unless the model or state changed
							val invalid = `$composer`.changedInstance(`$model`) or `$composer`.changed(`$defaults`)
							var onSelect = `$composer`.rememberedValue()
							// A new callback is stored on first composition, when the slot holds
							// Composer.Empty, or when the model or state instance changed.
							// Otherwise the cached one is reused, which is valid because it reads
							// `$defaults` only when invoked.
							if (invalid || onSelect === Composer.Empty) {
								onSelect = PlaybackDefaultsLambda(`$defaults`, `$model`, 0)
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
						"path", listOf(
							Option(VideoPathSwitchable.Mode.AUTO, "Авто"),
							Option(VideoPathSwitchable.Mode.VIDEO_PLANE, "Видеослой ТВ"),
							Option(VideoPathSwitchable.Mode.GPU, "Через GPU")
						),
						`$defaults`.value.videoPath,
						`$focus`,
						run {
							// Boolean or does not short-circuit, so both comparisons run on every
							// pass and each keeps its own slot in the composer.
							val invalid = `$composer`.changedInstance(`$model`) or `$composer`.changed(`$defaults`)
							var onSelect = `$composer`.rememberedValue()
							if (invalid || onSelect === Composer.Empty) {
								// Index 3 makes the callback write videoPath.
								onSelect = PlaybackDefaultsLambda(`$defaults`, `$model`, 3)
								`$composer`.updateRememberedValue(onSelect)
							}
							onSelect as (Any?) -> Unit
						},
						`$composer`,
						54
					)
				}
			}

			2 -> {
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
						"dv", listOf(
							Option(false, "Базовый слой", "HDR10"),
							Option(true, "DV-декодер", "режим ТВ")
						),
						`$defaults`.value.dolbyVision,
						`$focus`,
						run {
							val invalid = `$composer`.changedInstance(`$model`) or `$composer`.changed(`$defaults`)
							var onSelect = `$composer`.rememberedValue()
							if (invalid || onSelect === Composer.Empty) {
								// Index 1 writes dolbyVision from the option's Boolean key.
								onSelect = PlaybackDefaultsLambda(`$defaults`, `$model`, 1)
								`$composer`.updateRememberedValue(onSelect)
							}
							onSelect as (Any?) -> Unit
						},
						`$composer`,
						54
					)
				}
			}

			3 -> {
				val `$composer` = p1
				val `$changed` = p2
				if (!`$composer`.shouldExecute(
						`$changed` and 0b0001,
						(`$changed` and 0b0011) != 0b0010
					)
				) {
					`$composer`.skipToGroupEnd()
				} else {
					// skipOptions is shared with the skip-credits branch; only the current value
					// and the written field differ.
					Choices(
						"skip-intro",
						skipOptions,
						`$defaults`.value.skipIntro,
						`$focus`,
						run {
							val invalid = `$composer`.changedInstance(`$model`) or `$composer`.changed(`$defaults`)
							var onSelect = `$composer`.rememberedValue()
							if (invalid || onSelect === Composer.Empty) {
								onSelect = PlaybackDefaultsLambda(`$defaults`, `$model`, 2)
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
						"skip-credits",
						skipOptions,
						`$defaults`.value.skipCredits,
						`$focus`,
						run {
							val invalid = `$composer`.changedInstance(`$model`) or `$composer`.changed(`$defaults`)
							var onSelect = `$composer`.rememberedValue()
							if (invalid || onSelect === Composer.Empty) {
								// Index 4 matches no named case in PlaybackDefaultsLambda, so it
								// falls to else and writes skipCredits.
								onSelect = PlaybackDefaultsLambda(`$defaults`, `$model`, 4)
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
