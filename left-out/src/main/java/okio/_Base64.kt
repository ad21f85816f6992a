@file:JvmName("_Base64")

package okio

import okio.ByteString.Companion.encodeUtf8

private val STANDARD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".encodeUtf8()
private val URL_SAFE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".encodeUtf8()

/** The standard Base64 alphabet, indexed by 6-bit value. */
internal val BASE64 = STANDARD_ALPHABET.data

/**
 * Returns this encoded as Base64 text using the alphabet `map`, padded with `=`.
 */
internal fun ByteArray.encodeBase64(map: ByteArray = BASE64): String {
  // The output length rounds up to whole four-character groups. For example, 4 input bytes give (4
  // + 2) / 3 * 4 = 8 characters.
  val out = ByteArray((size + 2) / 3 * 4)

  // Iterate over the first three-byte chunks.
  var i = 0
  var index = 0
  // This is the largest multiple of 3 that fits. For example, size 7 gives end 6, which leaves one
  // byte for the padded tail.
  val end = size - size % 3
  while (i < end) {
    val byte0 = this[i++].toInt()
    val byte1 = this[i++].toInt()
    val byte2 = this[i++].toInt()
    // Masking with 0xff removes the sign extension from toInt(), so a negative byte still yields
    // an index in 0..63.
    out[index++] = map[(byte0 and 0xff) shr 2]
    out[index++] = map[byte0 and 0x03 shl 4 or (byte1 and 0xff shr 4)]
    out[index++] = map[byte1 and 0x0f shl 2 or (byte2 and 0xff shr 6)]
    out[index++] = map[byte2 and 0x3f]
  }

  // Handle the last one or two uneven bytes.
  when (size - end) {
    1 -> {
      val byte0 = this[i++].toInt()
      out[index++] = map[(byte0 and 0xff) shr 2]
      out[index++] = map[byte0 and 0x03 shl 4]
      out[index++] = '='.code.toByte()
      // The index is not advanced after this write because the last slot of out has been filled.
      out[index] = '='.code.toByte()
    }

    2 -> {
      val byte0 = this[i++].toInt()
      val byte1 = this[i++].toInt()
      out[index++] = map[(byte0 and 0xff) shr 2]
      out[index++] = map[byte0 and 0x03 shl 4 or (byte1 and 0xff shr 4)]
      out[index++] = map[byte1 and 0x0f shl 2]
      out[index] = '='.code.toByte()
    }
  }

  return out.concatToString()
}
