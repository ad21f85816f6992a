// Stand-in for a Jellyfin server (tests and the start): the Matroska file an item's media source is, made
// by the stand-in. It holds what the item's MediaStreams describe: each audio stream as 16-bit mono PCM
// (a tone of its own), each embedded text subtitle as an S_TEXT/UTF8 track; no video. Like the WAV, its
// bytes are computed for any offset, so a film-length file costs no memory.
package stubs.jellyfin

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin

/** One track of a [Mkv]: audio (a tone of [hz]) or text subtitles (a cue every 10 s, from [cue]). */
class MkvTrack(
    val audio: Boolean,
    val language: String?,
    val name: String?,
    val default: Boolean,
    val forced: Boolean,
    val hz: Int = 400,
    val cue: (startSeconds: Long) -> String = { "" },
)

/**
 * A Matroska file [seconds] long: EBML header, then a Segment with Info, Tracks, Cues (one point a
 * cluster) and one Cluster a second. Each cluster holds a second of every audio track; a subtitle
 * cue starts at 1 s and every 10 s after, and lasts 4 s, as [subtitles] writes them.
 */
class Mkv(val seconds: Long, private val tracks: List<MkvTrack>, val sampleRate: Int = 8000) {
    private val header: ByteArray
    /** Offset of each cluster in the file, and the file's end. */
    private val clusterAt = LongArray(seconds.toInt() + 1)
    val size: Long
    val bitrate: Int = tracks.count { it.audio } * sampleRate * 16
    private val tones = HashMap<Int, ByteArray>()
    @Volatile private var cached: Pair<Int, ByteArray>? = null

    init {
        val clusterSizes = LongArray(seconds.toInt()) { clusterSize(it) }
        // Cues point at clusters relative to the Segment's data; their own size does not depend on
        // those positions (8-byte values), so the layout is known before they are written.
        val info = element(INFO, uint(TIMECODE_SCALE, 1_000_000) + float(DURATION, seconds * 1000.0) +
            string(MUXING_APP, "Jellyfin stand-in") + string(WRITING_APP, "Jellyfin stand-in"))
        val entries = tracks.mapIndexed { i, t ->
            var body = uint(TRACK_NUMBER, i + 1L) + uint(TRACK_UID, i + 1L) + uint(TRACK_TYPE, if (t.audio) 2 else 17) +
                string(CODEC_ID, if (t.audio) "A_PCM/INT/LIT" else "S_TEXT/UTF8") + string(LANGUAGE, t.language ?: "und") +
                uint(FLAG_DEFAULT, if (t.default) 1 else 0) + uint(FLAG_FORCED, if (t.forced) 1 else 0) + uint(FLAG_LACING, 0)
            if (t.name != null) body += string(NAME, t.name)
            if (t.audio) body += element(AUDIO, float(SAMPLING_FREQUENCY, sampleRate.toDouble()) + uint(CHANNELS, 1) + uint(BIT_DEPTH, 16))
            element(TRACK_ENTRY, body)
        }
        val trackList = element(TRACKS, entries.fold(ByteArray(0)) { a, b -> a + b })
        val cuesSize = 4 + 8 + cuePoint(0, 0).size * seconds.toInt()
        val ebml = element(EBML, uint(EBML_VERSION, 1) + uint(EBML_READ_VERSION, 1) + uint(EBML_MAX_ID_LENGTH, 4) +
            uint(EBML_MAX_SIZE_LENGTH, 8) + string(DOC_TYPE, "matroska") + uint(DOC_TYPE_VERSION, 4) + uint(DOC_TYPE_READ_VERSION, 2))
        val segmentStart = ebml.size + 4 + 8
        var pos = (info.size + trackList.size + cuesSize).toLong()
        val cues = ByteArrayOutputStream()
        for (k in 0 until seconds.toInt()) {
            clusterAt[k] = segmentStart + pos
            cues.write(cuePoint(k * 1000L, pos))
            pos += clusterSizes[k]
        }
        clusterAt[seconds.toInt()] = segmentStart + pos
        val cuesElement = id(CUES) + size8(cues.size().toLong()) + cues.toByteArray()
        header = ebml + id(SEGMENT) + size8(pos) + info + trackList + cuesElement
        check(header.size.toLong() == clusterAt[0] || seconds == 0L) { "Matroska header is ${header.size}, clusters start at ${clusterAt[0]}" }
        size = clusterAt[seconds.toInt()]
    }

    fun read(offset: Long, into: ByteArray, count: Int) {
        var done = 0
        while (done < count) {
            val pos = offset + done
            if (pos < header.size) {
                val n = minOf(count - done, (header.size - pos).toInt())
                System.arraycopy(header, pos.toInt(), into, done, n)
                done += n
                continue
            }
            var k = clusterAt.binarySearch(pos).let { if (it >= 0) it else -it - 2 }
            k = k.coerceAtMost(seconds.toInt() - 1)
            val bytes = cached?.takeIf { it.first == k }?.second ?: cluster(k).also { cached = k to it }
            val from = (pos - clusterAt[k]).toInt()
            val n = minOf(count - done, bytes.size - from)
            System.arraycopy(bytes, from, into, done, n)
            done += n
        }
    }

    private fun cuePoint(timeMs: Long, clusterPosition: Long) =
        element(CUE_POINT, uint8(CUE_TIME, timeMs) + element(CUE_TRACK_POSITIONS, uint(CUE_TRACK, 1) + uint8(CUE_CLUSTER_POSITION, clusterPosition)))

