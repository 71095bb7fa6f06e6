/*
 * Clamps a fling's starting velocity to a symmetric limit, then lets a wrapped FlingBehavior run
 * the fling and returns the velocity it leaves unconsumed.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope

internal class CappedFlingBehavior(
    private val maxFlingVelocityPx: Float,
    private val platformFlingBehavior: FlingBehavior,
) : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // With a limit of 8000, -12000 becomes -8000 and 500 stays 500; a negative limit makes
        // coerceIn throw.
        val cappedVelocity = initialVelocity.coerceIn(
            minimumValue = -maxFlingVelocityPx,
            maximumValue = maxFlingVelocityPx,
        )
        return with(platformFlingBehavior) {
            performFling(cappedVelocity)
        }
    }
}
