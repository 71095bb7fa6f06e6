/*
 * Animates a lazy list back to its first item, suspending until done.
 */
package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.use

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollListToStart(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
