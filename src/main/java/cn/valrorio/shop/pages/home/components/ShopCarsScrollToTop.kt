/*
 * Scrolls the list to its first item at zero offset with animation; it suspends, so it must be
 * called from a coroutine.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyListState

internal class ShopCarsScrollToTop(private val listState: LazyListState) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(0, 0)
    }
}
