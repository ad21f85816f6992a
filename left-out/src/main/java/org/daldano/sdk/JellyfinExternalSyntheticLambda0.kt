/*
 * Implements many small parameterless functions in one class: invoke picks a branch by
 * switching_field and reads its input from target, which each branch casts to the type it expects.
 * Branches range from building service objects and Koin parameters to scanning class-path resource
 * roots and probing media codecs, the display and audio output. A target of the wrong type for the
 * chosen branch makes the cast throw ClassCastException. Results come back as Any?, with Unit from
 * branches run only for their effect, so callers cast the result back.
 */
package org.daldano.sdk

import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.view.Display

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.PathParser

import java.io.File
import java.net.URI
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

import kotlin.Pair
import kotlin.reflect.KType

import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.internal.hashCodeImpl

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.internal.ResourceFileSystem
import okio.internal.openZip

import org.daldano.sdk.api.okhttp.OkHttpClient
import org.daldano.sdk.api.sockets.DefaultSocketApi
import org.daldano.sdk.discovery.DiscoveryService
import org.koin.core.parameter.parametersOf

import ru.elnoto.sleepyowl.SleepyOwlApp
import ru.elnoto.sleepyowl.core.common.Log
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.playback.api.DecoderInfo
import ru.elnoto.sleepyowl.playback.api.DeviceCapabilities
import ru.elnoto.sleepyowl.playback.core.AndroidCapabilitiesProbe
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AppIcon
import ru.elnoto.sleepyowl.ui.search.SearchViewModel
import ru.elnoto.sleepyowl.ui.series.SeriesSelection

