/*
 * Clamps a fling's starting velocity to a symmetric bound, then lets the wrapped fling behavior
 * run the fling.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

class CappedFlingBehavior(
    private val maxFlingVelocityPx: Float,
    private val platformFlingBehavior: FlingBehavior,
) : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // With a bound of 8000, a velocity of -12000 becomes -8000, while 3000 passes unchanged.
        val coercedVelocity = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
        return with(platformFlingBehavior) { performFling(coercedVelocity) }
    }
}
