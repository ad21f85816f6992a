// Stand-in for a Jellyfin server (tests and the start): the media it makes itself (a PCM WAV tone,
// solid-colour PNG images, SRT/VTT subtitles), byte-range serving, and UDP discovery on loopback.
package stubs.jellyfin

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ClosedChannelException
import java.nio.channels.DatagramChannel
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

val LOOPBACK: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

/**
 * 16-bit mono PCM WAV of a 400 Hz tone, [seconds] long. Its bytes are computed for any offset, so
 * a film-length stream costs no memory and every byte range can be served.
 */
class Wav(val seconds: Long, val sampleRate: Int = 8000) {
    val dataLength: Long = seconds * sampleRate * 2
    val size: Long = HEADER + dataLength
    val bitrate: Int = sampleRate * 16
    private val header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt((36 + dataLength).toInt()).put("WAVE".toByteArray())
        put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
            .putShort(2).putShort(16)
        put("data".toByteArray()).putInt(dataLength.toInt())
    }.array()
    private val period = ByteBuffer.allocate(sampleRate / 400 * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        for (i in 0 until sampleRate / 400) putShort((sin(2 * PI * i * 400 / sampleRate) * 3000).toInt().toShort())
    }.array()

    fun read(offset: Long, into: ByteArray, count: Int) {
        for (i in 0 until count) {
            val pos = offset + i
            into[i] = if (pos < HEADER) header[pos.toInt()] else period[((pos - HEADER) % period.size).toInt()]
        }
    }

    companion object {
        const val HEADER = 44
    }
}

/** A solid-colour RGB PNG, written by hand (no AWT). */
object Png {
    private val cache = java.util.concurrent.ConcurrentHashMap<Triple<Int, Int, Int>, ByteArray>()

    fun solid(width: Int, height: Int, rgb: Int): ByteArray = cache.getOrPut(Triple(width, height, rgb)) {
        val row = ByteArray(width * 3 + 1)
        for (x in 0 until width) {
            row[1 + 3 * x] = (rgb shr 16).toByte(); row[2 + 3 * x] = (rgb shr 8).toByte(); row[3 + 3 * x] = rgb.toByte()
        }
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { z -> repeat(height) { z.write(row) } }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
        chunk(out, "IDAT", pixels.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }
        out.write(ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(type.toByteArray()); out.write(data)
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }

    /** A muted colour of its own for each item id. */
    fun colourOf(key: Any): Int {
        val h = key.hashCode()
        return (0x40 + (h and 0x7f) shl 16) or (0x40 + (h shr 8 and 0x7f) shl 8) or (0x40 + (h shr 16 and 0x7f))
    }
}

/**
 * Subtitles for a stream: one cue every 10 s over the stream, "<item> <m:ss> (<title>)", so a
 * test knows what shows at any position.
 */
fun subtitles(item: Item, title: String, seconds: Long, format: String): String {
    fun stamp(s: Long, sep: Char) = "%02d:%02d:%02d%c000".format(s / 3600, s / 60 % 60, s % 60, sep)
    val vtt = format.lowercase() in setOf("vtt", "webvtt")
    val sep = if (vtt) '.' else ','
    val text = StringBuilder(if (vtt) "WEBVTT\n\n" else "")
    var n = 1
    for (start in 1 until seconds step 10) {
        text.append(if (vtt) "" else "${n++}\n")
        text.append("${stamp(start, sep)} --> ${stamp(minOf(start + 4, seconds), sep)}\n")
        text.append("${cueText(item, title, start)}\n\n")
    }
    return text.toString()
}

/** The text of the subtitle cue that starts at [start] s: "<item> <m:ss> (<title>)". */
fun cueText(item: Item, title: String, start: Long) = "${item.name} ${start / 60}:${(start % 60).toString().padStart(2, '0')} ($title)"

/** Answers [ex] with [size] bytes from [read], honouring a single "Range: bytes=a-b" (206/416). */
fun serveBytes(ex: HttpExchange, type: String, size: Long, read: (offset: Long, into: ByteArray, count: Int) -> Unit) {
    ex.responseHeaders.add("Content-Type", type)
    ex.responseHeaders.add("Accept-Ranges", "bytes")
    var start = 0L
    var end = size - 1
    val range = ex.requestHeaders.getFirst("Range")?.trim()
    val m = range?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it) }
    if (m != null) {
        val (a, b) = m.destructured
        if (a.isEmpty()) start = (size - (b.toLongOrNull() ?: 0)).coerceAtLeast(0)
        else { start = a.toLong(); if (b.isNotEmpty()) end = minOf(end, b.toLong()) }
        if (start > end || start >= size) {
            ex.responseHeaders.add("Content-Range", "bytes */$size")
            ex.sendResponseHeaders(416, -1); ex.close(); return
        }
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
    }
    val length = end - start + 1
    val head = ex.requestMethod == "HEAD"
    if (head) ex.responseHeaders.add("Content-Length", length.toString())
    ex.sendResponseHeaders(if (m != null) 206 else 200, if (head) -1 else length)
    if (head) { ex.close(); return }
    val buf = ByteArray(64 * 1024)
    try {
        ex.responseBody.use { out ->
            var pos = start
            while (pos <= end) {
                val n = minOf(buf.size.toLong(), end - pos + 1).toInt()
                read(pos, buf, n)
                out.write(buf, 0, n)
                pos += n
            }
        }
    } catch (_: IOException) {
        // the player closed the connection (a seek, or it has enough): nothing to do
    } finally {
        ex.close()
    }
}

/**
 * Jellyfin's UDP discovery, on 127.0.0.1 only: answers "who is JellyfinServer?" with the JSON reply
 * Jellyfin sends, to the sender. A DatagramChannel is not made by DatagramSocket's socket factory,
 * so it binds the same with or without a JVM-wide loopback factory installed.
 */
class Discovery(port: Int, private val reply: () -> String) : AutoCloseable {
    private val channel: DatagramChannel = DatagramChannel.open(StandardProtocolFamily.INET)
        .bind(InetSocketAddress(LOOPBACK, port))
    val port: Int = (channel.localAddress as InetSocketAddress).port
    val heard: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    private val worker = thread(isDaemon = true, name = "jellyfin-standin-discovery") {
        val buf = ByteBuffer.allocate(2048)
        try {
            while (true) {
                buf.clear()
                val from = channel.receive(buf) as InetSocketAddress
                val text = String(buf.array(), 0, buf.position(), Charsets.UTF_8)
                heard += "$text from $from"
                if (from.address.isLoopbackAddress && text.contains("who is JellyfinServer?", ignoreCase = true)) {
                    channel.send(ByteBuffer.wrap(reply().toByteArray(Charsets.UTF_8)), from)
                }
            }
        } catch (_: ClosedChannelException) {
            // closed by close()
        } catch (e: IOException) {
            System.err.println("[jellyfin stand-in] discovery stopped: $e")
        }
    }

    override fun close() {
        channel.close()
        worker.join(2000)
    }
}