    /** Cluster [k]: the second from k s, with each audio track's samples and the subtitle cues that start in it. */
    private fun cluster(k: Int): ByteArray {
        val body = ByteArrayOutputStream()
        body.write(uint8(TIMECODE, k * 1000L))
        tracks.forEachIndexed { i, t ->
            if (t.audio) {
                body.write(id(SIMPLE_BLOCK)); body.write(size8(4L + sampleRate * 2))
                body.write(byteArrayOf((0x81 + i).toByte(), 0, 0, 0x80.toByte()))
                body.write(tone(t.hz))
            } else if (k % 10 == 1) {
                body.write(cueGroup(i, t, k))
            }
        }
        return id(CLUSTER) + size8(body.size().toLong()) + body.toByteArray()
    }

    /** The size of cluster [k], without making its samples. */
    private fun clusterSize(k: Int): Long = 4 + 8 + 17L + tracks.withIndex().sumOf { (i, t) ->
        if (t.audio) 1 + 8 + 4 + sampleRate * 2L else if (k % 10 == 1) cueGroup(i, t, k).size.toLong() else 0L
    }

    /** The cue of subtitle track [i] that starts at [k] s, as a BlockGroup with its duration. */
    private fun cueGroup(i: Int, t: MkvTrack, k: Int): ByteArray {
        val text = t.cue(k.toLong()).toByteArray()
        val block = id(BLOCK) + size8(4L + text.size) + byteArrayOf((0x81 + i).toByte(), 0, 0, 0) + text
        return element(BLOCK_GROUP, block + uint(BLOCK_DURATION, minOf(4L, seconds - k) * 1000))
    }

    /** One second of a [hz] tone, 16-bit little-endian. */
    private fun tone(hz: Int): ByteArray = tones.getOrPut(hz) {
        val b = ByteBuffer.allocate(sampleRate * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until sampleRate) b.putShort((sin(2 * PI * i * hz / sampleRate) * 3000).toInt().toShort())
        b.array()
    }

    private companion object {
        const val EBML = 0x1A45DFA3; const val EBML_VERSION = 0x4286; const val EBML_READ_VERSION = 0x42F7
        const val EBML_MAX_ID_LENGTH = 0x42F2; const val EBML_MAX_SIZE_LENGTH = 0x42F3; const val DOC_TYPE = 0x4282
        const val DOC_TYPE_VERSION = 0x4287; const val DOC_TYPE_READ_VERSION = 0x4285
        const val SEGMENT = 0x18538067; const val INFO = 0x1549A966; const val TIMECODE_SCALE = 0x2AD7B1
        const val DURATION = 0x4489; const val MUXING_APP = 0x4D80; const val WRITING_APP = 0x5741
        const val TRACKS = 0x1654AE6B; const val TRACK_ENTRY = 0xAE; const val TRACK_NUMBER = 0xD7; const val TRACK_UID = 0x73C5
        const val TRACK_TYPE = 0x83; const val CODEC_ID = 0x86; const val LANGUAGE = 0x22B59C; const val NAME = 0x536E
        const val FLAG_DEFAULT = 0x88; const val FLAG_FORCED = 0x55AA; const val FLAG_LACING = 0x9C; const val AUDIO = 0xE1
        const val SAMPLING_FREQUENCY = 0xB5; const val CHANNELS = 0x9F; const val BIT_DEPTH = 0x6264
        const val CUES = 0x1C53BB6B; const val CUE_POINT = 0xBB; const val CUE_TIME = 0xB3; const val CUE_TRACK_POSITIONS = 0xB7
        const val CUE_TRACK = 0xF7; const val CUE_CLUSTER_POSITION = 0xF1
        const val CLUSTER = 0x1F43B675; const val TIMECODE = 0xE7; const val SIMPLE_BLOCK = 0xA3; const val BLOCK_GROUP = 0xA0
        const val BLOCK = 0xA1; const val BLOCK_DURATION = 0x9B

        fun id(id: Int): ByteArray {
            val n = when { id > 0xFFFFFF -> 4; id > 0xFFFF -> 3; id > 0xFF -> 2; else -> 1 }
            return ByteArray(n) { (id shr (8 * (n - 1 - it))).toByte() }
        }

        /** An 8-byte EBML size, so a size never changes the layout. */
        fun size8(size: Long): ByteArray = ByteArray(8) { if (it == 0) 0x01 else (size shr (8 * (7 - it))).toByte() }

        fun element(id: Int, body: ByteArray) = id(id) + size8(body.size.toLong()) + body
        fun uint(id: Int, v: Long) = element(id, ByteBuffer.allocate(8).putLong(v).array().let { b ->
            b.copyOfRange(b.indexOfFirst { it != 0.toByte() }.let { if (it < 0) 7 else it }, 8)
        })
        fun uint(id: Int, v: Int) = uint(id, v.toLong())
        /** A uint always 8 bytes long, for values that other sizes depend on. */
        fun uint8(id: Int, v: Long) = element(id, ByteBuffer.allocate(8).putLong(v).array())
        fun float(id: Int, v: Double) = element(id, ByteBuffer.allocate(8).putDouble(v).array())
        fun string(id: Int, v: String) = element(id, v.toByteArray())
    }
}
