/*
 * Clamps a fling's starting speed to a symmetric limit, then lets the wrapped fling behavior do
 * the scrolling and return its leftover velocity.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

/**
 * 限制最大惯性速度的 FlingBehavior 包装器
 */
class CappedFlingBehavior(
    private val maxFlingVelocityPx: Float,
    private val platformFlingBehavior: androidx.compose.foundation.gestures.FlingBehavior
) : androidx.compose.foundation.gestures.FlingBehavior {
    override suspend fun androidx.compose.foundation.gestures.ScrollScope.performFling(initialVelocity: Float): Float {
        // The sign is kept: with a 4000 limit, -6000 becomes -4000 and 1500 passes unchanged.
        val cappedVelocity = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
        return with(platformFlingBehavior) {
            performFling(cappedVelocity)
        }
    }
}
