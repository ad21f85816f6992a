@file:JvmName("MediaSourceExtensions")

package ru.elnoto.sleepyowl.playback.api

import org.jellyfin.sdk.model.api.MediaSourceInfo
import org.jellyfin.sdk.model.api.MediaStream
import org.jellyfin.sdk.model.api.MediaStreamType

// Kotlin call shapes of the helpers in MediaSourceExtKt.

fun MediaSourceInfo.embeddedOrdinal(index: Int, type: MediaStreamType): Int? = MediaSourceExtKt.embeddedOrdinal(this, index, type)

val MediaSourceInfo.videoStream: MediaStream? get() = MediaSourceExtKt.getVideoStream(this)

fun MediaSourceInfo.stream(index: Int?): MediaStream? = MediaSourceExtKt.stream(this, index)

fun MediaSourceInfo.streams(type: MediaStreamType): ArrayList<MediaStream> = MediaSourceExtKt.streams(this, type)
