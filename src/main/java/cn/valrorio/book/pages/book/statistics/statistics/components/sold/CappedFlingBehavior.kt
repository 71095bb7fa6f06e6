/*
 * Wraps a platform fling behavior and clamps the starting velocity, so a fling never starts faster
 * than a fixed speed.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

/**
 * 封顶惯性：包裹默认 FlingBehavior，把初速度限制在 ±maxFlingVelocityPx 之内。
 */
private class CappedFlingBehavior(
    private val maxFlingVelocityPx: Float,
    private val platformFlingBehavior: FlingBehavior
) : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // The cap must be non-negative or coerceIn throws; with a cap of 3000, 5000 becomes 3000
        // and -4500 becomes -3000.
        val velocity = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
        return with(platformFlingBehavior) { performFling(velocity) }
    }
}
