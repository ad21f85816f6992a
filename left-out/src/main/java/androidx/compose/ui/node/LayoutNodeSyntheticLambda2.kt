/*
 * Orders pairs in one of six ways, picked by the `$r8$classId` byte; each branch casts both
 * arguments to its expected type, so other types fail with a ClassCastException. Orderings cover
 * layout nodes, priority tasks, measured items, invalidations, int ranges and byte arrays.
 */
package androidx.compose.ui.node

import androidx.compose.foundation.lazy.layout.LazyLayoutMeasuredItem
import androidx.compose.foundation.lazy.layout.PriorityTask
import androidx.compose.runtime.Invalidation

class `LayoutNode$$ExternalSyntheticLambda2`(@JvmField val `$r8$classId`: Byte) : Comparator<Any?> {
    override fun compare(p1: Any?, p2: Any?): Int {
        return when (`$r8$classId`.toInt()) {
            0 -> {
                p1 as LayoutNode
                p2 as LayoutNode
                val measurePassDelegate1 = p1.layoutDelegate.measurePassDelegate
                val measurePassDelegate2 = p2.layoutDelegate.measurePassDelegate
                val zIndex1: Float = measurePassDelegate1.zIndex
                val zIndex2: Float = measurePassDelegate2.zIndex
                // Equal zIndex falls back to placeOrder: two nodes at 0f with placeOrder 2 and 5
                // give a negative result, keeping the earlier-placed node first.
                if (zIndex1 != zIndex2) {
                    zIndex1.compareTo(zIndex2)
                } else {
                    p1.placeOrder.compareTo(p2.placeOrder)
                }
            }
            1 -> {
                // Arguments are compared in reverse, so priorities 3 and 1 give -1 and the higher
                // priority sorts first.
                p2 as PriorityTask
                p1 as PriorityTask
                p2.priority.compareTo(p1.priority)
            }
            2 -> {
                p1 as LazyLayoutMeasuredItem
                p2 as LazyLayoutMeasuredItem
                p1.index.compareTo(p2.index)
            }
            3 -> {
                p1 as Invalidation
                p2 as Invalidation
                p1.location.compareTo(p2.location)
            }
            4 -> {
                p1 as IntRange
                p2 as IntRange
                // Span is last minus first, so 2..5 counts 3 and an empty 5..4 counts -1.
                val size1 = p1.last - p1.first
                val size2 = p2.last - p2.first
                size1 - size2
            }
            else -> {
                // Shorter arrays sort first; arrays of equal length compare byte by byte.
                p1 as ByteArray
                p2 as ByteArray
                if (p1.size == p2.size) {
                    for (index in p1.indices) {
                        val b1 = p1[index]
                        val b2 = p2[index]
                        if (b1 != b2) {
                            // Bytes are signed, so -1 against 1 returns -2 and the negative byte
                            // sorts first.
                            return b1 - b2
                        }
                    }
                    0
                } else {
                    p1.size - p2.size
                }
            }
        }
    }
}
