/*
 * Reassembles AC-3/E-AC-3 or DTS audio, which arrives in chunks, into whole sync frames. format
 * picks the codec from the MIME type. While a codec is set, both sampleData overloads only append
 * bytes to the pending buffer. sampleMetadata then scans that buffer from its start, emits each
 * complete frame as its own sample with a computed timestamp, and shifts the leftover bytes to the
 * front. With no codec, or a sample rate that is not positive, every call is forwarded to the
 * wrapped output unchanged, and the owning extractor resets pendingLength, pendingStart and
 * anchorTimeUs on seek.
 */
package ru.elnoto.sleepyowl.playback.exo;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.AacUtil;
import androidx.media3.extractor.TrackOutput;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.text.Regex;

import okhttp3.OkHttpClient$$ExternalSyntheticBUOutline0;

import ru.elnoto.sleepyowl.core.common.Log;

/**
 * Buffers AC-3/E-AC-3 or DTS audio and re-emits it one sync frame per sample. Other tracks pass
 * straight through.
 */
public final class AviAudioFramingExtractor$FramingTrackOutput implements TrackOutput {

    /**
     * Big-endian four-byte words that may open a DTS frame; sampleMetadata sizes a DTS frame only
     * where the word at the scan position is in this set.
     */
    public static final Set DTS_SYNC_WORDS = ArraysKt.toSet(new Integer[]{Integer.valueOf(2147385345), Integer.valueOf(-25230976), Integer.valueOf(536864768), Integer.valueOf(-14745368)});
    public final TrackOutput out;
    /**
     * Null means pass-through; only format sets it, and format clears it again when the sample
     * rate is not positive.
     */
    public AviAudioFramingExtractor$FramingTrackOutput$Codec codec;
    public int sampleRate;
    /**
     * Bytes received but not yet emitted; valid data is pending[0, pendingLength). It starts at 64
     * KiB and is only ever replaced by a larger copy.
     */
    public byte[] pending;
    public int pendingLength;
    /**
     * Stream byte offset of pending[0], counted from construction or the last seek; sampleMetadata
     * adds the bytes it consumes.
     */
    public long pendingStart;
    /**
     * Time of the first codec-path sampleMetadata call after construction or seek; every emitted
     * frame time is an offset from it.
     */
    public long anchorTimeUs;
    /**
     * Number of single-byte skips made while searching for a sync word; it is only used to
     * throttle the warning log.
     */
    public long resyncs;

    public AviAudioFramingExtractor$FramingTrackOutput(TrackOutput trackOutput) {
        this.out = trackOutput;
        this.pending = new byte[65536];
        // Starts unset (Long.MIN_VALUE + 1), so the first sampleMetadata call records its time as
        // the anchor.
        this.anchorTimeUs = -9223372036854775807L;
    }

    public final void durationUs(long durationUs) {
        this.out.durationUs(durationUs);
    }

    public final void format(Format format) {
        AviAudioFramingExtractor$FramingTrackOutput$Codec codec;
        format.getClass();
        String mimeType = format.sampleMimeType;
        if (mimeType != null) {
            int hash = mimeType.hashCode();
            if (hash != -1095064472) {
                // The hash tests are a string switch: each hash only routes to the equals check
                // for its own MIME string, and both AC-3 and E-AC-3 map to AC3.
                if (hash != 187078296 ? hash == 1504578661 && mimeType.equals("audio/eac3") : mimeType.equals("audio/ac3")) {
                    codec = AviAudioFramingExtractor$FramingTrackOutput$Codec.AC3;
                    this.codec = codec;
                    int rate = format.sampleRate;
                    this.sampleRate = rate;
                    // The sample rate is a divisor in the frame timing, so a rate of zero or less
                    // turns framing off and the track passes through.
                    if (rate <= 0) {
                        this.codec = null;
                    }
                    this.out.format(format);
                    return;
                }
            } else if (mimeType.equals("audio/vnd.dts")) {
                codec = AviAudioFramingExtractor$FramingTrackOutput$Codec.DTS;
                this.codec = codec;
                int rate = format.sampleRate;
                this.sampleRate = rate;
                if (rate <= 0) {
                    this.codec = null;
                }
                this.out.format(format);
                return;
            }
        }
        codec = null;
        this.codec = codec;
        int rate = format.sampleRate;
        this.sampleRate = rate;
        if (rate <= 0) {
            this.codec = null;
        }
        this.out.format(format);
    }

