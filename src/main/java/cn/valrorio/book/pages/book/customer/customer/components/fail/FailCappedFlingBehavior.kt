/*
 * Wraps another FlingBehavior so that a fling starts no faster than a fixed bound in either
 * direction, while the wrapped behavior still runs the fling and returns its result.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

// Clamps the fling velocity before handing it to the platform behavior.
internal class FailCappedFlingBehavior(
    private val maxFlingVelocityPx: Float,
    private val platformFlingBehavior: FlingBehavior
) : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        return with(platformFlingBehavior) {
            // With a bound of 8000, a velocity of -12000 becomes -8000 and 3000 passes unchanged;
            // a negative bound makes coerceIn throw.
            performFling(initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx))
        }
    }
}
