package androidx.media3.extractor.jpeg

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.ui.geometry.Offset
import java.io.Serializable
import kotlin.math.abs
import kotlin.math.sign

/**
 * Accumulates a packed drag offset and reports the offset left over once a touch slop has been
 * passed, either along the main axis of an [Orientation] or in any direction.
 */
class MotionPhotoDescription(
    /** The accumulated offset, packed as two float bit patterns. */
    @JvmField var photoPresentationTimestampUs: Long,
    items: Orientation?
) {
    /** The main-axis orientation, or `null` to measure the full distance. */
    @JvmField
    var items: Serializable? = items

    /**
     * The accumulated offset starts at zero.
     */
    constructor() : this(0L, null)
    constructor(orientation: Orientation?) : this(0L, orientation)

    fun setOrientation(items: Orientation?) {
        this.items = items
    }

    companion object {
        /**
         * Adds [dragAmount] to the accumulated offset and returns the offset remaining after the
         * [slop] inset, or the unspecified offset if the slop has not been passed yet.
         */
        @JvmStatic
        fun `getPostSlopOffset_qto3Fdw$default`(description: MotionPhotoDescription, dragAmount: Long, slop: Float): Long {
            // The sum is stored before the slop check, so drags below the slop keep adding up
            // across calls until reset.
            val sum = Offset.plus_MK_Hz9U(description.photoPresentationTimestampUs, dragAmount)
            description.photoPresentationTimestampUs = sum
            val distance = if (description.items as Orientation? == null)
                Offset.getDistance_impl(sum)
            else
                abs(description.mainAxis_k_4lQ0M(sum))

            // The distance > 0 test keeps length nonzero for the divisions below. A zero offset
            // with a zero slop returns unspecified.
            if (distance > 0.0f && distance >= slop) {
                val orientation = description.items as Orientation?
                val offset = description.photoPresentationTimestampUs
                if (orientation == null) {
                    // Subtract the slop along the direction of the accumulated offset
                    val length = Offset.getDistance_impl(offset)
                    // x is in the high 32 bits and y in the low 32. Dividing by length gives a
                    // unit vector. For example, offset (3,4) with slop 2 gives unit (0.6,0.8),
                    // slop offset (1.2,1.6) and result (1.8,2.4).
                    val x = Float.fromBits((offset shr 32).toInt()) / length
                    val y = Float.fromBits((offset and 0xffffffffL).toInt()) / length
                    val slopOffset = Offset.times_tuRUvjQ(
                        (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL),
                        slop
                    )
                    return Offset.minus_MK_Hz9U(description.photoPresentationTimestampUs, slopOffset)
                }
                // The slop is moved toward zero on the main axis. With slop 8, 10 becomes 2 and
                // -10 becomes -2.
                val mainAxis = description.mainAxis_k_4lQ0M(offset) -
                    sign(description.mainAxis_k_4lQ0M(description.photoPresentationTimestampUs)) * slop
                val current = description.photoPresentationTimestampUs
                // The cross axis is passed through unchanged.
                val crossAxis = Float.fromBits(
                    (if (description.items as Orientation? == Orientation.Horizontal)
                        current and 0xffffffffL
                    else
                        current shr 32).toInt()
                )
                // Horizontal puts the main axis in the high (x) bits. Otherwise it goes in the low
                // (y) bits.
                if (description.items as Orientation? == Orientation.Horizontal) {
                    return (mainAxis.toRawBits().toLong() shl 32) or (crossAxis.toRawBits().toLong() and 0xffffffffL)
                }
                return (mainAxis.toRawBits().toLong() and 0xffffffffL) or (crossAxis.toRawBits().toLong() shl 32)
            }
            // Packed unspecified offset (both coordinates NaN)
            return 9205357640488583168L
        }

        @JvmStatic
        fun `reset_k_4lQ0M$default`(description: MotionPhotoDescription) {
            description.photoPresentationTimestampUs = 0L
        }
    }

    /** Returns the coordinate of [offset] along the main axis of [items]. */
    fun mainAxis_k_4lQ0M(offset: Long): Float {
        // Any orientation other than Horizontal, including null, reads the low (y) bits.
        return Float.fromBits(
            (if (items as Orientation? == Orientation.Horizontal) offset shr 32 else offset and 0xffffffffL).toInt()
        )
    }

    /**
     * Replaces the accumulated offset outright rather than adding to it.
     */
    fun reset_k_4lQ0M(photoPresentationTimestampUs: Long) {
        this.photoPresentationTimestampUs = photoPresentationTimestampUs
    }
}
