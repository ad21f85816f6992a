package ru.elnoto.sleepyowl.playback.exo

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.TrackOutput
import java.io.EOFException
import kotlin.math.abs
import ru.elnoto.sleepyowl.core.common.Log

/**
 * A [TrackOutput] wrapper for MPEG-2 video tracks that rebuilds broken sample
 * timestamps from the temporal_reference field of each picture header,
 * relative to the most recent keyframe.
 *
 * Sample data is forwarded unchanged; a copy is kept in a pending buffer only
 * until the matching [sampleMetadata] call has scanned it.
 */
@OptIn(UnstableApi::class)
class FixingTrackOutput(val out: TrackOutput) : TrackOutput {

    private var previousTimeUs = C.TIME_UNSET
    private var anchorTimeUs = C.TIME_UNSET
    private var anchorReference = 0
    private var pending = ByteArray(256*1024)
    private var pendingLength = 0
    private var fixedCount: Long = 0

    // Zero when the track isn't MPEG-2 video with a known frame rate; samples are passed through then.
    private var frameDurationUs: Long = 0

    override fun durationUs(durationUs: Long) {
        out.durationUs(durationUs)
    }

    override fun format(format: Format) {
        val header = format.initializationData.firstOrNull()?.takeIf { it.size > 7 }
        // frame_rate_code from the sequence header, as an index into FRAME_RATES
        val frameRate = header?.get(7)?.toInt()?.and(0xf)?.dec() ?: -1
        frameDurationUs = if (format.sampleMimeType == MimeTypes.VIDEO_MPEG2 && frameRate in FRAME_RATES.indices) {
            (1e6 / FRAME_RATES[frameRate]).toLong()
        } else {
            0L
        }
        out.format(format)
    }

    override fun sampleData(
        input: DataReader,
        length: Int,
        allowEndOfInput: Boolean,
        sampleDataPart: Int
    ): Int {
        if (frameDurationUs == 0L) return out.sampleData(input, length, allowEndOfInput, sampleDataPart)
        val oldLength = pendingLength
        if (oldLength + length > pending.size) {
            pending = pending.copyOf(maxOf(2*pending.size, oldLength + length))
        }
        val byteCount = input.read(pending, oldLength, length)
        if (byteCount == C.RESULT_END_OF_INPUT) {
            if (!allowEndOfInput) throw EOFException()
            return byteCount
        }
        out.sampleData(ParsableByteArray(pending.copyOfRange(oldLength, oldLength + byteCount)), byteCount, sampleDataPart)
        pendingLength += byteCount
        return byteCount
    }

    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
        if (frameDurationUs != 0L) {
            val oldLength = pendingLength
            if (oldLength + length > pending.size) {
                pending = pending.copyOf(maxOf(2*pending.size, oldLength + length))
            }
            // Copied before forwarding because out reads from data's current position.
            System.arraycopy(data.data, data.position, pending, oldLength, length)
            pendingLength = oldLength + length
        }
        out.sampleData(data, length, sampleDataPart)
    }

    override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
        if (frameDurationUs == 0L) {
            out.sampleMetadata(timeUs, flags, size, offset, cryptoData)
            return
        }

        var temporalReference = -1
        // Sample bytes end `offset` bytes before the buffer end, so the sample starts at
        // pendingLength - offset - size; this is negative when the buffer doesn't hold the whole
        // sample.
        val frameStart = pendingLength - offset - size
        if (frameStart >= 0) {
            val afterLength = frameStart + size
            // Find the picture start code (00 00 01 00) and read its 10-bit temporal_reference.
            loop@for (sequenceStart in frameStart..afterLength-6) {
                if (pending[sequenceStart] == 0.toByte() && pending[sequenceStart + 1] == 0.toByte()
                        && pending[sequenceStart + 2] == 1.toByte() && pending[sequenceStart + 3] == 0.toByte()) { // 00 00 01 00
                    // Eight bits from the first byte and the top two of the next; bytes 0x01, 0x40
                    // give (1 shl 2) or 1 = 5.
                    temporalReference = (pending[sequenceStart + 4].toInt() and 0xff shl 2) or (pending[sequenceStart + 5].toInt() and 0xff ushr 6)
                    break@loop
                }
            }
        }

        // Whether this timestamp follows the previous one by exactly one frame.
        val sequentialDelta = previousTimeUs != C.TIME_UNSET &&
            abs(timeUs - (previousTimeUs + frameDurationUs)) <= 1
        // This holds the incoming timestamp, not the adjusted one, so sequentialDelta compares
        // input timing.
        previousTimeUs = timeUs

        val adjustedTimeUs = when {
            temporalReference < 0 /* no picture header */ -> timeUs
            (flags and C.BUFFER_FLAG_KEY_FRAME) != 0 /* anchor */ -> {
                anchorTimeUs = timeUs ; anchorReference = temporalReference ; timeUs
            }
            // Temporal references more than 60 frames from the anchor keep their original
            // timestamp.
            anchorTimeUs != C.TIME_UNSET && abs(temporalReference - anchorReference) <= 60 -> {
                // With the anchor at 1000000 and reference 2, reference 5 at 40000 us per frame
                // gives 1120000.
                anchorTimeUs + (temporalReference - anchorReference) * frameDurationUs
                    // Keep the original timestamp when the stream isn't advancing
                    // frame by frame and it is within a second of the rebuilt one.
                    .let { if (!sequentialDelta && abs(timeUs - it) <= 1000000) timeUs else it }
                    .also { if (it != timeUs && fixedCount++ == 0L) {
                        // Logged once per instance; fixedCount counts every changed timestamp.
                        Log.i("MPEG-2: rebuilding broken timestamps from temporal_reference")
                    } }
            }
            else /* no anchor, or too far from it */ -> timeUs
        }

        if (frameStart >= 0) {
            val afterLength = frameStart + size
            // Bytes after the sample belong to the next one and move to the front, after the scan
            // has used them.
            pending.copyInto(pending, 0, afterLength, pendingLength)
            pendingLength -= afterLength
        } else {
            // The sample isn't fully buffered, so everything is dropped.
            pendingLength = 0
        }

        out.sampleMetadata(adjustedTimeUs, flags, size, offset, cryptoData)
    }

    companion object {

        private val FRAME_RATES = doubleArrayOf(
            23.976023976023978,
            24.0,
            25.0,
            29.97002997002997,
            30.0,
            50.0,
            59.94005994005994,
            60.0
        )
    }
}
