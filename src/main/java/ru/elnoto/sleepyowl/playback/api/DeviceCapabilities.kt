/*
 * Records what the device can decode and output, and answers codec queries against that record.
 * Video queries first narrow the decoder list to hardware entries whose MIME type matches ignoring
 * case, then test resolution or profile. Audio queries accept any decoder with the MIME type.
 * Equality, hash and text form also include the manufacturer and model read from Build.
 */
package ru.elnoto.sleepyowl.playback.api

import android.os.Build

class DeviceCapabilities(
    val soc: String,
    val sdkInt: Int,
    val abis: List<String>,
    val videoDecoders: List<DecoderInfo>,
    val audioDecoders: List<DecoderInfo>,
    val displayHdrTypes: Set<Int>,
    val displayModes: List<String>,
    val passthroughEncodings: Set<Int>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceCapabilities) return false
        return (
            Build.MANUFACTURER == Build.MANUFACTURER &&
                Build.MODEL == Build.MODEL &&
                soc == other.soc &&
                sdkInt == other.sdkInt &&
                abis == other.abis &&
                videoDecoders == other.videoDecoders &&
                audioDecoders == other.audioDecoders &&
                displayHdrTypes == other.displayHdrTypes &&
                displayModes == other.displayModes &&
                passthroughEncodings == other.passthroughEncodings
        )
    }

    override fun hashCode(): Int {
        var result = Build.MANUFACTURER.hashCode()
        result = 31 * result + Build.MODEL.hashCode()
        result = 31 * result + soc.hashCode()
        result = 31 * result + sdkInt
        result = 31 * result + abis.hashCode()
        result = 31 * result + videoDecoders.hashCode()
        result = 31 * result + audioDecoders.hashCode()
        result = 31 * result + displayHdrTypes.hashCode()
        result = 31 * result + displayModes.hashCode()
        result = 31 * result + passthroughEncodings.hashCode()
        return result
    }

    override fun toString(): String = "DeviceCapabilities(manufacturer=${Build.MANUFACTURER}, model=${Build.MODEL}, " +
        "soc=$soc, sdkInt=$sdkInt, abis=$abis, videoDecoders=$videoDecoders, " +
        "audioDecoders=$audioDecoders, displayHdrTypes=$displayHdrTypes, " +
        "displayModes=$displayModes, passthroughEncodings=$passthroughEncodings)"

    /**
     * Keeps only entries flagged hardware whose mime equals the argument ignoring case, so
     * "VIDEO/AVC" matches "video/avc".
     */
    fun hardwareVideoDecoders(mime: String): List<DecoderInfo> = videoDecoders.filter { it.hardware && it.mime.equals(mime, ignoreCase = true) }

    fun hasHardwareVideo(
        mime: String,
        width: Int?,
        height: Int?
    ): Boolean = hardwareVideoDecoders(mime).any {
        // A missing width or height counts as supported. Otherwise the frame must fit as given or
        // rotated, so 1080x1920 passes a decoder with maxWidth 1920 and maxHeight 1080.
        if (width == null || height == null) true else (width <= it.maxWidth && height <= it.maxHeight) || (height <= it.maxWidth && width <= it.maxHeight)
    }

    /**
     * True if any matching hardware decoder lists the profile. An empty profiles set never
     * matches.
     */
    fun hasHardwareProfile(
        profile: Int,
        mime: String
    ): Boolean = hardwareVideoDecoders(mime).any { profile in it.profiles }

    /**
     * Software and hardware decoders both count here.
     */
    fun hasAudioDecoder(mime: String): Boolean = audioDecoders.any { it.mime.equals(mime, ignoreCase = true) }
}
