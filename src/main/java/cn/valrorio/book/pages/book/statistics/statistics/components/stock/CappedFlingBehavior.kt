/*
 * Clamps each fling's starting velocity to plus or minus maxFlingVelocityPx, then runs the wrapped
 * platform fling with that value and returns its result.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

class CappedFlingBehavior
/**
 * @param platformFlingBehavior 实际执行 fling 的平台默认 fling
 * @param maxFlingVelocityPx 允许传给 fling 的速度上限（|v| 超出则裁剪）
 */
(
    private val maxFlingVelocityPx: Float,
    private val platformFlingBehavior: FlingBehavior
) : FlingBehavior {

    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // With a 4000 px bound, -9000 becomes -4000 and 2500 passes through unchanged.
        val capped = initialVelocity.coerceIn(-maxFlingVelocityPx, maxFlingVelocityPx)
        return with(platformFlingBehavior) { performFling(capped) }
    }
}
