/*
 * Wraps a platform FlingBehavior so every fling starts no faster than a fixed speed in either
 * direction, while the wrapped behavior still does the deceleration.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

/**
 * 限制惯性滚动最大速度的 FlingBehavior。
 * 包装平台默认的 FlingBehavior，在 performFling 时将 initialVelocity
 * 截断到 ±maxFlingVelocityPx 范围内。
 */
private class CappedFlingBehavior(
    private val maxFlingVelocityPx: Float,
    private val platformFlingBehavior: FlingBehavior,
) : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // With a limit of 8000, 12000 becomes 8000, -9000 becomes -8000 and 500 is unchanged; a
        // negative limit makes coerceIn throw.
        val cappedVelocity = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
        return with(platformFlingBehavior) { performFling(cappedVelocity) }
    }
}
