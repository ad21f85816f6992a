/*
 * Two roles share the single output field. Built with an ExtractorInput, the class passes each
 * read, peek, skip and position call straight to it. Built with no argument, output is a fresh
 * list that the trace methods fill with ComposeStackTraceFrame objects. The recursive search
 * through GapGroupSourceInformation groups and processEdge both end in appendTraceFrame, which
 * adds to that list. Which constructor was used decides which methods can run, since each side
 * casts output to its own type.
 */
package androidx.media3.extractor.flv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.composer.gapbuffer.GapAnchor
import androidx.compose.runtime.composer.gapbuffer.GapGroupSourceInformation
import androidx.compose.runtime.tooling.ComposeStackTraceFrame
import androidx.media3.datasource.AssetDataSource.AssetDataSourceException
import androidx.media3.datasource.ContentDataSource.ContentDataSourceException
import androidx.media3.datasource.FileDataSource.FileDataSourceException
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.datasource.RawResourceDataSource.RawResourceDataSourceException
import androidx.media3.datasource.UdpDataSource.UdpDataSourceException
import androidx.media3.extractor.ExtractorInput
import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`

/**
 * An [ExtractorInput] that forwards every call to [output]. When created without an input,
 * [output] is a list that collects [ComposeStackTraceFrame]s instead.
 */
abstract class TagPayloadReader : ExtractorInput {
    /** The wrapped input, or the list that trace frames are appended to. */
    @JvmField
    val output: Any?

    constructor(output: Any?) {
        // Stored untyped and unchecked here, so a value of the wrong type only fails later, at the
        // first cast.
        this.output = output
    }

    constructor() {
        // Starts empty, and this class only ever appends frames to it.
        output = ArrayList<Any?>()
    }

    /**
     * Walks [information] looking for [child]. Returns `true` and appends a frame for every group
     * on the path once it is found.
     */
    fun appendGroupSourceInformation(index: Int, information: GapGroupSourceInformation, child: Any?): Boolean {
        val groups = information.groups
        if (groups == null) {
            // A node with no child list counts as a match whatever child is, so the search stops
            // here with true and the frame carries the caller's index.
            appendTraceFrame(index, information, null)
            return true
        }
        val size = groups.size
        for (i in 0 until size) {
            val group = groups[i]
            if (group is GapAnchor) {
                // This is an identity comparison, so an equal but distinct anchor does not match.
                if (group === child) {
                    // A match on an anchor records index 0, not the incoming index.
                    appendTraceFrame(0, information, group)
                    return true
                }
            } else {
                if (group !is GapGroupSourceInformation) {
                    // Any other child type ends the whole search with false, and the groups after
                    // it are not visited.
                    `OkHttpClient$$ExternalSyntheticBUOutline0`.`m$2`(group, "Unexpected child source info ")
                    return false
                }
                // The recursion passes index down unchanged. The parent frame is added only after
                // the nested call returns true, so frames run deepest first: for A holding B
                // holding anchor X, searching for X adds B's frame and then A's.
                if (appendGroupSourceInformation(index, group, child)) {
                    appendTraceFrame(0, information, group)
                    return true
                }
            }
        }
        // When nothing matches, the list is left untouched.
        return false
    }

    fun appendTraceFrame(index: Int, information: GapGroupSourceInformation, child: Any?) {
        // information and child are not used, so each frame holds only index.
        val frame = ComposeStackTraceFrame(index, null, null)
        // The cast throws ClassCastException when the object was built around an ExtractorInput.
        @Suppress("UNCHECKED_CAST")
        (output as ArrayList<Any?>).add(frame)
    }

    /** Appends a frame only when [value] is the empty composer slot. */
    fun processEdge(index: Int, value: Any?, information: GapGroupSourceInformation, child: Any?) {
        // Any value other than Composer.Empty returns without adding a frame.
        if (value != Composer.Empty) {
            return
        }
        appendTraceFrame(index, information, null)
    }

    /**
     * This and every override below cast output to ExtractorInput, so they need the constructor
     * that takes an input. On a list-backed instance they throw ClassCastException. Their results
     * and exceptions are those of the wrapped input.
     */
    override fun getLength(): Long = (output as ExtractorInput).length

    override fun getPosition(): Long = (output as ExtractorInput).position

    override fun getPeekPosition(): Long = (output as ExtractorInput).peekPosition

    /** See {@link ExtractorInput#read(byte[], int, int)}. */
    @Throws(
        AssetDataSourceException::class,
        ContentDataSourceException::class,
        FileDataSourceException::class,
        HttpDataSourceException::class,
        RawResourceDataSourceException::class,
        UdpDataSourceException::class
    )
    override fun read(target: ByteArray, offset: Int, length: Int): Int {
        return (output as ExtractorInput).read(target, offset, length)
    }
    override fun advancePeekPosition(length: Int) {
        (output as ExtractorInput).advancePeekPosition(length)
    }
    override fun peek(target: ByteArray, offset: Int, length: Int): Int {
        return (output as ExtractorInput).peek(target, offset, length)
    }
    override fun peekFully(buffer: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean): Boolean {
        return (output as ExtractorInput).peekFully(buffer, offset, length, allowEndOfInput)
    }
    override fun peekFully(buffer: ByteArray, offset: Int, length: Int) {
        (output as ExtractorInput).peekFully(buffer, offset, length)
    }
    override fun readFully(buffer: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean): Boolean {
        return (output as ExtractorInput).readFully(buffer, offset, length, allowEndOfInput)
    }
    override fun readFully(buffer: ByteArray, offset: Int, length: Int) {
        (output as ExtractorInput).readFully(buffer, offset, length)
    }
    override fun resetPeekPosition() {
        (output as ExtractorInput).resetPeekPosition()
    }
    override fun skip(length: Int): Int {
        return (output as ExtractorInput).skip(length)
    }
    override fun skipFully(length: Int, allowEndOfInput: Boolean): Boolean {
        return (output as ExtractorInput).skipFully(length, allowEndOfInput)
    }
    override fun skipFully(length: Int) {
        (output as ExtractorInput).skipFully(length)
    }
}
