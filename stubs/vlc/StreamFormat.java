/*
 * Stand-in for libVLC's demuxers (part of the libVLC native engine stand-in, see ShadowMediaPlayer):
 * reads a stream's header from the bytes the input received and maps time to byte offsets.
 * Three formats are understood: RIFF/WAVE PCM audio (the Jellyfin stand-in's transcodes),
 * Matroska (its files, see MatroskaFormat) and YUV4MPEG2 raw video. Anything else is
 * "unsupported", as for a libVLC build without that demuxer.
 */
package stubs.vlc;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

class StreamFormat {
    /** Elementary stream categories, as IMedia.Track.Type numbers them. */
    static final int ES_AUDIO = 0;
    static final int ES_VIDEO = 1;
    static final int ES_TEXT = 2;

    final String name;
    final int esType;
    /** First byte of the payload, and its size in bytes (to the end of the stream). */
    final long dataOffset;
    final long dataLength;
    /** One unit of payload: a PCM block (all channels of one sample) or one video frame. */
    final long unitBytes;
    /** Units per second as a fraction (sample rate / 1, or frame rate num / den). */
    final long unitsPerSecondNum;
    final long unitsPerSecondDen;

    // Audio
    final int sampleRate;
    final int channels;
    final int bitsPerSample;
    // Video
    final int width;
    final int height;
    /** The stream's elementary streams, in the order the container lists them. */
    final List<Track> tracks;

    StreamFormat(String name, int esType, long dataOffset, long dataLength, long unitBytes,
                         long upsNum, long upsDen, int sampleRate, int channels, int bitsPerSample,
                         int width, int height) {
        this.name = name;
        this.esType = esType;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
        this.unitBytes = unitBytes;
        this.unitsPerSecondNum = upsNum;
        this.unitsPerSecondDen = upsDen;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.width = width;
        this.height = height;
        this.tracks = Collections.singletonList(new Track(1, esType, esType == ES_AUDIO ? pcmCodec(bitsPerSample) : "I420",
                null, null, true, false, sampleRate, channels, bitsPerSample, width, height, upsNum, upsDen));
    }

