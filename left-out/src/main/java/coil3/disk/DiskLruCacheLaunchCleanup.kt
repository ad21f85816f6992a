/*
 * Holds a lock-guarded cache maintenance routine and a check of whether a device can play Dolby
 * Vision HDR.
 */
package coil3.disk

import android.view.Display
import java.io.IOException
import okio.BlackholeSink
import okio.buffer
import ru.elnoto.sleepyowl.ui.settings.SettingsViewModel

/**
 * Runs under the cache lock and does nothing before initialization or after close. A failed trim
 * or journal rewrite sets a flag instead of throwing.
 */
internal fun DiskLruCache.cleanup() {
    synchronized(lock) {
        if (!initialized || closed) {
            return // Nothing to do.
        }

        try {
            trimToSize()
        } catch (_: IOException) {
            mostRecentTrimFailed = true
        }

        try {
            // The journal is rewritten only after 2000 or more operations since the last rewrite.
            if (operationsSinceRewrite >= 2000) {
                writeJournal()
            }
        } catch (_: IOException) {
            mostRecentRebuildFailed = true
            // After a failed rebuild, later journal writes go to a sink that discards them.
            journalWriter = BlackholeSink().buffer()
        }
    }
}

/**
 * Returns true only when a hardware decoder for the Dolby Vision type exists and the display also
 * reports Dolby Vision among its HDR types.
 */
internal fun SettingsViewModel.hasDolbyVisionHdr(): Boolean {
    val probeResult = probe.capabilities
    return probeResult.hardwareVideoDecoders("video/dolby-vision").isNotEmpty() &&
        Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION in probeResult.displayHdrTypes
}
