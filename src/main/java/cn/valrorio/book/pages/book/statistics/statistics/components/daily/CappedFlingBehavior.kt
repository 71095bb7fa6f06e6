package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

/**
 * maxFlingVelocityPx should not be negative, because coerceIn throws when the lower bound is above
 * the upper one.
 */
internal class CappedFlingBehavior(
    private val maxFlingVelocityPx: Float,
    private val platformFlingBehavior: FlingBehavior,
) : FlingBehavior {
    // Limits the fling speed in both directions, then lets the platform behavior do the fling.
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // The sign is kept: for example, with a cap of 8000, -12000 becomes -8000 and 3000 stays
        // 3000.
        val capped = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
        // The platform behavior runs inside this ScrollScope, so its decay scrolls the same list.
        return with(platformFlingBehavior) { performFling(capped) }
    }
}
