/*
 * Wraps another fling behavior and clamps the starting velocity to plus or minus a fixed pixel
 * limit before handing the fling to it, so no fling starts faster than the cap in either
 * direction.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

private class CappedFlingBehavior(
    private val maxFlingVelocityPx: Float,
    private val platformFlingBehavior: FlingBehavior
) : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // Example: with a cap of 3000, an initial velocity of -5000 becomes -3000, while 1200
        // passes through unchanged.
        val cappedVelocity = initialVelocity.coerceIn(
            minimumValue = -maxFlingVelocityPx,
            maximumValue = maxFlingVelocityPx
        )
        return with(platformFlingBehavior) {
            performFling(cappedVelocity)
        }
    }
}
