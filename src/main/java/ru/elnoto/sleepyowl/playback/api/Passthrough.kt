package ru.elnoto.sleepyowl.playback.api

import android.media.AudioFormat

/**
 * The codec match ignores case. A null or unknown codec gives null.
 */
fun passthroughEncoding(codec: String?, profile: String?): Int? = when (codec?.lowercase()) {
    "ac3" -> AudioFormat.ENCODING_AC3
    "eac3" -> if (profile?.contains("Atmos", true) == true) {
        AudioFormat.ENCODING_E_AC3_JOC
    } else {
        AudioFormat.ENCODING_E_AC3
    }
    "dts" -> if (profile?.contains("HD", true) == true || profile?.contains("X") == true) {
        AudioFormat.ENCODING_DTS_HD
    } else {
        AudioFormat.ENCODING_DTS
    }
    "truehd" -> AudioFormat.ENCODING_DOLBY_TRUEHD
    else -> null
}