/** Shared implementation of several parameterless lambdas, selected by [switching_field]. */
class JellyfinExternalSyntheticLambda0(
    val target: Any?,
    val switching_field: Byte,
) : () -> Any? {
    override fun invoke(): Any? {
        // Values 0 to 13 select a fixed branch; every other value, including negatives, falls into
        // the FocusRequester branch at the end.
        when (switching_field.toInt()) {
            0 -> {
                // Builds a new DiscoveryService for the Jellyfin target on each call rather than
                // reusing one.
                return DiscoveryService(this.target as Jellyfin)
            }
            1 -> {
                return this.target
            }
            2 -> {
                // Takes the first KType in the list and returns its classifier; an empty list
                // throws IndexOutOfBoundsException.
                return ((this.target as ArrayList<*>).get(0) as KType).classifier
            }
            3 -> {
                val serialDescriptorImpl = this.target as SerialDescriptorImpl
                // Hashes the descriptor together with its type parameter descriptors.
                return serialDescriptorImpl.hashCodeImpl(serialDescriptorImpl.typeParametersDescriptors)
            }
            4 -> {
                // Collects the roots the class loader can serve resources from: directory roots
                // first, then the roots of jar files.
                val resourceFileSystem = this.target as ResourceFileSystem
                val classLoader = resourceFileSystem.classLoader
                val fileSystem = resourceFileSystem.systemFileSystem
                val resources = Collections.list(classLoader.getResources(""))
                val first = ArrayList<Pair<FileSystem, Path>>()
                for (url in resources) {
                    // Only file: URLs become roots; any other protocol yields null and is skipped.
                    val element: Pair<FileSystem, Path>? = if (url.protocol != "file") {
                        null
                    } else {
                        Pair<FileSystem, Path>(fileSystem, File(url.toURI()).toOkioPath())
                    }
                    if (element != null) {
                        first.add(element)
                    }
                }
                // Each jar on the class path is located through its manifest entry.
                val resources2 = Collections.list(classLoader.getResources("META-INF/MANIFEST.MF"))
                val destination = ArrayList<Pair<FileSystem, Path>>()
                for (url in resources2) {
                    val urlString = url.toString()
                    val index = urlString.lastIndexOf("!")
                    // For a URL such as jar:file:/lib/a.jar!/META-INF/MANIFEST.MF, substring(4,
                    // index) drops the jar: prefix and everything from the !, leaving
                    // file:/lib/a.jar to open as a zip whose entries pass through
                    // manifestZipFormat; URLs without that prefix or without ! are skipped.
                    val zipRoot: Pair<FileSystem, Path>? = if (urlString.startsWith("jar:file:") && index != -1) {
                        val openZip = openZip(
                            File(URI.create(urlString.substring(4, index))).toOkioPath(),
                            fileSystem,
                            { entry -> ResourceFileSystem.manifestZipFormat(entry) }
                        )
                        val ZIP_ROOT = ResourceFileSystem.ROOT
                        Pair<FileSystem, Path>(openZip, ZIP_ROOT)
                    } else {
                        null
                    }
                    if (zipRoot != null) {
                        destination.add(zipRoot)
                    }
                }
                // Directory roots keep their place ahead of jar roots in the returned list.
                return first + destination
            }
            5 -> {
                val okHttpClient = this.target as OkHttpClient
                // The socket API reuses the reconnect policy and connection factory already stored
                // on the client.
                return DefaultSocketApi(
                    okHttpClient,
                    okHttpClient.httpClientOptions.socketReconnectPolicy,
                    okHttpClient.socketConnectionFactory
                )
            }
            6 -> {
                return (this.target as SleepyOwlApp).httpClient
            }
            7 -> {
                val session = this.target as JellyfinSession
                // Zeroes the recorded check time before refreshing, so the refresh runs with no
                // earlier check on record.
                session.localCheckedAt = 0L
                session.refreshLocalAddress()
                return Unit
            }
            8 -> {
                val capabilitiesProbe = this.target as AndroidCapabilitiesProbe
                // Keeps only decoders; encoders are dropped before any capability lookup.
                val codecInfos = MediaCodecList(0).codecInfos
                val decoders = ArrayList<MediaCodecInfo>()
                for (codecInfo in codecInfos) {
                    if (!codecInfo.isEncoder) {
                        decoders.add(codecInfo)
                    }
                }
                val video = ArrayList<DecoderInfo>()
                val audio = ArrayList<DecoderInfo>()
                for (codecInfo in decoders) {
                    for (supportedType in codecInfo.supportedTypes) {
                        // A type whose capabilities cannot be read is skipped instead of aborting
                        // the whole probe.
                        val caps = try {
                            codecInfo.getCapabilitiesForType(supportedType)
                        } catch (ignored: Throwable) {
                            null
                        }
                        if (caps != null) {
                            val videoCaps = caps.videoCapabilities
                            val name = codecInfo.name
                            // Before API 29 hardware acceleration is inferred from the lowercased
                            // name: a name beginning omx.google. or c2.android., or containing sw
                            // anywhere, counts as software, so c2.android.avc.decoder gives false
                            // and OMX.vendor.h264.decoder gives true.
                            val hardwareAccelerated = if (Build.VERSION.SDK_INT >= 29) {
                                codecInfo.isHardwareAccelerated
                            } else {
                                val lowercase = codecInfo.name.lowercase(Locale.ROOT)
                                !lowercase.startsWith("omx.google.") && !lowercase.startsWith("c2.android.") && !lowercase.contains("sw")
                            }
                            // Audio decoders have no videoCapabilities, so their maxWidth and
                            // maxHeight come out as 0.
                            val decoderInfo = DecoderInfo(
                                name = name,
                                mimeType = supportedType,
                                hardwareAccelerated = hardwareAccelerated,
                                maxWidth = videoCaps?.supportedWidths?.upper ?: 0,
                                maxHeight = videoCaps?.supportedHeights?.upper ?: 0,
                                profiles = caps.profileLevels.map { it.profile }.toSet(),
                            )
                            // Types that are neither video/ nor audio/ are left out of both lists.
                            if (supportedType.startsWith("video/")) video.add(decoderInfo)
                            else if (supportedType.startsWith("audio/")) audio.add(decoderInfo)
                        }
                    }
                }
                val display = capabilitiesProbe.context.getSystemService(DisplayManager::class.java)
                    .getDisplay(Display.DEFAULT_DISPLAY)
                // From API 34 HDR types come from the current display mode; below that from
                // hdrCapabilities, with an empty set when those are null.
                val hdrTypes = if (Build.VERSION.SDK_INT >= 34) {
                    display.mode.supportedHdrTypes.toSet() // API 34+
                } else {
                    display.hdrCapabilities?.supportedHdrTypes?.toSet() ?: emptySet() // API < 34
                }
                // From API 31 the name joins SoC manufacturer and model with a space; earlier it
                // is just Build.HARDWARE.
                val soc = if (Build.VERSION.SDK_INT >= 31)"${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}"
                else Build.HARDWARE
                val modes = display.supportedModes.map { m ->
                    "${m.physicalWidth}x${m.physicalHeight}@${"%.3f".format(m.refreshRate)}"
                }
                val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
                val directEncodings = listOf(
                    AudioFormat.ENCODING_AC3,
                    AudioFormat.ENCODING_E_AC3,
                    AudioFormat.ENCODING_E_AC3_JOC,
                    AudioFormat.ENCODING_DOLBY_TRUEHD,
                    AudioFormat.ENCODING_DTS,
                    AudioFormat.ENCODING_DTS_HD,
                    AudioFormat.ENCODING_AC4,
                    AudioFormat.ENCODING_DOLBY_MAT
                )
                val channelOrder = listOf(
                    AudioFormat.CHANNEL_OUT_7POINT1_SURROUND,
                    AudioFormat.CHANNEL_OUT_5POINT1,
                    AudioFormat.CHANNEL_OUT_STEREO
                )
                // An encoding counts as passthrough-capable if any channel layout plays directly.
                val passthroughEncodings = directEncodings.filter { encoding ->
                    channelOrder.any { mask ->
                        runCatching {
                            // A check that throws counts as false, so one failing channel layout
                            // cannot remove an encoding that another layout supports; every
                            // encoding is tried at 48000 Hz.
                            AudioTrack.isDirectPlaybackSupported(
                                AudioFormat.Builder()
                                    .setEncoding(encoding)
                                    .setSampleRate(48_000)
                                    .setChannelMask(mask)
                                    .build(), attributes
                            )
                        }.getOrDefault(false)
                    }
                }.toSet()
                // deviceName carries the SoC string built above, and the whole result is logged
                // before it is returned.
                val info = DeviceCapabilities(
                    deviceName = soc,
                    androidApi = Build.VERSION.SDK_INT,
                    abis = Build.SUPPORTED_ABIS.toList(),
                    videoDecoders = video,
                    audioDecoders = audio,
                    hdrTypes = hdrTypes,
                    displayModes = modes,
                    audioPassthrough = passthroughEncodings
                )
                Log.i("Device capabilities: %s", info)
                return info
            }
            9 -> {
                val icon = this.target as AppIcon
                val seg = PathParser()
                // The path string is parsed anew on every call, producing a fresh Path each time.
                seg.parsePathString(icon.pathData)
                return seg.toPath()
            }
            10 -> {
                // Wraps the detail item id as a Koin parameter.
                return parametersOf(((this.target as Screen.Detail).itemId))
            }
            // Passes a single space to type and returns Unit.
            11 -> {
                (this.target as SearchViewModel).type(" ")
                return Unit
            }
            12 -> {
                return (this.target as SeriesSelection).episode
            }
            13 -> {
                // Wraps the series id as a Koin parameter.
                return parametersOf(((this.target as Screen.Series).seriesId))
            }
            else -> {
                // Any failure from requestFocus is swallowed, so when focus cannot be requested
                // this branch does nothing and still returns Unit.
                val focusRequester = this.target as FocusRequester
                try {
                    focusRequester.requestFocus()
                } catch (ignored: Throwable) {
                }
                return Unit
            }
        }
    }
}
