/*
 * Animates the scroll back to the top and suspends until the animation ends.
 */
package cn.valrorio.book.pages.book.car.detection.items

import androidx.compose.foundation.ScrollState

internal suspend fun resetScroll(scrollState: ScrollState) {
    scrollState.animateScrollTo(0)
}