    public final int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) throws IOException {
        byte[] buffer;
        input.getClass();
        if (this.codec == null) {
            return this.out.sampleData(input, length, allowEndOfInput, sampleDataPart);
        }
        int needed = this.pendingLength + length;
        byte[] current = this.pending;
        if (needed > current.length) {
            // Grows the buffer to double its size, or to exactly what is needed if that is larger;
            // 60000 buffered plus 10000 new bytes in a 65536 buffer gives 131072.
            buffer = Arrays.copyOf(current, Math.max(current.length * 2, needed));
            this.pending = buffer;
        } else {
            buffer = current;
        }
        // The reader may return fewer than length bytes; only the bytes actually read are counted,
        // and that count is returned.
        int read = input.read(buffer, this.pendingLength, length);
        if (read != -1) {
            this.pendingLength += read;
            return read;
        }
        // At end of input, -1 is returned when the caller allows it; otherwise the read ends with
        // an EOFException.
        if (allowEndOfInput) {
            return read;
        }
        throw new EOFException();
    }

    public final void sampleMetadata(long timeUs, int flags, int size, int offset, TrackOutput.CryptoData cryptoData) {
        AviAudioFramingExtractor$FramingTrackOutput$Codec codec = this.codec;
        TrackOutput trackOutput = this.out;
        if (codec == null) {
            trackOutput.sampleMetadata(timeUs, flags, size, offset, cryptoData);
            return;
        }
        // Only the first call after construction or seek sets the anchor; later times passed in
        // are ignored, so timestamps come from byte position alone.
        if (this.anchorTimeUs == -9223372036854775807L) {
            this.anchorTimeUs = timeUs;
        }
        int position = 0;
        while (true) {
            int available = this.pendingLength;
            // Each header parse below copies exactly 16 bytes, so fewer than 16 left at the scan
            // position stops the scan and keeps the tail for the next call.
            if (available - position < 16) {
                break;
            }
            int frameSize = -1;
            int ordinal = codec.ordinal();
            if (ordinal != 0) {
                if (ordinal != 1) {
                    // Only reached for an ordinal beyond the two Codec values; processing then
                    // stops and the buffer is not compacted.
                    OkHttpClient$$ExternalSyntheticBUOutline0.m$2();
                    return;
                } else if (DTS_SYNC_WORDS.contains(Integer.valueOf(ByteBuffer.wrap(this.pending, position, 4).getInt()))) {
                    byte[] header = this.pending;
                    frameSize = AacUtil.getDtsFrameSize(ArraysKt.copyOfRange(header, position, position + 16));
                }
            } else {
                byte[] header = this.pending;
                // An AC-3 or E-AC-3 frame is sized only when bytes 11 and 119 start it.
                if (header[position] == 11 && header[position + 1] == 119) {
                    frameSize = AacUtil.parseAc3SyncframeSize(ArraysKt.copyOfRange(header, position, position + 16));
                }
            }
            // No sync word, or a size that is not positive: skip one byte and rescan, so junk
            // between frames is dropped one byte at a time.
            if (frameSize <= 0) {
                long previous = this.resyncs;
                this.resyncs = previous + 1;
                // The test uses the count before incrementing, so the log fires on the 1st,
                // 1001st, 2001st skip and so on.
                if (previous % 1000 == 0) {
                    Regex regex = Log.ANONYMOUS_CLASS;
                    Log.write(5, null, "AVI %s: no sync word, skipping a byte (%d)", new Object[]{codec, Long.valueOf(this.resyncs)});
                }
                position++;
            } else if (available - position >= frameSize) {
                long sampleTimeUs = this.anchorTimeUs;
                // Byte offset of this frame since the anchor; it stays correct after compaction
                // because pendingStart absorbs the consumed bytes.
                long byteOffset = this.pendingStart + ((long) position);
                int sampleCount;
                int ordinal2 = codec.ordinal();
                if (ordinal2 != 0) {
                    if (ordinal2 != 1) {
                        OkHttpClient$$ExternalSyntheticBUOutline0.m$2();
                        return;
                    }
                    sampleCount = AacUtil.parseDtsAudioSampleCount(ArraysKt.copyOfRange(this.pending, position, position + 16));
                } else {
                    // For example, 1536 samples at 48000 Hz give 1536 * 1000000 / 48000 = 32000 us
                    // per frame; a 1536-byte frame at offset 3072 is frame 2, so its time is
                    // anchor + 64000 us.
                    sampleCount = AacUtil.parseAc3SyncframeAudioSampleCount(ByteBuffer.wrap(this.pending, position, 16).slice());
                }
                // Anchor plus frame duration times the frame index (byte offset / frame size).
                sampleTimeUs = sampleTimeUs + ((((long) sampleCount) * 1000000) / ((long) this.sampleRate)) * byteOffset / ((long) frameSize);
                int end = position + frameSize;
                // Each frame is copied out and written as one sample, with flag 1 (key frame),
                // size frameSize, offset 0 and no crypto data.
                trackOutput.sampleData(new ParsableByteArray(ArraysKt.copyOfRange(this.pending, position, end)), frameSize);
                trackOutput.sampleMetadata(sampleTimeUs, 1, frameSize, 0, null);
                position = end;
            } else {
                break;
            }
        }
        byte[] buffer = this.pending;
        // Moves the unconsumed bytes to the front and advances pendingStart by the consumed count,
        // so pendingStart + index still gives the stream offset.
        System.arraycopy(buffer, position, buffer, 0, this.pendingLength - position);
        this.pendingLength -= position;
        this.pendingStart += (long) position;
    }

    public final void sampleData(ParsableByteArray parsableByteArray, int length, int sampleDataPart) {
        byte[] buffer;
        parsableByteArray.getClass();
        if (this.codec == null) {
            this.out.sampleData(parsableByteArray, length, sampleDataPart);
            return;
        }
        int needed = this.pendingLength + length;
        byte[] current = this.pending;
        if (needed > current.length) {
            buffer = Arrays.copyOf(current, Math.max(current.length * 2, needed));
            this.pending = buffer;
        } else {
            buffer = current;
        }
        // Same growth rule as the DataReader overload, but exactly length bytes are read here, so
        // the array must hold that many.
        parsableByteArray.readBytes(buffer, this.pendingLength, length);
        this.pendingLength += length;
    }
}