    StreamFormat(String name, int esType, long dataOffset, long dataLength, List<Track> tracks, Track main) {
        this.name = name;
        this.esType = esType;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
        this.unitBytes = 1;
        this.unitsPerSecondNum = main == null ? 1 : main.type == ES_AUDIO ? main.sampleRate : main.fpsNum;
        this.unitsPerSecondDen = main == null || main.type == ES_AUDIO ? 1 : main.fpsDen;
        this.sampleRate = main == null ? 0 : main.sampleRate;
        this.channels = main == null ? 0 : main.channels;
        this.bitsPerSample = main == null ? 0 : main.bits;
        this.width = main == null ? 0 : main.width;
        this.height = main == null ? 0 : main.height;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /** The byte to (re)open the input at to play from timeMs (a demuxer's resync point). */
    long seekByteAt(long timeMs) {
        return byteAt(timeMs);
    }

    /** A reader of the payload's blocks as the input receives them (embedded subtitles), or null. */
    BlockReader blockReader(CueListener listener) {
        return null;
    }

    /** Receives the cues of embedded text tracks. */
    interface CueListener {
        void cue(int trackNumber, long startMs, long endMs, String text);
    }

    /** What the demuxer reads from the payload as it goes by. */
    interface BlockReader {
        /** The input (re)starts at offset: what comes next is read from there. */
        void restart(long offset);

        void bytes(byte[] b, int off, int n);
    }

    /** One elementary stream of a stream. */
    static final class Track {
        final int number;
        final int type;
        /** libVLC's fourcc of the codec. */
        final String codec;
        final String language;
        final String title;
        final boolean isDefault;
        final boolean forced;
        final int sampleRate;
        final int channels;
        final int bits;
        final int width;
        final int height;
        final long fpsNum;
        final long fpsDen;

        Track(int number, int type, String codec, String language, String title, boolean isDefault, boolean forced,
              int sampleRate, int channels, int bits, int width, int height, long fpsNum, long fpsDen) {
            this.number = number;
            this.type = type;
            this.codec = codec;
            this.language = language;
            this.title = title;
            this.isDefault = isDefault;
            this.forced = forced;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bits = bits;
            this.width = width;
            this.height = height;
            this.fpsNum = fpsNum;
            this.fpsDen = fpsDen;
        }
    }

    /** VLC's fourcc for a PCM sample format. */
    static String pcmCodec(int bits) {
        switch (bits) {
            case 8: return "u8  ";
            case 24: return "s24l";
            case 32: return "s32l";
            default: return "s16l";
        }
    }

    /** Stream length in ms, from the payload size. */
    long lengthMs() {
        return timeAt(dataOffset + dataLength);
    }

    /** The byte where the unit playing at timeMs starts (clamped to the payload). */
    long byteAt(long timeMs) {
        long units = Math.max(0, timeMs) * unitsPerSecondNum / (1000L * unitsPerSecondDen);
        long offset = Math.min(units * unitBytes, dataLength);
        return dataOffset + offset - offset % unitBytes;
    }

    /** Playback time in ms at a byte offset of the stream. */
    long timeAt(long byteOffset) {
        long units = Math.max(0, byteOffset - dataOffset) / unitBytes;
        return units * 1000L * unitsPerSecondDen / unitsPerSecondNum;
    }

    /** Units (PCM blocks or frames) between two byte offsets. */
    long unitsBetween(long from, long to) {
        return Math.max(0, to - dataOffset) / unitBytes - Math.max(0, from - dataOffset) / unitBytes;
    }

    /**
     * Reads the header from the first bytes of a stream. Returns null while more bytes are needed
     * (complete = false) and throws when the bytes are no stream this stand-in can demux.
     */
    static StreamFormat probe(byte[] head, int length, boolean complete, long totalLength) throws UnsupportedFormat {
        if (length >= 4 && startsWith(head, "RIFF")) return wav(head, length, complete, totalLength);
        if (length >= 4 && MatroskaFormat.isEbml(head)) return MatroskaFormat.probe(head, length, complete, totalLength);
        if (length >= 9 && startsWith(head, "YUV4MPEG2")) return y4m(head, length, complete, totalLength);
        if (length < 9 && !complete) return null;
        throw new UnsupportedFormat(fourcc(head, length));
    }

    private static StreamFormat wav(byte[] b, int length, boolean complete, long totalLength) throws UnsupportedFormat {
        if (length < 12) return need(complete, "RIFF");
        if (!startsWith(b, 8, "WAVE")) throw new UnsupportedFormat("RIFF");
        int pos = 12;
        int format = -1, channels = 0, rate = 0, blockAlign = 0, bits = 0;
        while (true) {
            if (pos + 8 > length) return need(complete, "WAVE");
            String id = new String(b, pos, 4, StandardCharsets.US_ASCII);
            long size = le32(b, pos + 4);
            if (id.equals("fmt ")) {
                if (pos + 8 + 16 > length) return need(complete, "WAVE");
                format = le16(b, pos + 8);
                channels = le16(b, pos + 10);
                rate = (int) le32(b, pos + 12);
                blockAlign = le16(b, pos + 20);
                bits = le16(b, pos + 22);
            } else if (id.equals("data")) {
                // PCM (1) and IEEE float (3) need no decoder; WAVE_FORMAT_EXTENSIBLE (0xFFFE) too.
                if (format != 1 && format != 3 && format != 0xFFFE) throw new UnsupportedFormat("WAVE/" + format);
                if (channels <= 0 || rate <= 0 || blockAlign <= 0) throw new UnsupportedFormat("WAVE");
                long dataOffset = pos + 8;
                long dataLength = size;
                // A streamed WAV may leave the size open (0 or 0xFFFFFFFF): the HTTP length tells.
                if ((dataLength == 0 || dataLength == 0xFFFFFFFFL) && totalLength > 0) dataLength = totalLength - dataOffset;
                if (totalLength > 0) dataLength = Math.min(dataLength, totalLength - dataOffset);
                dataLength -= dataLength % blockAlign;
                return new StreamFormat("WAVE", ES_AUDIO, dataOffset, dataLength, blockAlign, rate, 1,
                        rate, channels, bits, 0, 0);
            }
            // Chunks are padded to an even size.
            long next = pos + 8 + size + (size & 1);
            if (next > Integer.MAX_VALUE) throw new UnsupportedFormat("WAVE");
            pos = (int) next;
        }
    }

    private static StreamFormat y4m(byte[] b, int length, boolean complete, long totalLength) throws UnsupportedFormat {
        int end = -1;
        for (int i = 0; i < length; i++) {
            if (b[i] == '\n') { end = i; break; }
        }
        if (end < 0) return need(complete, "YUV4MPEG2");
        int width = 0, height = 0;
        long fpsNum = 25, fpsDen = 1;
        String colorspace = "420";
        for (String token : new String(b, 0, end, StandardCharsets.US_ASCII).split(" ")) {
            if (token.isEmpty()) continue;
            char tag = token.charAt(0);
            String value = token.substring(1);
            try {
                if (tag == 'W') width = Integer.parseInt(value);
                else if (tag == 'H') height = Integer.parseInt(value);
                else if (tag == 'C') colorspace = value;
                else if (tag == 'F' && value.contains(":")) {
                    fpsNum = Long.parseLong(value.substring(0, value.indexOf(':')));
                    fpsDen = Long.parseLong(value.substring(value.indexOf(':') + 1));
                }
            } catch (NumberFormatException e) {
                throw new UnsupportedFormat("YUV4MPEG2");
            }
        }
        if (width <= 0 || height <= 0 || fpsNum <= 0 || fpsDen <= 0) throw new UnsupportedFormat("YUV4MPEG2");
        long cw = (width + 1) / 2, ch = (height + 1) / 2;
        long frame;
        if (colorspace.startsWith("444")) frame = 3L * width * height;
        else if (colorspace.startsWith("422")) frame = (long) width * height + 2 * cw * height;
        else if (colorspace.startsWith("mono")) frame = (long) width * height;
        else frame = (long) width * height + 2 * cw * ch;
        // Every frame is "FRAME\n" followed by the planes.
        long unit = 6 + frame;
        long dataOffset = end + 1;
        long dataLength = totalLength > 0 ? totalLength - dataOffset : 0;
        dataLength -= dataLength % unit;
        return new StreamFormat("YUV4MPEG2", ES_VIDEO, dataOffset, dataLength, unit, fpsNum, fpsDen,
                0, 0, 0, width, height);
    }

    private static StreamFormat need(boolean complete, String what) throws UnsupportedFormat {
        if (complete) throw new UnsupportedFormat(what + " (truncated)");
        return null;
    }

    private static boolean startsWith(byte[] b, String s) {
        return startsWith(b, 0, s);
    }

    private static boolean startsWith(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            if (b[at + i] != s.charAt(i)) return false;
        }
        return true;
    }

    private static String fourcc(byte[] b, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(4, length); i++) {
            char c = (char) (b[i] & 0xFF);
            out.append(c >= 32 && c < 127 ? c : '.');
        }
        return out.toString();
    }

    private static int le16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    /** The stream is none this stand-in can demux. */
    static final class UnsupportedFormat extends Exception {
        UnsupportedFormat(String what) {
            super(what);
        }
    }
}
