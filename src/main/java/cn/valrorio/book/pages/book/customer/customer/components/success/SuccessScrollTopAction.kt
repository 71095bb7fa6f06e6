/*
 * Suspends while it animates the list back to its first item, then resets the stored scroll
 * offset, hides the go-to-top control and fires an event asking for the bar to be shown.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.EventUtil

// 滚动回列表顶部，并重新显示底栏。
internal class SuccessScrollTopAction(
    private val listState: LazyListState,
    private val pageState: SuccessPageState,
    private val isShowGoTop: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(0)
        // These steps run only after the animation completes; if the coroutine is cancelled
        // mid-animation, none of them happen.
        pageState.setLastScrollY(0)
        setShowGoTop(isShowGoTop, false)
        EventUtil.fire("customer-showBar", mapOf("show" to true))
    }
}
