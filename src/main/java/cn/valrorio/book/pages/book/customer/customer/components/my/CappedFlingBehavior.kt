/*
 * Wraps another FlingBehavior and limits how fast a fling can start. The starting velocity is
 * clamped to plus or minus maxFlingVelocityPx, and then the wrapped behavior runs the fling.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

class CappedFlingBehavior(
    private val maxFlingVelocityPx: Float,
    private val platformFlingBehavior: FlingBehavior
) : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // With a cap of 8000, a velocity of -12000 becomes -8000 and 5000 stays as it is. A
        // negative cap makes coerceIn throw, so the cap must be zero or more.
        val clamped = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
        return with(platformFlingBehavior) { performFling(clamped) }
    }
}
