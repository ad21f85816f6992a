/*
 * A zero-argument function over a TransitionInstance: classId 0 returns its total duration in
 * nanoseconds, and any other id returns whether it is running.
 */
package androidx.compose.animation.core

class TransitionLambda3(@JvmField val instance: TransitionInstance, @JvmField val classId: Byte) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId.toInt()) {
            0 -> instance.calculateTotalDurationNanos()
            else -> instance.isRunning()
        }
    }
}
