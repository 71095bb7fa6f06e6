/*
 * Animates the list to its first item, suspending until the scroll ends.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.expired

import androidx.compose.foundation.lazy.LazyListState

suspend fun expiredScrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
