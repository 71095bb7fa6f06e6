/*
 * Wraps another fling behavior and caps the fling's starting speed in both directions before
 * handing the fling to it.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

private class CappedFlingBehavior(
    private val maxFlingVelocityPx: Float,
    private val platformFlingBehavior: FlingBehavior,
) : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // With a cap of 8000, a velocity of -12000 becomes -8000, so the direction is kept.
        val clamped = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
        return platformFlingBehavior.run { performFling(clamped) }
    }
}
