/*
 * Holds an image URL with an optional blur hash. Two specs are equal only when both the URL and
 * the hash match.
 */
package ru.elnoto.sleepyowl.ui.components

class RemoteImageSpec(val url: String, val blurHash: String?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is RemoteImageSpec) {
            return false
        }
        if (url != other.url) {
            return false
        }
        return blurHash == other.blurHash
    }

    override fun hashCode(): Int {
        // A null blur hash adds 0, so the hash then depends on the URL alone.
        return url.hashCode() * 31 + (blurHash?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "RemoteImageSpec(url=$url, blurHash=$blurHash)"
    }
}
