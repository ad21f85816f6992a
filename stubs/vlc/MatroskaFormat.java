/*
 * Stand-in for libVLC's Matroska demuxer (part of the libVLC native engine stand-in, see
 * ShadowVlcMediaPlayer): reads the EBML header and the Segment up to its first Cluster (Info,
 * Tracks, Cues) for the tracks and the length, maps time to bytes by the Cues (linearly between
 * cue points, and between the last one and the end), seeks to the cluster a cue points at, and
 * reads the text subtitle blocks (S_TEXT/UTF8, ASS/SSA, WebVTT) out of the clusters as the input
 * receives them, so that an embedded subtitle track has its cues. Audio and video blocks are
 * passed over: this stand-in plays time, not samples.
 */
package stubs.vlc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class MatroskaFormat extends StreamFormat {
    private static final int EBML = 0x1A45DFA3, DOC_TYPE = 0x4282;
    private static final int SEGMENT = 0x18538067, CLUSTER = 0x1F43B675;
    private static final int INFO = 0x1549A966, TIMECODE_SCALE = 0x2AD7B1, DURATION = 0x4489;
    private static final int TRACKS = 0x1654AE6B, TRACK_ENTRY = 0xAE, TRACK_NUMBER = 0xD7, TRACK_TYPE = 0x83;
    private static final int CODEC_ID = 0x86, LANGUAGE = 0x22B59C, NAME = 0x536E, FLAG_DEFAULT = 0x88;
    private static final int FLAG_FORCED = 0x55AA, DEFAULT_DURATION = 0x23E383;
    private static final int AUDIO = 0xE1, SAMPLING_FREQUENCY = 0xB5, CHANNELS = 0x9F, BIT_DEPTH = 0x6264;
    private static final int VIDEO = 0xE0, PIXEL_WIDTH = 0xB0, PIXEL_HEIGHT = 0xBA;
    private static final int CUES = 0x1C53BB6B, CUE_POINT = 0xBB, CUE_TIME = 0xB3;
    private static final int CUE_TRACK_POSITIONS = 0xB7, CUE_CLUSTER_POSITION = 0xF1;
    private static final int TIMECODE = 0xE7, SIMPLE_BLOCK = 0xA3, BLOCK_GROUP = 0xA0, BLOCK = 0xA1;
    private static final int BLOCK_DURATION = 0x9B;
    /** How long a text block without a BlockDuration shows. */
    private static final long TEXT_MS = 3000;

    private final long lengthMs;
    /** Time (ms) and byte of the first cluster, each cue point and the end, in order. */
    private final long[] times;
    private final long[] offsets;
    private final long nsPerTick;

    private MatroskaFormat(long dataOffset, long dataLength, List<Track> tracks, Track main, long lengthMs,
                           long[] times, long[] offsets, long nsPerTick) {
        super("Matroska", main == null ? ES_AUDIO : main.type, dataOffset, dataLength, tracks, main);
        this.lengthMs = lengthMs;
        this.times = times;
        this.offsets = offsets;
        this.nsPerTick = nsPerTick;
    }

    static boolean isEbml(byte[] head) {
        return (head[0] & 0xFF) == 0x1A && (head[1] & 0xFF) == 0x45 && (head[2] & 0xFF) == 0xDF && (head[3] & 0xFF) == 0xA3;
    }

    @Override
    long lengthMs() {
        return lengthMs;
    }

    @Override
    long byteAt(long timeMs) {
        long t = Math.max(0, Math.min(timeMs, lengthMs));
        int i = floor(times, t);
        if (i >= times.length - 1) return offsets[offsets.length - 1];
        long span = times[i + 1] - times[i];
        return span <= 0 ? offsets[i] : offsets[i] + (offsets[i + 1] - offsets[i]) * (t - times[i]) / span;
    }

    @Override
    long timeAt(long byteOffset) {
        long b = Math.max(offsets[0], Math.min(byteOffset, offsets[offsets.length - 1]));
        int i = floor(offsets, b);
        if (i >= offsets.length - 1) return times[times.length - 1];
        long span = offsets[i + 1] - offsets[i];
        return span <= 0 ? times[i] : times[i] + (times[i + 1] - times[i]) * (b - offsets[i]) / span;
    }

    @Override
    long unitsBetween(long from, long to) {
        return Math.max(0, timeAt(to) - timeAt(from)) * unitsPerSecondNum / (1000L * unitsPerSecondDen);
    }

    /** The cluster a cue point at or before timeMs points at. */
    @Override
    long seekByteAt(long timeMs) {
        int i = floor(times, Math.max(0, timeMs));
        return offsets[Math.min(i, offsets.length - 2)];
    }

    @Override
    BlockReader blockReader(CueListener listener) {
        Map<Integer, Track> text = new HashMap<>();
        for (Track t : tracks) {
            if (t.type == ES_TEXT) text.put(t.number, t);
        }
        return text.isEmpty() ? null : new Blocks(text, listener);
    }

    /** The last index whose value is at most v (0 when none is). */
    private static int floor(long[] values, long v) {
        int lo = 0, hi = values.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (values[mid] <= v) lo = mid; else hi = mid - 1;
        }
        return lo;
    }

    // --- the header ---

    static StreamFormat probe(byte[] b, int length, boolean complete, long totalLength) throws UnsupportedFormat {
        Reader r = new Reader(b, length);
        Element ebml = r.element();
        if (ebml == null) return need(complete);
        if (ebml.id != EBML) throw new UnsupportedFormat("EBML");
        if (!r.has(ebml.end())) return need(complete);
        String docType = "matroska";
        for (Element e : r.children(ebml)) {
            if (e.id == DOC_TYPE) docType = r.string(e);
        }
        if (!docType.equals("matroska") && !docType.equals("webm")) throw new UnsupportedFormat("EBML/" + docType);
        r.pos = ebml.end();
        Element segment = r.element();
        if (segment == null) return need(complete);
        if (segment.id != SEGMENT) throw new UnsupportedFormat("Matroska");
        long segmentData = segment.data;
        long scale = 1_000_000;
        double duration = -1;
        List<Track> tracks = new ArrayList<>();
        TreeMap<Long, Long> cues = new TreeMap<>();
        long firstCluster = -1;
        r.pos = segment.data;
        while (true) {
            Element e = r.element();
            if (e == null) return need(complete);
            if (e.id == CLUSTER) {
                firstCluster = e.start;
                break;
            }
            if (e.size < 0) throw new UnsupportedFormat("Matroska (element of unknown size)");
            boolean wanted = e.id == INFO || e.id == TRACKS || e.id == CUES;
            if (!r.has(wanted ? e.end() : Math.min(e.end(), r.length))) return need(complete);
            if (e.id == INFO) {
                for (Element c : r.children(e)) {
                    if (c.id == TIMECODE_SCALE) scale = r.uint(c);
                    else if (c.id == DURATION) duration = r.floating(c);
                }
            } else if (e.id == TRACKS) {
                for (Element entry : r.children(e)) {
                    if (entry.id == TRACK_ENTRY) {
                        Track t = track(r, entry);
                        if (t != null) tracks.add(t);
                    }
                }
            } else if (e.id == CUES) {
                for (Element point : r.children(e)) {
                    if (point.id != CUE_POINT) continue;
                    long time = -1, position = -1;
                    for (Element c : r.children(point)) {
                        if (c.id == CUE_TIME) time = r.uint(c);
                        else if (c.id == CUE_TRACK_POSITIONS) {
                            for (Element p : r.children(c)) {
                                if (p.id == CUE_CLUSTER_POSITION && position < 0) position = r.uint(p);
                            }
                        }
                    }
                    if (time >= 0 && position >= 0) cues.put(time * scale / 1_000_000, segmentData + position);
                }
            }
            r.pos = e.end();
        }
        // A file with no Duration element is refused here, whereas libVLC's Matroska demuxer still
        // opens and plays such a file without a known length.
        if (duration < 0) throw new UnsupportedFormat("Matroska without a Duration");
        long lengthMs = (long) (duration * scale / 1_000_000);
        long end = totalLength > 0 ? totalLength : segment.size >= 0 ? segment.end() : -1;
        if (end < firstCluster) throw new UnsupportedFormat("Matroska of unknown length");
        // The mapping: the first cluster at 0, each cue point, the end at the length.
        List<long[]> points = new ArrayList<>();
        points.add(new long[] {0, firstCluster});
        for (Map.Entry<Long, Long> cue : cues.entrySet()) {
            long[] last = points.get(points.size() - 1);
            if (cue.getKey() > last[0] && cue.getKey() < lengthMs && cue.getValue() > last[1] && cue.getValue() < end) {
                points.add(new long[] {cue.getKey(), cue.getValue()});
            }
        }
        points.add(new long[] {Math.max(lengthMs, points.get(points.size() - 1)[0]), end});
        long[] times = new long[points.size()], offsets = new long[points.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = points.get(i)[0];
            offsets[i] = points.get(i)[1];
        }
        Track main = null;
        for (Track t : tracks) {
            if (t.type == ES_AUDIO) { main = t; break; }
        }
        for (Track t : tracks) {
            if (main == null && t.type == ES_VIDEO) main = t;
        }
        return new MatroskaFormat(firstCluster, end - firstCluster, tracks, main, lengthMs, times, offsets, scale);
    }

    private static Track track(Reader r, Element entry) throws UnsupportedFormat {
        int number = 0, type = 0, sampleRate = 8000, channels = 1, bits = 0, width = 0, height = 0;
        long defaultDurationNs = 0;
        String codecId = "", language = "eng", name = null;
        boolean isDefault = true, forced = false;
        for (Element c : r.children(entry)) {
            switch (c.id) {
                case TRACK_NUMBER: number = (int) r.uint(c); break;
                case TRACK_TYPE: type = (int) r.uint(c); break;
                case CODEC_ID: codecId = r.string(c); break;
                case LANGUAGE: language = r.string(c); break;
                case NAME: name = r.string(c); break;
                case FLAG_DEFAULT: isDefault = r.uint(c) != 0; break;
                case FLAG_FORCED: forced = r.uint(c) != 0; break;
                case DEFAULT_DURATION: defaultDurationNs = r.uint(c); break;
                case AUDIO:
                    for (Element a : r.children(c)) {
                        if (a.id == SAMPLING_FREQUENCY) sampleRate = (int) r.floating(a);
                        else if (a.id == CHANNELS) channels = (int) r.uint(a);
                        else if (a.id == BIT_DEPTH) bits = (int) r.uint(a);
                    }
                    break;
                case VIDEO:
                    for (Element v : r.children(c)) {
                        if (v.id == PIXEL_WIDTH) width = (int) r.uint(v);
                        else if (v.id == PIXEL_HEIGHT) height = (int) r.uint(v);
                    }
                    break;
                default:
                    break;
            }
        }
        String lang = language.equals("und") ? null : language;
        switch (type) {
            case 2:
                return new Track(number, ES_AUDIO, audioCodec(codecId, bits), lang, name, isDefault, forced,
                        sampleRate, channels, bits == 0 ? 16 : bits, 0, 0, sampleRate, 1);
            case 1:
                long fpsNum = defaultDurationNs > 0 ? 1_000_000_000L : 25, fpsDen = defaultDurationNs > 0 ? defaultDurationNs : 1;
                return new Track(number, ES_VIDEO, videoCodec(codecId), lang, name, isDefault, forced,
                        0, 0, 0, width, height, fpsNum, fpsDen);
            case 17:
                return new Track(number, ES_TEXT, textCodec(codecId), lang, name, isDefault, forced,
                        0, 0, 0, 0, 0, 1, 1);
            default:
                // Buttons, logos, metadata tracks: no elementary stream.
                return null;
        }
    }

    private static String audioCodec(String id, int bits) {
        if (id.startsWith("A_PCM/INT/LIT")) return pcmCodec(bits == 0 ? 16 : bits);
        if (id.startsWith("A_PCM/FLOAT")) return "f32l";
        if (id.startsWith("A_AAC")) return "mp4a";
        if (id.equals("A_AC3")) return "a52 ";
        if (id.equals("A_EAC3")) return "eac3";
        if (id.startsWith("A_DTS")) return "dts ";
        if (id.equals("A_TRUEHD")) return "mlp ";
        if (id.equals("A_OPUS")) return "Opus";
        if (id.equals("A_VORBIS")) return "vorb";
        if (id.equals("A_FLAC")) return "flac";
        if (id.startsWith("A_MPEG/L3")) return "mpga";
        // Any codec id not listed here, such as A_PCM/INT/BIG or A_MPEG/L2, becomes "undf" in this
        // stub, whereas libVLC's demuxer maps those to codecs of their own.
        return "undf";
    }

    private static String videoCodec(String id) {
        if (id.equals("V_MPEG4/ISO/AVC")) return "h264";
        if (id.equals("V_MPEGH/ISO/HEVC")) return "hevc";
        if (id.equals("V_VP9")) return "VP90";
        if (id.equals("V_AV1")) return "av01";
        // Only these four video codec ids are named here, and any other (for example V_VP8 or
        // V_MPEG2) becomes "undf", whereas libVLC's demuxer recognises those as well.
        return "undf";
    }

    private static String textCodec(String id) {
        if (id.equals("S_TEXT/ASS") || id.equals("S_TEXT/SSA")) return "ssa ";
        if (id.equals("S_TEXT/WEBVTT")) return "webv";
        // Every other codec id, including image subtitles such as S_VOBSUB or S_HDMV/PGS, is
        // labelled as plain text here, whereas libVLC's demuxer gives those their own bitmap
        // subtitle codecs.
        return "subt";
    }

    private static StreamFormat need(boolean complete) throws UnsupportedFormat {
        if (complete) throw new UnsupportedFormat("Matroska (truncated)");
        return null;
    }

    private static final class Element {
        final int id;
        final long start;
        final long data;
        /** -1: unknown size. */
        final long size;

        Element(int id, long start, long data, long size) {
            this.id = id;
            this.start = start;
            this.data = data;
            this.size = size;
        }

        long end() {
            return data + size;
        }
    }

    /** EBML over the bytes the input has received from the start. */
    private static final class Reader {
        final byte[] b;
        final int length;
        long pos;

        Reader(byte[] b, int length) {
            this.b = b;
            this.length = length;
        }

        boolean has(long end) {
            return end <= length;
        }

        /** The element at pos, or null when its head has not been received. */
        Element element() throws UnsupportedFormat {
            long start = pos;
            if (start >= length) return null;
            int idLength = vintLength(b[(int) start]);
            if (idLength > 4) throw new UnsupportedFormat("Matroska (bad element id)");
            if (start + idLength >= length) return null;
            int id = 0;
            for (int i = 0; i < idLength; i++) id = id << 8 | (b[(int) start + i] & 0xFF);
            int sizeLength = vintLength(b[(int) start + idLength]);
            if (sizeLength > 8) throw new UnsupportedFormat("Matroska (bad element size)");
            if (start + idLength + sizeLength > length) return null;
            long size = b[(int) start + idLength] & (0xFF >> sizeLength);
            boolean unknown = size == (0xFF >> sizeLength);
            for (int i = 1; i < sizeLength; i++) {
                int v = b[(int) start + idLength + i] & 0xFF;
                size = size << 8 | v;
                unknown &= v == 0xFF;
            }
            return new Element(id, start, start + idLength + sizeLength, unknown ? -1 : size);
        }

        List<Element> children(Element parent) throws UnsupportedFormat {
            List<Element> out = new ArrayList<>();
            long saved = pos;
            pos = parent.data;
            while (pos < parent.end()) {
                Element e = element();
                if (e == null || e.size < 0 || e.end() > parent.end()) break;
                out.add(e);
                pos = e.end();
            }
            pos = saved;
            return out;
        }

        long uint(Element e) {
            long v = 0;
            for (long i = e.data; i < e.end(); i++) v = v << 8 | (b[(int) i] & 0xFF);
            return v;
        }

        double floating(Element e) {
            ByteBuffer buffer = ByteBuffer.wrap(b, (int) e.data, (int) e.size);
            return e.size == 4 ? buffer.getFloat() : e.size == 8 ? buffer.getDouble() : 0;
        }

        String string(Element e) {
            int end = (int) e.end();
            while (end > e.data && b[end - 1] == 0) end--;
            return new String(b, (int) e.data, end - (int) e.data, StandardCharsets.UTF_8);
        }
    }

    /** Bytes in an EBML variable-length number, from its first byte (9 when it is 0: invalid). */
    private static int vintLength(byte first) {
        int v = first & 0xFF;
        for (int n = 1; n <= 8; n++) {
            if ((v & (0x100 >> n)) != 0) return n;
        }
        return 9;
    }

    // --- the clusters ---

    /**
     * Reads the clusters as the input receives them, element by element, without keeping more
     * than one block: the text blocks of the subtitle tracks become cues. After a jump it takes up
     * at the next Cluster, as libVLC's demuxer resynchronises.
     */
    private final class Blocks implements BlockReader {
        private final Map<Integer, Track> text;
        private final CueListener listener;
        private boolean synced;
        private int window;
        private final byte[] head = new byte[12];
        private int headLength;
        private long skip;
        private byte[] body;
        private int bodyLength;
        private int bodyId;
        private long clusterTicks;
        private int pendingTrack = -1;
        private long pendingStartMs;
        private String pendingText;

        Blocks(Map<Integer, Track> text, CueListener listener) {
            this.text = text;
            this.listener = listener;
        }

        @Override
        public void restart(long offset) {
            flushPending(TEXT_MS);
            // From the start of the file or at a cluster a cue points at, elements start right
            // there; anywhere else the next Cluster id is looked for.
            synced = offset == 0 || floor(offsets, offset) < offsets.length - 1 && offsets[floor(offsets, offset)] == offset;
            window = 0;
            headLength = 0;
            skip = 0;
            body = null;
        }

        @Override
        public void bytes(byte[] b, int off, int n) {
            int i = off, end = off + n;
            while (i < end) {
                if (!synced) {
                    window = window << 8 | (b[i++] & 0xFF);
                    if (window == CLUSTER) {
                        synced = true;
                        head[0] = 0x1F; head[1] = 0x43; head[2] = (byte) 0xB6; head[3] = 0x75;
                        headLength = 4;
                    }
                    continue;
                }
                if (skip > 0) {
                    int k = (int) Math.min(skip, end - i);
                    skip -= k;
                    i += k;
                    continue;
                }
                if (body != null) {
                    int k = Math.min(body.length - bodyLength, end - i);
                    System.arraycopy(b, i, body, bodyLength, k);
                    bodyLength += k;
                    i += k;
                    if (bodyLength == body.length) {
                        byte[] done = body;
                        body = null;
                        element(bodyId, done);
                    }
                    continue;
                }
                head[headLength++] = b[i++];
                header();
            }
        }

        /** A complete element head starts the element: go into it, keep its body or pass it over. */
        private void header() {
            int idLength = vintLength(head[0]);
            if (idLength > 4) { lost(); return; }
            if (headLength <= idLength) return;
            int sizeLength = vintLength(head[idLength]);
            if (sizeLength > 8) { lost(); return; }
            if (headLength < idLength + sizeLength) return;
            int id = 0;
            for (int k = 0; k < idLength; k++) id = id << 8 | (head[k] & 0xFF);
            long size = head[idLength] & (0xFF >> sizeLength);
            boolean unknown = size == (0xFF >> sizeLength);
            for (int k = 1; k < sizeLength; k++) {
                size = size << 8 | (head[idLength + k] & 0xFF);
                unknown &= (head[idLength + k] & 0xFF) == 0xFF;
            }
            headLength = 0;
            if (id == CLUSTER || id == BLOCK_GROUP || id == SIMPLE_BLOCK) flushPending(TEXT_MS);
            if (id == SEGMENT || id == CLUSTER || id == BLOCK_GROUP) return;
            if (unknown) { lost(); return; }
            if ((id == TIMECODE || id == BLOCK_DURATION || id == SIMPLE_BLOCK || id == BLOCK) && size <= (1 << 20)) {
                body = new byte[(int) size];
                bodyLength = 0;
                bodyId = id;
                if (size == 0) {
                    body = null;
                    element(id, new byte[0]);
                }
            } else {
                skip = size;
            }
        }

        private void lost() {
            synced = false;
            window = 0;
            headLength = 0;
        }

        private void element(int id, byte[] b) {
            if (id == TIMECODE) {
                clusterTicks = 0;
                for (byte v : b) clusterTicks = clusterTicks << 8 | (v & 0xFF);
            } else if (id == BLOCK_DURATION) {
                long ticks = 0;
                for (byte v : b) ticks = ticks << 8 | (v & 0xFF);
                flushPending(ticks * nsPerTick / 1_000_000);
            } else if (b.length >= 4) {
                int trackLength = vintLength(b[0]);
                if (trackLength > 8 || b.length < trackLength + 3) return;
                long track = b[0] & (0xFF >> trackLength);
                for (int k = 1; k < trackLength; k++) track = track << 8 | (b[k] & 0xFF);
                Track t = text.get((int) track);
                if (t == null) return;
                short relative = (short) ((b[trackLength] & 0xFF) << 8 | (b[trackLength + 1] & 0xFF));
                int from = trackLength + 3;
                String value = new String(b, from, b.length - from, StandardCharsets.UTF_8);
                pendingTrack = t.number;
                pendingStartMs = (clusterTicks + relative) * nsPerTick / 1_000_000;
                pendingText = t.codec.equals("ssa ") ? ssaText(value) : value;
                // A SimpleBlock has no BlockDuration to wait for.
                if (id == SIMPLE_BLOCK) flushPending(TEXT_MS);
            }
        }

        private void flushPending(long durationMs) {
            if (pendingTrack < 0) return;
            String value = SubtitleFile.plain(pendingText).trim();
            if (!value.isEmpty()) listener.cue(pendingTrack, pendingStartMs, pendingStartMs + durationMs, value);
            pendingTrack = -1;
        }
    }

    /** An ASS/SSA block in Matroska: ReadOrder, Layer, Style, Name, MarginL, MarginR, MarginV, Effect, Text. */
    private static String ssaText(String block) {
        String[] fields = block.split(",", 9);
        return (fields.length == 9 ? fields[8] : block).replace("\\N", "\n").replace("\\n", "\n");
    }

    static String languageName(String code) {
        if (code == null) return null;
        String name = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
        return name.isEmpty() || name.equalsIgnoreCase(code) ? code : name;
    }
}
