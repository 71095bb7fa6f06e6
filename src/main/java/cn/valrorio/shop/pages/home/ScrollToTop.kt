/*
 * Animates the given scroll state back to offset zero, suspending until it finishes.
 */
package cn.valrorio.shop.pages.home

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToTop(scrollState: ScrollState) {
    scrollState.animateScrollTo(0)
}
