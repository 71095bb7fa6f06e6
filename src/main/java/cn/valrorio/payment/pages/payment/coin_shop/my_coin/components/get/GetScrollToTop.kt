/*
 * Animates the list to its first item, suspending until the scroll ends.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.get

import androidx.compose.foundation.lazy.LazyListState

suspend fun getScrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
