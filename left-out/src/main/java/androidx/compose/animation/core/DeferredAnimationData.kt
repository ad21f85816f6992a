/*
 * A State whose value, when read, first brings a transition's child animation in line with the
 * transition's current segment and then returns the animation's current value.
 * updateAnimationStates maps the segment's states through targetValueByState and gets the spec
 * from transitionSpec. While the transition is seeking, it sets both ends directly. Otherwise it
 * restarts the animation only when the target changed, a reset-snap value is pending, or a
 * different initial value was supplied.
 */
package androidx.compose.animation.core

import androidx.compose.runtime.State

class DeferredAnimationData(
    @JvmField val deferredAnimation: `Transition$DeferredAnimation`,
    val animation: `Transition$TransitionAnimationState`,
    var transitionSpec: (Any?) -> Any?,
    var targetValueByState: (Any?) -> Any?
) : State<Any?> {
    override val value: Any?
        get() {
            // Reading value passes no initial value or velocity, so any restart begins from the
            // animation's current value, or from the target when a -3 snap is pending.
            updateAnimationStates(
                deferredAnimation.`this$0`.segment,
                null,
                null
            )
            return animation.`value$delegate`.value
        }

    fun updateAnimationStates(
        segment: `Transition$Segment`,
        initialValue: Any?,
        velocityVector: AnimationVector?,
    ) {
        val targetValueState = animation.`targetValue$delegate`
        val resetSnapValueState = animation.`resetSnapValue$delegate`
        val targetValue = targetValueByState(segment.targetState)
        // While seeking, both ends come straight from the segment's initial and target states,
        // with no check for changes.
        if (deferredAnimation.`this$0`.isSeeking()) {
            animation.`updateInitialAndTargetValue$animation_core`(
                targetValueByState(segment.initialState),
                targetValue,
                transitionSpec(segment) as FiniteAnimationSpec<Any?>
            )
        } else {
            val targetSpec = transitionSpec(segment) as FiniteAnimationSpec<Any?>
            // This returns early when the animation is set to use only its initial value and the
            // target still matches that initial animation's target.
            if (animation.useOnlyInitialValue &&
                targetValue == animation.initialValueAnimation?.mutableTargetValue
            ) {
                return
            }
            // Any reset-snap value other than -1 forces a restart even when the target is
            // unchanged.
            if (targetValueState.value != targetValue ||
                resetSnapValueState.floatValue != -1.0f ||
                (initialValue != null && initialValue != animation.animation.mutableInitialValue)
            ) {
                targetValueState.value = targetValue
                animation.`animationSpec$delegate`.value = targetSpec
                val startValue = initialValue ?: if (resetSnapValueState.floatValue == -3.0f) {
                    targetValue
                } else {
                    animation.`value$delegate`.value
                }
                if (initialValue != null) {
                    animation.`setValue$animation_core`(startValue)
                    if (velocityVector != null) {
                        animation.velocityVector = velocityVector
                    }
                }
                animation.updateAnimation(startValue, !animation.`isFinished$animation_core`())
                animation.`isFinished$delegate`.value = resetSnapValueState.floatValue == -3.0f
                // A non-negative reset value is a fraction of the duration. For example, 0.5 with
                // a duration of 400_000_000 ns jumps to the value at 200_000_000 ns.
                if (resetSnapValueState.floatValue >= 0.0f) {
                    val durationNanos = animation.animation.durationNanos
                    animation.`setValue$animation_core`(
                        animation.animation.getValueFromNanos(
                            (resetSnapValueState.floatValue * durationNanos).toLong()
                        )
                    )
                } else if (resetSnapValueState.floatValue == -3.0f) {
                    animation.`setValue$animation_core`(targetValue)
                }
                animation.useOnlyInitialValue = false
                // Setting the value back to -1 clears the pending snap, so the next call restarts
                // only if the target or initial value differs.
                resetSnapValueState.floatValue = -1.0f
            }
        }
    }
}
