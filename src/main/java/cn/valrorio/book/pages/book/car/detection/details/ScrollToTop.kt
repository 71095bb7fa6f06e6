/*
 * Animates scrolling to position 0, suspending until the animation finishes.
 */
package cn.valrorio.book.pages.book.car.detection.details

import androidx.compose.foundation.ScrollState

private suspend fun scrollToTop(scrollState: ScrollState) {
    scrollState.animateScrollTo(0)
}
