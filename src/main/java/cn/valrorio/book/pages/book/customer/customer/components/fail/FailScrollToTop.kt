/*
 * Animates back to the first item, then resets the saved offset, hides the go-to-top control and
 * fires an event to show the bar.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil

suspend fun failScrollToTop(
    listState: LazyListState,
    pageState: FailPageState,
    isShowGoTop: MutableState<Boolean>
) {
    listState.animateScrollToItem(0)
    // This runs only after the animation ends, because animateScrollToItem suspends until the
    // scroll is done.
    pageState.lastScrollY = 0
    isShowGoTop.value = false
    EventUtil.fire("customer-showBar", mapOf("show" to true))
}
